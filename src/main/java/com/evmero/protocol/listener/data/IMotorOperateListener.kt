/*
 * Three motor level callbacks that all deliver MotorLevelData; unlike the other listeners here,
 * this interface does not extend IListener.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.model.datas.MotorLevelData

interface IMotorOperateListener {
    // 响应主动读取马达档位
    fun onMotorLevelRead(data: MotorLevelData)
    // 上报手机端设置的马达档位结果响应结果
    fun onMotorLevelSetting(data: MotorLevelData)
    // 上报手环端设置的马达档位结果
    fun onMotorLevelReport(data: MotorLevelData)
}
