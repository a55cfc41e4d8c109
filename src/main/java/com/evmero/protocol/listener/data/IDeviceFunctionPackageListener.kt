/*
 * The wristband's fifth function package.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.datas.DeviceFunctionPackage5

interface IDeviceFunctionPackageListener : IListener {
    fun onDeviceFunctionPackage5Report(data: DeviceFunctionPackage5)
}
