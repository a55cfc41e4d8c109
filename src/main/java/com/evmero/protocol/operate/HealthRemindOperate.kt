/*
 * Reads and writes the device's timed health reminders, one HealthRemindType at a time, and turns
 * the device's replies into callbacks. Outgoing commands are 20-byte frames headed by 0xE7, with
 * opcode 0x02 for read and 0x01 for set, and the remaining bytes are zero. handleResponse decodes
 * replies by the same opcodes, plus 0x03 for device reports and 0x00 for an unsupported feature.
 * Each reply carries a result byte at index 2, so its reminder fields sit one index later than in
 * the set frame. The listener given with each reply replaces the stored one before the frame is
 * parsed.
 */
package com.evmero.protocol.operate

import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.evmero.protocol.BaseOperate
import com.evmero.protocol.listener.IHealthRemindListener
import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.datas.HealthRemind
import com.evmero.protocol.model.datas.TimeData
import com.evmero.protocol.model.enums.HealthRemindType
import com.evmero.protocol.util.ByteUtil
import com.evmero.protocol.util.LogUtil

class HealthRemindOperate : BaseOperate() {

    /**
     * Holds the listener from the latest handleResponse call, so the callbacks for a frame go to
     * the listener passed with that frame.
     */
    private var remindListener: IHealthRemindListener? = null

    override fun readRemind(
        type: HealthRemindType,
        client: BluetoothClient,
        mac: String,
        response: BleWriteResponse?,
    ) {
        super.readRemind(type, client, mac, response)
        val bytes = buildReadRemindCommand(type)
        LogUtil.i("-健康提醒-", "发送读取健康提醒命令：${ByteUtil.toHexString(bytes)}")
        send(bytes, client, mac, response)
    }

    override fun setRemind(
        healthRemind: HealthRemind,
        client: BluetoothClient,
        mac: String,
        response: BleWriteResponse?,
    ) {
        super.setRemind(healthRemind, client, mac, response)
        val bytes = buildSetRemindCommand(healthRemind)
        LogUtil.i("-健康提醒-", "发送设置健康提醒命令：${ByteUtil.toHexString(bytes)}")
        send(bytes, client, mac, response)
    }

    override fun handleResponse(data: ByteArray?, listener: IListener?) {
        super.handleResponse(data, listener)
        // The cast runs before any length check, so the stored listener is replaced even when the
        // frame is then ignored; a null or other listener leaves none, and the frame gets no callback.
        remindListener = listener as? IHealthRemindListener
        data?.also {
            // A frame needs at least the header and the opcode; a shorter frame ends parsing with
            // no callback.
            if (it.size < 2) {
                return@also
            }
            when (it[1].toInt()) {
                // 功能不支持
                0x00 -> {
                    remindListener?.functionNotSupport()
                }

                // 读取提醒
                0x02 -> {
                    // getOrNull keeps a two-byte frame from throwing; a missing or unknown result
                    // byte matches neither branch and is dropped.
                    when (it.getOrNull(2)?.toInt()) {
                        // 读取失败
                        0x00 -> {
                            LogUtil.e("-健康提醒-", "读取健康提醒失败")
                            remindListener?.onHealthRemindReadFailed()
                        }
                        // 读取成功
                        0x01 -> {
                            // A successful read needs twelve bytes. The type flag is at 3, the
                            // start hour and minute at 4–5, the end hour and minute at 6–7, the
                            // interval at 8, on/off at 9, and two counters at 10 and 11.
                            if (it.size < 12) {
                                return@also
                            }
                            val type = HealthRemindType.getHealthRemindTypeByFlag(it[3])
                            val startTime = TimeData(it[4].toInt(), it[5].toInt())
                            val endTime = TimeData(it[6].toInt(), it[7].toInt())
                            // Masking reads the interval as unsigned, so a byte of 0xB4 yields 180
                            // rather than -76.
                            val interval = it[8].toInt() and 0xff
                            val isOpen: Boolean = it[9].toInt() == 0x01
                            // Reading is complete when bytes 10 and 11 match, for example 03 and
                            // 03. With 02 and 03, only the record is delivered and
                            // onHealthRemindReadingComplete is not called.
                            val isOver: Boolean = it[10] == it[11]
                            val healthRemind =
                                HealthRemind(type, startTime, endTime, interval, isOpen)
                            LogUtil.i(
                                "-健康提醒-",
                                "收到健康提醒读取：$healthRemind 是否读取完成：$isOver"
                            )
                            // The record is delivered first and the completion callback second, so
                            // the listener has the last record before it learns the read is over.
                            remindListener?.also { response ->
                                response.onHealthRemindRead(healthRemind)
                                if (isOver) {
                                    response.onHealthRemindReadingComplete()
                                }
                            }
                        }
                    }

                }

                // 设置提醒
                0x01 -> {
                    when (it.getOrNull(2)?.toInt()) {
                        // 设置失败
                        0x00 -> {
                            // A failure reply names the reminder type at index 3, so at least four
                            // bytes are needed.
                            if (it.size < 4) {
                                return@also
                            }
                            val type = HealthRemindType.getHealthRemindTypeByFlag(it[3])
                            LogUtil.e("-健康提醒-", "设置健康提醒失败:$type")
                            remindListener?.onHealthRemindSettingFailed(type)
                        }
                        // 设置成功
                        0x01 -> {
                            // A set confirmation echoes the reminder in the same layout as a read
                            // result but without the two counters, so ten bytes suffice.
                            if (it.size < 10) {
                                return@also
                            }
                            val type = HealthRemindType.getHealthRemindTypeByFlag(it[3])
                            val startTime = TimeData(it[4].toInt(), it[5].toInt())
                            val endTime = TimeData(it[6].toInt(), it[7].toInt())
                            val remindTime: Int = it[8].toInt() and 0xff
                            val isOpen: Boolean = it[9].toInt() == 0x01
                            val healthRemind =
                                HealthRemind(type, startTime, endTime, remindTime, isOpen)
                            LogUtil.i("-健康提醒-", "设置健康提醒成功：$healthRemind")
                            remindListener?.onHealthRemindSettingSuccess(healthRemind)
                        }
                    }

                }

                // 上报提醒
                0x03 -> {
                    when (it.getOrNull(2)?.toInt()) {
                        // 上报失败
                        0x00 -> {
                            // A failed report carries no reminder data, so no length beyond the
                            // result byte is checked.
                            LogUtil.e("-健康提醒-", "上报健康提醒失败")
                            remindListener?.onHealthRemindReportFailed()
                        }
                        // 上报成功
                        0x01 -> {
                            // Reports use the set-confirmation layout; frames shorter than ten
                            // bytes are dropped.
                            if (it.size < 10) {
                                return@also
                            }
                            val type = HealthRemindType.getHealthRemindTypeByFlag(it[3])
                            val startTime = TimeData(it[4].toInt(), it[5].toInt())
                            val endTime = TimeData(it[6].toInt(), it[7].toInt())
                            val remindTime: Int = it[8].toInt() and 0xff
                            val isOpen: Boolean = it[9].toInt() == 0x01
                            val healthRemind =
                                HealthRemind(type, startTime, endTime, remindTime, isOpen)
                            LogUtil.i("-健康提醒-", "收到健康提醒上报：$healthRemind")
                            remindListener?.onHealthRemindReport(healthRemind)
                        }
                    }
                }

                else -> {
                }
            }
        }


    }

    /**
     * Only the type flag follows the opcode, and bytes 3 to 19 stay zero.
     */
    private fun buildReadRemindCommand(type: HealthRemindType): ByteArray {
        val data = ByteArray(20)
        data[0] = 0xe7.toByte()
        data[1] = 0x02.toByte()
        data[2] = type.flag
        return data
    }

    /**
     * Fields start at index 2 here, one earlier than in replies. Each Int is narrowed with toByte,
     * so only its low eight bits are sent: an interval of 300 goes out as 44, and only values
     * 0–255 read back unchanged.
     */
    private fun buildSetRemindCommand(healthRemind: HealthRemind): ByteArray {
        val data = ByteArray(20)
        data[0] = 0xe7.toByte()
        data[1] = 0x01.toByte()
        data[2] = healthRemind.remindType.flag
        data[3] = healthRemind.startTime.hour.toByte()
        data[4] = healthRemind.startTime.minute.toByte()
        data[5] = healthRemind.endTime.hour.toByte()
        data[6] = healthRemind.endTime.minute.toByte()
        data[7] = healthRemind.interval.toByte()
        // On/off is sent as 1 or 0, which matches the 0x01 test applied to byte 9 of replies.
        data[8] = if (healthRemind.status) 1.toByte() else 0.toByte()
        return data
    }
}
