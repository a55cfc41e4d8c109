/*
 * Whether a magnetic therapy report answers the app or comes from the device; an unknown code reads
 * as UNKNOWN.
 */
package com.evmero.protocol.model.enums

enum class MagneticTherapyAckState(val cmd: Byte) {
    UNKNOWN(-1),
    APP(0x00),
    DEVICE(0x01);

    companion object {
        fun getAckTypeWithCMD(cmd: Byte): MagneticTherapyAckState = entries.find { it.cmd == cmd } ?: UNKNOWN
    }
}
