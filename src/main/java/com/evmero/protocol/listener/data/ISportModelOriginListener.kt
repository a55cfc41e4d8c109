/*
 * Stored sport sessions, then the end of the read.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.datas.SportModelOriginData

interface ISportModelOriginListener : IListener {
    fun onSportModelOrigin(data: SportModelOriginData)
    fun onReadOriginComplete()
}
