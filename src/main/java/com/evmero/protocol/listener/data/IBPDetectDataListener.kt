/*
 * Live blood pressure readings.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.datas.BpData

fun interface IBPDetectDataListener : IListener {
    fun onDataChange(bpData: BpData)
}
