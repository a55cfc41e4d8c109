/*
 * One stored sport session: when it started and its minutes.
 */
package com.evmero.protocol.model.datas

data class SportModelOriginData(
    val date: String,
    @get:JvmName("getmTime") val mTime: TimeData,
    val sportTime: Int
)
