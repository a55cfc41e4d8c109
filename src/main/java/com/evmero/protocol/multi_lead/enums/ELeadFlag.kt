/*
 * ECG leads; I and II arrive from the device as byte 1 of a sample packet, the others are derived.
 */
package com.evmero.protocol.multi_lead.enums

enum class ELeadFlag(val value: Byte) {
    I(0x01),
    II(0x02),
    III(0x03),
    AVR(0x04),
    AVL(0x05),
    AVF(0x06);

    companion object {
        fun fromValue(value: Byte): ELeadFlag? = entries.find { it.value == value }
    }
}
