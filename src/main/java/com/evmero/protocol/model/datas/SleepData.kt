/*
 * One night's sleep: its day (yyyy-MM-dd), when it ended and the minutes slept.
 */
package com.evmero.protocol.model.datas

data class SleepData(
    val date: String,
    @get:JvmName("getmTime") val mTime: TimeData,
    val allSleepTime: Int
)
