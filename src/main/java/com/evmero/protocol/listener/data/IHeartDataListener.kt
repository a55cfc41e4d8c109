/*
 * Live heart-rate readings.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.datas.HeartData

fun interface IHeartDataListener : IListener {
    fun onDataChange(heartData: HeartData)
}
