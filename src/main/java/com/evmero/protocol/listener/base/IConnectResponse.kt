/*
 * Result of the BLE connection: code 0 when the link is up.
 */
package com.evmero.protocol.listener.base

import java.util.UUID

fun interface IConnectResponse {
    fun connectState(code: Int, service: UUID?, isConnected: Boolean)
}
