/*
 * A date and time as the device sends it; reminders use only hour and minute.
 */
package com.evmero.protocol.model.datas

data class TimeData(
    var year: Int,
    var month: Int,
    var day: Int,
    var hour: Int,
    var minute: Int,
    var second: Int = 0
) {
    constructor(hour: Int, minute: Int) : this(0, 0, 0, hour, minute)
}
