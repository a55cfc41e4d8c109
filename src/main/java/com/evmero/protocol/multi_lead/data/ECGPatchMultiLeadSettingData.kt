package com.evmero.protocol.multi_lead.data

import com.evmero.protocol.multi_lead.enums.EEcgPatchSwitch

/**
 * @Description: Ecg贴片多导联设置控制数据
 */
class ECGPatchMultiLeadSettingData(

    /**
     * 开关状态
     */
    var ecgSwitch: EEcgPatchSwitch = EEcgPatchSwitch.NONE,
    /**
     * 设置开始时间-小时
     */
    var startHour: Int = 0,
    /**
     * 设置开始时间-分钟
     */
    var startMinute: Int = 0,
    /**
     * 设置结束时间-小时
     */
    var endHour: Int = 0,
    /**
     * 设置结束时间-分钟
     */
    var endMinute: Int = 0,
    /**
     * 设置心率下限
     */
    var minHeart: Int = 0,
    /**
     * 设置心率上限
     */
    var maxHeart: Int = 0,
    /**
     * 测试时长
     */
    var duration: Int = 0
)
