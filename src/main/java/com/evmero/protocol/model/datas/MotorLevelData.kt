/*
 * Immutable motor level result with value equality over the level, success flag and device-report
 * flag.
 */
package com.evmero.protocol.model.datas

import com.evmero.protocol.model.enums.EMotorLevel

data class MotorLevelData(
    val level: EMotorLevel,
    val isSuccess: Boolean,
    val isDeviceReport: Boolean
)
