/*
 * Declares the callback through which AutoDetectOperate delivers each decoded auto-detect report
 * as ECGPatchAutoDetectData.
 */
package com.evmero.protocol.multi_lead.listener

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.multi_lead.data.ECGPatchAutoDetectData

interface IECGPatchAutoDetectListener : IListener {
    /**
     * 心电贴自动识别测试回调
     * @param data 心电贴自动识别测试回调数据
     */
    fun onECGPatchAutoDetectResult(data: ECGPatchAutoDetectData)
}
