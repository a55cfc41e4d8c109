/*
 * Health light states and the tag byte each has in the protocol; an unknown tag reads as OFF.
 */
package com.evmero.protocol.model.enums

enum class EHealthLightStatus(val tag: Byte) {
    OFF(0x00),
    ON(0x01);

    companion object {
        fun getStatusWithCMD(tag: Byte): EHealthLightStatus = entries.find { it.tag == tag } ?: OFF
    }
}
