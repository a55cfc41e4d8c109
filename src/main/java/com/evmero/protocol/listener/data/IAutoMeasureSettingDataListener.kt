/*
 * Outcome of an auto-measure settings write, or the settings the device reported.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.datas.AutoMeasureData

interface IAutoMeasureSettingDataListener : IListener {
    fun onSettingDataChangeFail()
    fun onSettingDataChangeSuccess()
    fun onSettingDataChange(list: List<AutoMeasureData>)
}
