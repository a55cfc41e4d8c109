/*
 * Single-callback contract pairing a success flag with the SpO2 switch state, which can be NONE,
 * whose description marks the function as absent.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.enums.EEcgPatchSpo2Switch

interface IECGPatchSpo2SwitchListener : IListener {
    /**
     * ECG血氧测量开关的读取或设置结果
     */
    fun onECGPatchSpo2SwitchResult(success: Boolean, spo2Switch: EEcgPatchSpo2Switch)
}
