/*
 * Disease codes in a multi-lead ECG result; an unknown code gives UNKNOWN.
 */
package com.evmero.protocol.multi_lead.enums

enum class EDisease(val value: Int) {
    UNKNOWN(0x00),
    ARRHYTHMIA(0x01),
    TACHYCARDIA(0x02),
    BRADYCARDIA(0x03),
    PREMATURE_BEAT(0x04);

    companion object {
        fun fromValue(value: Int): EDisease = entries.find { it.value == value } ?: UNKNOWN
    }
}
