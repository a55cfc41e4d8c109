/*
 * Callback contract delivering the wear-hand result, whose data carries the command, a success
 * flag and the mode.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.datas.WearHandConfigData

/**
 * 左右手配置数据
 */
interface IWearHandConfigListener : IListener {
    fun onWearHandConfigResult(data: WearHandConfigData)
}
