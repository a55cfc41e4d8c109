/*
 * The device reports that a new multi-lead ECG record is stored.
 */
package com.evmero.protocol.multi_lead.listener

import com.evmero.protocol.listener.base.IListener

interface INewMultiECGDataReportListener : IListener {
    fun onNewMultiECGDataReport()
}
