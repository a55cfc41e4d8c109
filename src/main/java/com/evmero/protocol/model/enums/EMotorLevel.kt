/*
 * Motor strengths coded 1 to 3; code 0 has no entry, so fromValue(0) returns null.
 */
package com.evmero.protocol.model.enums

enum class EMotorLevel(val value: Int) {
    WEAK(0x01),
    MEDIUM(0x02),
    STRONG(0x03);

    companion object {
        fun fromValue(value: Int): EMotorLevel? {
            return entries.find { it.value == value }
        }
    }
}
