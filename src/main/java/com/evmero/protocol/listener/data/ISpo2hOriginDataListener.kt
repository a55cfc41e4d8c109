/*
 * Stored SpO2 records, then the end of the read.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.datas.Spo2hOriginData

interface ISpo2hOriginDataListener : IListener {
    fun onSpo2hOriginListener(data: Spo2hOriginData)
    fun onReadOriginComplete()
}
