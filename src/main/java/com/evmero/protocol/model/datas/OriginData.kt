/*
 * One stored five-minute record: heart rate and temperature in °C.
 */
package com.evmero.protocol.model.datas

data class OriginData(
    val date: String,
    @get:JvmName("getmTime") val mTime: TimeData,
    val rateValue: Int,
    val temperature: Double
)
