/*
 * Live temperature readings.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.datas.TemptureDetectData

fun interface ITemptureDetectDataListener : IListener {
    fun onDataChange(temptureDetectData: TemptureDetectData)
}
