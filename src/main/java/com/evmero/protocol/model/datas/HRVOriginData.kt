/*
 * One stored HRV record.
 */
package com.evmero.protocol.model.datas

data class HRVOriginData(
    val date: String,
    @get:JvmName("getmTime") val mTime: TimeData,
    val hrvValue: Int
)
