/*
 * Maps the status code for lead type detection to a member.
 * ECGPatchAutoDetectData.leadDetectStatus holds this type and starts as NOT_DETECTED (0x00).
 */
package com.evmero.protocol.multi_lead.enums

/**
 * @Description: ECG贴片测量状态枚举
 */
enum class EEcgPatchMeasureStatus(val value: Int, val des: String) {
    /**
     * - 0x00: 还未检测到导联类型
     */
    NOT_DETECTED(0x00, "还未检测到导联类型"),

    /**
     * - 0x01: 导联类型检测成功
     */
    DETECTED(0x01, "导联类型检测成功"),

    /**
     * - 0x02: 导联类型检测失败
     */
    DETECT_FAILED(0x02, "导联类型检测失败"),
    ;



    companion object {
        /**
         * 根据值获取对应的枚举成员
         * @param value 需要查找的值
         * @return 对应的枚举成员，如果未找到则返回null
         */
        fun fromValue(value: Int): EEcgPatchMeasureStatus? {
            // Returns the first member whose value equals the code; only 0x00, 0x01 and 0x02
            // match, so 0x05, for example, returns null.
            return values().find { it.value == value }
        }
    }

}
