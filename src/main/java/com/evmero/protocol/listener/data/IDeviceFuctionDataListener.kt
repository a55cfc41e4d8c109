/*
 * The functions the wristband says it supports.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.datas.FunctionDeviceSupportData

interface IDeviceFuctionDataListener : IListener {
    fun onFunctionSupportDataChange(data: FunctionDeviceSupportData)
}
