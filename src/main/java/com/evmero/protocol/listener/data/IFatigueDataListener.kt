/*
 * Receives one FatigueData for every fatigue measurement reply.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.datas.FatigueData

interface IFatigueDataListener : IListener {
    fun onFatigueDataListener(fatigueData: FatigueData)
}
