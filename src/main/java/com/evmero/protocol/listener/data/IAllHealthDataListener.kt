/*
 * Every stored record: sleep by day, five-minute and half-hour records, progress, then the end or a timeout.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.datas.SleepData
import com.evmero.protocol.model.datas.OriginData
import com.evmero.protocol.model.datas.OriginHalfHourData

interface IAllHealthDataListener : IListener {
    fun onSleepDataChange(day: String, sleepData: SleepData)
    fun onReadSleepComplete()
    fun onOringinFiveMinuteDataChange(data: OriginData)
    fun onOringinHalfHourDataChange(data: OriginHalfHourData)
    fun onReadOriginComplete()
    fun onReadTimeout(code: Int)
    fun onProgress(progress: Float)
}
