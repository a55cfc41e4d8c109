/*
 * Mutable holder for one automatic-measurement function's configuration: which function it is,
 * whether it is on, the supported and currently set time windows, the interval, the sensitivity
 * and the low-oxygen alert state. Every field starts at a default and is assigned afterwards, and
 * toString prints all of them.
 */
package com.evmero.protocol.model.datas

import com.evmero.protocol.model.enums.EAutoMeasureType
import com.evmero.protocol.model.enums.ESensitivity

class AutoMeasureData {
    var protocolType = 0
    var funType = EAutoMeasureType.PULSE_RATE // 当前功能
    var isSwitchOpen = false//当前功能是否打开
    var stepUnit = 0//步数间隔
    var isSlotModify: Boolean = false //是否支持时段修改
    var isIntervalModify: Boolean = false //是否支持分钟数修改
    var supportStartMinute = 0 //可选开始时间
    var supportEndMinute = 0  // 可选结束时间
    var measureInterval = 0  // 测量间隔
    var currentStartMinute = 0 // 当前设置的 开始时间
    var currentEndMinute = 0 // 当前设置的 结束时间
    /**
     * Defaults to UNSUPPORT (value -1), so a function that never reports a sensitivity reads as
     * unsupported.
     */
    var sensitivity: ESensitivity = ESensitivity.UNSUPPORT //设置灵敏度
    var lowOxygenAlertSwitch: Int = -1 // 低氧检测开关 0：关闭  1: 开启  -1: 默认不支持

    override fun toString(): String {
        return "AutoMeasureData(protocolType=${protocolType}, funType=$funType, isSwitchOpen=$isSwitchOpen, stepUnit=$stepUnit, " +
                "isSlotModify=$isSlotModify, isIntervalModify=$isIntervalModify, supportStartMinute=$supportStartMinute, " +
                "supportEndMinute=$supportEndMinute, measureInterval=$measureInterval, currentStartMinute=$currentStartMinute, " +
                "currentEndMinute=$currentEndMinute, sensitivity=$sensitivity, lowOxygenAlertSwitch=$lowOxygenAlertSwitch)"
    }

}
