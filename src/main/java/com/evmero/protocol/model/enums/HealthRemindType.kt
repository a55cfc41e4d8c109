/*
 * Kinds of timed health reminder and their flag byte; an unknown flag reads as SEDENTARY.
 */
package com.evmero.protocol.model.enums

enum class HealthRemindType(val flag: Byte) {
    SEDENTARY(0x01),
    DRINK_WATER(0x02),
    LOOK_FAR_AWAY(0x03),
    SPORT(0x04),
    TAKE_MEDICINE(0x05);

    companion object {
        fun getHealthRemindTypeByFlag(flag: Byte): HealthRemindType = entries.find { it.flag == flag } ?: SEDENTARY
    }
}
