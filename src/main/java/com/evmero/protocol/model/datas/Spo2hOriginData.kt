/*
 * One stored SpO2 record with the heart rate taken with it.
 */
package com.evmero.protocol.model.datas

data class Spo2hOriginData(
    val date: String,
    @get:JvmName("getmTime") val mTime: TimeData,
    val oxygenValue: Int,
    val heartValue: Int
)
