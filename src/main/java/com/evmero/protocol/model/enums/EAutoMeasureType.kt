/*
 * Auto-measure function codes 0x00 to 0x09.
 */
package com.evmero.protocol.model.enums

/**
 * 自动测量类型
 */
enum class EAutoMeasureType(val value: Int) {
    PULSE_RATE(0x00),
    BLOOD_PRESSURE(0x01),
    BLOOD_GLUCOSE(0x02),
    STRESS(0x03),
    BLOOD_OXYGEN(0x04),
    BODY_TEMPERATURE(0x05),
    LORENZ(0x06),
    HRV(0x07),
    BLOOD_COMPOSITION(0x08),
    FALL_DETECTION(0x09);

    companion object {
        /**
         * Linear scan of entries; an unknown code such as 0x0A yields null instead of throwing.
         */
        fun fromValue(value: Int): EAutoMeasureType? {
            return entries.find { it.value == value }
        }
    }
}
