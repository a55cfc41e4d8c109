/*
 * Whether notifications from the wristband were enabled: 0 when they were.
 */
package com.evmero.protocol.listener.base

fun interface INotifyResponse {
    fun notifyState(code: Int)
}
