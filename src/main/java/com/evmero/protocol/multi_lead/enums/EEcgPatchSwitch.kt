/*
 * Maps the switch state code to a member. ECGPatchMultiLeadSettingData.ecgSwitch defaults to NONE
 * (0x00), the value for "no such function", rather than to CLOSE.
 */
package com.evmero.protocol.multi_lead.enums

/**
 * @Description: Ecg贴片设备开关状态枚举
 */
enum class EEcgPatchSwitch(val value: Int, val des: String) {
    /**
     * - 0x00: 无此功能
     */
    NONE(0x00, "无此功能"),

    /**
     * - 0x01: 关闭
     */
    CLOSE(0x01, "关闭"),

    /**
     * - 0x02: 开启
     */
    OPEN(0x02, "开启"),
    ;



    companion object {
        /**
         * 根据值获取对应的枚举成员
         * @param value 需要查找的值
         * @return 对应的枚举成员，如果未找到则返回null
         */
        fun fromValue(value: Int): EEcgPatchSwitch? {
            // Any code above 0x02, such as 0xFF, finds no match and gives null.
            return values().find { it.value == value }
        }
    }

}
