/*
 * The ECG record ids read from the device, or null when the device reported an error.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener

interface IECGReadIdListener : IListener {
    fun readIdFinish(ids: IntArray?)
}
