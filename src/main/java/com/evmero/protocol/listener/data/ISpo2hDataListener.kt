/*
 * Live SpO2 readings.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.datas.Spo2hData

fun interface ISpo2hDataListener : IListener {
    fun onSpO2HADataChange(spo2hData: Spo2hData)
}
