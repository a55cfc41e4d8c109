/*
 * The device is looking for the phone, or answered the phone command.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener

interface IFindPhonelistener : IListener {
    fun deviceFindingCYPhone()
    fun findPhone()
}
