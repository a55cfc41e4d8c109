/*
 * Maps the lead type code to a member. ECGPatchAutoDetectData keeps this type nullable, with null
 * as its default.
 */
package com.evmero.protocol.multi_lead.enums

/**
 * @Description: Ecg贴片导联类型枚举
 */
enum class EEcgPatchLeadMode (val value: Int, val des: String) {

    /**
     * - 0x01: 单导联
     */
    SINGLE_LEAD(0x01, "单导联"),

    /**
     * - 0x02: 多导联
     */
    MULTI_LEAD(0x02, "多导联"),
    ;



    companion object {
        /**
         * 根据值获取对应的枚举成员
         * @param value 需要查找的值
         * @return 对应的枚举成员，如果未找到则返回null
         */
        fun fromValue(value: Int): EEcgPatchLeadMode? {
            // Only 0x01 and 0x02 match, so 0x00 has no member here and gives null.
            return values().find { it.value == value }
        }
    }

}
