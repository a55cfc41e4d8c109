/*
 * Blood glucose detection results and calibration replies.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.datas.MealInfo
import com.evmero.protocol.model.enums.EBloodGlucoseRiskLevel
import com.evmero.protocol.model.enums.EBloodGlucoseStatus

interface IBloodGlucoseChangeListener : IListener {
    fun onBGMultipleAdjustingReadFailed()
    fun onBGMultipleAdjustingReadSuccess(isOpen: Boolean, breakfast: MealInfo, lunch: MealInfo, dinner: MealInfo)
    fun onBGMultipleAdjustingSettingFailed()
    fun onBGMultipleAdjustingSettingSuccess()
    fun onBloodGlucoseAdjustingReadFailed()
    fun onBloodGlucoseAdjustingReadSuccess(isOpen: Boolean, value: Float)
    fun onBloodGlucoseAdjustingSettingFailed()
    fun onBloodGlucoseAdjustingSettingSuccess(isOpen: Boolean, value: Float)
    fun onBloodGlucoseStopDetect()
    fun onDetectError(code: Int, status: EBloodGlucoseStatus)
    fun onBloodGlucoseDetect(progress: Int, value: Float, level: EBloodGlucoseRiskLevel)
}
