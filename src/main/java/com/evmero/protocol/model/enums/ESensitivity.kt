/*
 * Sensitivity levels, where UNSUPPORT uses -1 so it stays distinct from NONE at 0.
 */
package com.evmero.protocol.model.enums

/**
 * 灵敏度
 */
enum class ESensitivity(val value: Int) {
    UNSUPPORT(-1),
    NONE(0x00),
    LOW(0x01),
    STANDARD(0x02),
    HIGH(0x03);

    companion object {
        /**
         * Returns null for any code outside -1 to 3.
         */
        fun fromValue(value: Int): ESensitivity? {
            return entries.find { it.value == value }
        }
    }
}
