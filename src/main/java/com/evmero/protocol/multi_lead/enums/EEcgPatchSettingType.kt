/*
 * Maps the codes for multi-lead setting types to members. The codes run as one contiguous range
 * from 0x0B to 0x0F, and each member carries a Chinese label in des.
 */
package com.evmero.protocol.multi_lead.enums

/**
 * @Description: Ecg贴片多导联设置类型枚举
 */
enum class EEcgPatchSettingType (val value: Int, val des: String) {
    /**
     * 声明单次多导联测量时长
     */
    SINGLE_MEASURE_DURATION(0x0B, "多导联单次测量时长"),
    /**
     * 多导联连续测量勿打扰
     */
    DO_NOT_DISTURB(0x0C, "多导联连续测量免打扰"),
    /**
     * 多导联连续测量心率异常提醒
     */
    HEART_ABNORMAL_REMIND(0x0D, "多导联连续测量心率异常提醒"),
    /**
     * 多导联连续测量疾病提醒
     */
    DISEASE_REMIND(0x0E, "多导联连续测量疾病提醒"),
    /**
     * 多导联导联脱落提醒
     */
    LEAD_OFF_REMIND(0x0F, "多导联导联脱落提醒开关"),

    ;

    companion object {
        /**
         * 根据值获取对应的枚举成员
         * @param value 需要查找的值
         * @return 对应的枚举成员，如果未找到则返回null
         */
        fun fromValue(value: Int): EEcgPatchSettingType? {
            // Any code outside 0x0B to 0x0F, such as 0x0A or 0x10, gives null, so callers must
            // handle null before they use the result.
            return values().find { it.value == value }
        }
    }

}
