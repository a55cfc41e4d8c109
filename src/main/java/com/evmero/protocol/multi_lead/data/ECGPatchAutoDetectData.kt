package com.evmero.protocol.multi_lead.data

import com.evmero.protocol.multi_lead.enums.EEcgPatchAutoDetectAck
import com.evmero.protocol.multi_lead.enums.EEcgPatchLeadMode
import com.evmero.protocol.multi_lead.enums.EEcgPatchMeasureStatus
import com.evmero.protocol.multi_lead.enums.EMultiEcgConnectMode
import com.evmero.protocol.multi_lead.enums.EMultiEcgTestMode

/**
 * @Description: Ecg贴片自动检测数据
 */
class ECGPatchAutoDetectData(

    /**
     * 设备响应码
     */
    var ack: EEcgPatchAutoDetectAck = EEcgPatchAutoDetectAck.UNSUPPORT,
    /**
     * 导联类型检测状态
     */
    var leadDetectStatus: EEcgPatchMeasureStatus = EEcgPatchMeasureStatus.NOT_DETECTED,
    /**
     * 导联类型
     */
    var leadMode: EEcgPatchLeadMode? = null,
    /**
     * 测试模式
     */
    var testMode: EMultiEcgTestMode? = null,
    /**
     * 连接模式
     */
    var connectMode: EMultiEcgConnectMode? = null,
    /**
     * 测量时长
     */
    var duration: Int = 0

)
