/*
 * Magnetic therapy kinds and their flag byte.
 */
package com.evmero.protocol.model.enums

enum class MagneticTherapyType(val flag: Byte) {
    CONVENTIONAL_MAGNETIC_THERAPY(0x01),
    PULSE_MAGNETIC_THERAPY(0x02)
}
