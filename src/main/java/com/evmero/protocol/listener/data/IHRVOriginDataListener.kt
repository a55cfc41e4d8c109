/*
 * Stored HRV records, then the end of the read.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.datas.HRVOriginData

interface IHRVOriginDataListener : IListener {
    fun onHRVOriginListener(data: HRVOriginData)
    fun onReadOriginComplete()
}
