/*
 * Maps the device's response code for automatic detection to a member. ECGPatchAutoDetectData.ack
 * holds this type and defaults to UNSUPPORT (0x00).
 */
package com.evmero.protocol.multi_lead.enums

/**
 * @Description: ECG贴片自动检测响应枚举
 */
enum class EEcgPatchAutoDetectAck(val value: Int, val des: String) {
    /**
    " - 0x00: 不支持 "
     */
    UNSUPPORT(0x00, "设备不支持该指令"),

    /**
     * - 0x01: 成功
     */
    SUCCESS(0x01, "成功"),

    /**
     * - 0x02: 失败
     */
    FAILED(0x02, "失败"),
    ;



    companion object {
        /**
         * 根据值获取对应的枚举成员
         * @param value 需要查找的值
         * @return 对应的枚举成员，如果未找到则返回null
         */
        fun fromValue(value: Int): EEcgPatchAutoDetectAck? {
            // Searches values() in declaration order, so any code other than 0x00 to 0x02 gives
            // null; for example, 0x03 gives null.
            return values().find { it.value == value }
        }
    }

}
