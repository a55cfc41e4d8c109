/*
 * Whether a G15 message reached the device.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener

interface IG15MessageListener : IListener {
    fun onG15MessageSendSuccess()
    fun onG15MessageSendFailed()
}
