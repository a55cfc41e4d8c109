/*
 * Outcome of the app's search for the device.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener

interface IFindDevicelistener : IListener {
    fun unSupportFindDeviceByPhone()
    fun findingDevice()
    fun findedDevice()
    fun unFindDevice()
}
