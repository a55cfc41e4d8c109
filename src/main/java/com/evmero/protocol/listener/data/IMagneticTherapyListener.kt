/*
 * Magnetic therapy replies and reports.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.datas.MagneticTherapy

interface IMagneticTherapyListener : IListener {
    fun functionNotSupport()
    fun onMagneticTherapyOpen(therapy: MagneticTherapy)
    fun onMagneticTherapyClose(therapy: MagneticTherapy)
    fun onMagneticTherapyChange(therapy: MagneticTherapy)
}
