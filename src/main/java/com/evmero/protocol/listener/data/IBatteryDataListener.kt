/*
 * The battery level the wristband reports.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.datas.BatteryData

fun interface IBatteryDataListener : IListener {
    fun onDataChange(batteryData: BatteryData)
}
