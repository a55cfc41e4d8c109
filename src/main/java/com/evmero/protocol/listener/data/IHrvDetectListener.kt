/*
 * HRV measurement results: the HRV value, a failure reason, or the stop notice.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.enums.HrvDetectState

interface IHrvDetectListener : IListener {
    fun onHrvDetect(hrv: Int)
    fun onDetectFailed(state: HrvDetectState)
    fun onDetectStop()
}
