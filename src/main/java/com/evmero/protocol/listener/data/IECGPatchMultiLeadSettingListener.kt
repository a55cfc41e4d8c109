/*
 * Callback contract for the result of a multi-lead ECG patch setting.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.multi_lead.data.ECGPatchMultiLeadSettingData
import com.evmero.protocol.multi_lead.enums.EEcgPatchSettingType

interface IECGPatchMultiLeadSettingListener : IListener {
    /**
     * Reports which setting type was handled, whether it succeeded, and the setting data delivered
     * with it.
     */
    fun onECGPatchMultiLeadSettingResult(
        settingType: EEcgPatchSettingType,
        success: Boolean,
        settingData: ECGPatchMultiLeadSettingData
    )
}
