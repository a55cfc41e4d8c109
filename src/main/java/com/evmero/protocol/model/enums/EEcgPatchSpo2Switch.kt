/*
 * SpO2 switch codes with Chinese descriptions; fromValue maps 0 to 2 and returns null for anything
 * else.
 */
package com.evmero.protocol.model.enums

enum class EEcgPatchSpo2Switch(val value: Int, val des: String) {
    NONE(0, "无此功能"),
    CLOSE(1, "关闭ECG血氧测量"),
    OPEN(2, "开启ECG血氧测量"),
    ;

    companion object {
        fun fromValue(value: Int): EEcgPatchSpo2Switch? {
            return entries.find { it.value == value }
        }
    }
}
