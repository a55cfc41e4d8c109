/*
 * Callback contract reporting a single-lead ECG test duration with a success flag.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener

interface IECGSingleLeadTestDurationListener : IListener {
    fun onECGSingleLeadTestDurationResult(
        success: Boolean,
        duration: Int
    )
}
