/*
 * Wear-hand modes coded 0 to 2; NONE's description marks the setting as unsupported, and fromValue
 * returns null for other codes.
 */
package com.evmero.protocol.model.enums

/**
 * 左右手配置
 */
enum class EWearHandMode(val value: Int, val des: String) {
    NONE(0x00, "不支持"),
    LEFT_HAND(0x01, "左手"),
    RIGHT_HAND(0x02, "右手");

    companion object {
        fun fromValue(value: Int): EWearHandMode? {
            return entries.find { it.value == value }
        }
    }
}
