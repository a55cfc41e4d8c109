/*
 * Health light status read, set, or reported by the device.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.enums.EHealthLightStatus

interface IHealthLightListener : IListener {
    fun onHealthLightStatusRead(success: Boolean, status: EHealthLightStatus)
    fun onHealthLightStatusSetting(success: Boolean, status: EHealthLightStatus)
    fun onHealthLightStatusReport(status: EHealthLightStatus)
}
