/*
 * One stored half-hour record: the average heart rate.
 */
package com.evmero.protocol.model.datas

data class OriginHalfHourData(
    val date: String,
    @get:JvmName("getmTime") val mTime: TimeData,
    val rateValue: Int
)
