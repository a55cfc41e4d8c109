/*
 * Result of one write to the wristband: code 0 means the frame was written.
 */
package com.evmero.protocol.listener.base

fun interface IBleWriteResponse : IListener {
    fun onResponse(code: Int)
}
