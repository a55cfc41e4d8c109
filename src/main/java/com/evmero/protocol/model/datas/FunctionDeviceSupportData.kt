/*
 * Which measurements the wristband supports.
 */
package com.evmero.protocol.model.datas

import com.evmero.protocol.model.enums.EFunctionStatus

data class FunctionDeviceSupportData(
    val heartDetect: EFunctionStatus,
    val bp: EFunctionStatus,
    val spo2H: EFunctionStatus,
    val hrvFunction: EFunctionStatus,
    val temperatureFunction: EFunctionStatus,
    val bloodGlucose: EFunctionStatus,
    val ecg: EFunctionStatus,
    val met: EFunctionStatus,
    val fatigue: EFunctionStatus,
    val stressFunction: EFunctionStatus
)
