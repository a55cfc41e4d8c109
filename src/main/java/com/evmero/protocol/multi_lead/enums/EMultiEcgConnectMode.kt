/*
 * Maps the connect mode code to a member. MultiEcgConfig defaults this field to HANDHELD, while
 * ECGPatchAutoDetectData keeps it nullable.
 */
package com.evmero.protocol.multi_lead.enums

/**
 * @Description: 多导联连接类型枚举
 */
enum class EMultiEcgConnectMode(val value: Int, val des: String) {
    /**
     * - 0x00: 手持测量
     */
    HANDHELD(0x00, "手持测量"),

    /**
     * - 0x01: 线连测量
     */
    WIRED(0x01, "线连测量"),
    ;



    companion object {
        /**
         * 根据值获取对应的枚举成员
         * @param value 需要查找的值
         * @return 对应的枚举成员，如果未找到则返回null
         */
        fun fromValue(value: Int): EMultiEcgConnectMode? {
            // Uses entries instead of values(), so no new array is made on each call; unmatched
            // codes return null.
            return entries.find { it.value == value }
        }
    }

}
