/*
 * Multi-lead ECG detection callbacks: samples per lead, device state, the pre-start info and the
 * decoded result.
 */
package com.evmero.protocol.multi_lead.listener

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.multi_lead.data.MultiEcgDetectInfo
import com.evmero.protocol.multi_lead.data.MultiEcgPreInfo
import com.evmero.protocol.multi_lead.enums.ELeadFlag

interface IMultiEcgDetectListener : IListener {
    fun onEcgADCChange(leadFlag: ELeadFlag?, adc: IntArray, power: Byte, maxEx: Int)
    fun onEcgDeviceNotInDetect()
    fun onEcgDeviceNotSupport()
    fun onEcgDetectPreStart(preInfo: MultiEcgPreInfo)
    fun onEcgDetectStateChange(detectInfo: MultiEcgDetectInfo)
}
