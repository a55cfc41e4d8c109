/*
 * Battery charge in percent.
 */
package com.evmero.protocol.model.datas

data class BatteryData(val batteryPercent: Int)
