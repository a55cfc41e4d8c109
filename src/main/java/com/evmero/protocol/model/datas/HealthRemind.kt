/*
 * One timed health reminder: its kind, active period, interval in minutes and on/off state.
 */
package com.evmero.protocol.model.datas

import com.evmero.protocol.model.enums.HealthRemindType

data class HealthRemind(
    val remindType: HealthRemindType,
    val startTime: TimeData,
    val endTime: TimeData,
    val interval: Int,
    val status: Boolean
)
