/*
 * No PIN answer came in time.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener

interface IConnectionConfirmListener : IListener {
    fun onConnectionConfirmTimeout()
}
