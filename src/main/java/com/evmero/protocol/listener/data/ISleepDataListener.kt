/*
 * Stored sleep records, one per day, then the end of the read.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.datas.SleepData

interface ISleepDataListener : IListener {
    fun onSleepDataChange(day: String, sleepData: SleepData)
    fun onReadSleepComplete()
}
