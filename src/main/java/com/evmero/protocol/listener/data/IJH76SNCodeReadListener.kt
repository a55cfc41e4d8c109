/*
 * The SN code read back from the device.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.datas.JH76SNCodeData

interface IJH76SNCodeReadListener : IListener {
    fun onJH76SNCodeRead(data: JH76SNCodeData)
}
