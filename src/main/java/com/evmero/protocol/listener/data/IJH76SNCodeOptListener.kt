/*
 * Result of writing or clearing the SN code.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.enums.EJH76SNCodeError

interface IJH76SNCodeOptListener : IListener {
    fun onJH76SNCodeOptResult(error: EJH76SNCodeError)
}
