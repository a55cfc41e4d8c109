/*
 * Stored multi-lead ECG records read by id: one callback per record, then one when all are read.
 */
package com.evmero.protocol.multi_lead.listener

import com.evmero.protocol.listener.base.IListener

interface IMultiEcgReadDataListener : IListener {
    fun onReadData(id: Int, data: ByteArray)
    fun onReadFinish()
}
