/*
 * One fatigue measurement reply: device state, and for a running measurement its value and progress.
 */
package com.evmero.protocol.model.datas

import com.evmero.protocol.model.enums.EDeviceStatus

data class FatigueData(var value: Int = 0, var progress: Int = 0) {
    var status: EDeviceStatus = EDeviceStatus.FREE
        private set

    fun setDeviceState(state: EDeviceStatus) {
        status = state
    }
}
