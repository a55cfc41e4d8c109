/*
 * The device's answer to a start command: seconds of empty time before recording and the start
 * time in milliseconds.
 */
package com.evmero.protocol.multi_lead.data

data class MultiEcgPreInfo(val emptyTimeInterval: Int = 0, val timestamp: Long = 0)
