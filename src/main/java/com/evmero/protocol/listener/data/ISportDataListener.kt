/*
 * Today's step, distance and calorie totals.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.datas.SportData

fun interface ISportDataListener : IListener {
    fun onSportDataChange(sportData: SportData)
}
