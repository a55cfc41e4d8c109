/*
 * The wristband's answer to the PIN check.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.datas.PwdData

interface IPwdDataListener : IListener {
    fun onPwdDataChange(pwdData: PwdData)
}
