/*
 * Mutable wear-hand configuration result that defaults to command 0, failure and LEFT_HAND.
 */
package com.evmero.protocol.model.datas

import com.evmero.protocol.model.enums.EWearHandMode

class WearHandConfigData(
    /**
     * command
     * */
    var cmd: Int = 0,
    //确认操作是否成功
    var success: Boolean = false,
    //当前手环配置mode
    var wearMode: EWearHandMode = EWearHandMode.LEFT_HAND
) {
    /**
     * Prints the mode's Chinese description rather than its enum name.
     */
    override fun toString(): String {
        return "WearHandConfigData(cmd=${cmd}, success=${success}, wearMode=${wearMode.des})"
    }
}
