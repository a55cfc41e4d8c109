package com.evmero.protocol.multi_lead.data

import com.evmero.protocol.multi_lead.enums.EMultiEcgConnectMode
import com.evmero.protocol.multi_lead.enums.EMultiEcgTestMode

/**
 * @Description: 多导联控制配置信息
 */
class MultiEcgConfig(

    /**
     * 测试模式
     */
    var testMode:EMultiEcgTestMode = EMultiEcgTestMode.SINGLE,
    /**
     * 连接模式
     */
    var connectMode:EMultiEcgConnectMode = EMultiEcgConnectMode.HANDHELD,
    /**
     * 测量时长
     */
    var duration: Int = 0
)
