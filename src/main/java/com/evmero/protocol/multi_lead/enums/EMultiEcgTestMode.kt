/*
 * Maps the test mode code to a member. MultiEcgConfig defaults this field to SINGLE (0x00), while
 * ECGPatchAutoDetectData keeps it nullable with null as its default.
 */
package com.evmero.protocol.multi_lead.enums

/**
 * @Description: 多导联测试模式枚举
 */
enum class EMultiEcgTestMode (val value: Int, val des: String) {
    /**
     * - 0x00: 单次测量
     */
    SINGLE(0x00, "单次测试"),

    /**
     * - 0x01: 连续测量
     */
    CONTINUOUS(0x01, "连续测试"),
    ;



    companion object {
        /**
         * 根据值获取对应的枚举成员
         * @param value 需要查找的值
         * @return 对应的枚举成员，如果未找到则返回null
         */
        fun fromValue(value: Int): EMultiEcgTestMode? {
            // Only 0x00 and 0x01 match; for example, 0x02 returns null.
            return values().find { it.value == value }
        }
    }

}
