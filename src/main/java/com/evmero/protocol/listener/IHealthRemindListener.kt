/*
 * Callbacks for reading, setting and device reports of timed health reminders.
 */
package com.evmero.protocol.listener

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.datas.HealthRemind
import com.evmero.protocol.model.enums.HealthRemindType

interface IHealthRemindListener : IListener {
    fun functionNotSupport()
    fun onHealthRemindReadFailed()
    fun onHealthRemindRead(healthRemind: HealthRemind)
    fun onHealthRemindReadingComplete()
    fun onHealthRemindSettingFailed(type: HealthRemindType)
    fun onHealthRemindSettingSuccess(healthRemind: HealthRemind)
    fun onHealthRemindReportFailed()
    fun onHealthRemindReport(healthRemind: HealthRemind)
}
