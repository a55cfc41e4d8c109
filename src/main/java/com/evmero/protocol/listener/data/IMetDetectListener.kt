/*
 * MET measurement results: the MET value with its one-decimal METs, a failure reason, or the stop
 * notice.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.enums.MetDetectState

interface IMetDetectListener : IListener {
    fun onMetDetect(met: Int, mets: Float)
    fun onDetectFailed(state: MetDetectState)
    fun onDetectStop()
}
