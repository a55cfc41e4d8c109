/*
 * Sends open and close commands for magnetic therapy to a device over Bluetooth and turns the
 * device's replies into listener callbacks. openMagneticTherapy and closeMagneticTherapy each
 * store the listener they are given, then write a 20-byte frame. handler later decodes incoming
 * frames whose second byte is 0x06 and reports to whichever listener was stored last.
 * handleWithListener swaps in a listener and decodes one frame in a single call.
 */
package com.evmero.protocol.operate

import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.evmero.protocol.BaseOperate
import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.listener.data.IMagneticTherapyListener
import com.evmero.protocol.model.datas.MagneticTherapy
import com.evmero.protocol.model.enums.MagneticTherapyAckState
import com.evmero.protocol.model.enums.MagneticTherapyType
import com.evmero.protocol.util.ByteUtil
import com.evmero.protocol.util.LogUtil

class MagneticTherapyOperate : BaseOperate() {

    // 联合监听器
    private var listener: IMagneticTherapyListener? = null

    // 关闭磁疗
    override fun closeMagneticTherapy(
        client: BluetoothClient,
        mac: String,
        writeResponse: BleWriteResponse?,
        magneticTherapyType: MagneticTherapyType,
        listener: IMagneticTherapyListener
    ) {
        super.closeMagneticTherapy(client, mac, writeResponse, magneticTherapyType, listener)
        this.listener = listener

        // 创建关闭磁疗命令
        val data = buildCloseCommand(magneticTherapyType)

        // 发送关闭命令
        LogUtil.i("-磁疗-", "关闭磁疗: ${ByteUtil.toHexString(data)}")
        send(data, client, mac, writeResponse)
    }

    // 构建关闭磁疗命令
    private fun buildCloseCommand(magneticTherapyType: MagneticTherapyType): ByteArray {
        // The frame is always 20 bytes; only the first four are set and the rest stay zero.
        val data = ByteArray(20)
        data[0] = 0x8F.toByte()
        data[1] = 0x06
        data[2] = 0x02  // 关闭
        data[3] = magneticTherapyType.flag
        return data
    }

    // 构建打开磁疗命令
    private fun buildOpenCommand(magneticTherapy: MagneticTherapy, durationMinutes: Int): ByteArray {
        val data = ByteArray(20)
        data[0] = 0x8F.toByte()
        data[1] = 0x06
        data[2] = 0x01  // 打开
        data[3] = magneticTherapy.type.flag
        // Only the low 8 bits of the minute count are kept, so 300 minutes would be sent as 44.
        data[4] = durationMinutes.toByte()
        data[5] = magneticTherapy.level.toByte()
        return data
    }

    override fun handleWithListener(value: ByteArray?, listener: IListener) {
        // The cast throws if the listener is not an IMagneticTherapyListener. The listener is
        // stored before decoding so the callbacks for this frame go to it.
        this.listener = listener as IMagneticTherapyListener
        handler(value)
    }

    override fun openMagneticTherapy(
        client: BluetoothClient,
        mac: String,
        writeResponse: BleWriteResponse?,
        magneticTherapy: MagneticTherapy,
        times: Int,
        listener: IMagneticTherapyListener
    ) {
        super.openMagneticTherapy(client, mac, writeResponse, magneticTherapy, times, listener)
        this.listener = listener

        // 构建打开磁疗命令
        val data = buildOpenCommand(magneticTherapy, times)

        // 发送打开命令
        LogUtil.i("-磁疗-", "打开 ${times}分钟磁疗: ${ByteUtil.toHexString(data)}")
        send(data, client, mac, writeResponse)
    }

    // 解析设备返回的磁疗数据
    private fun parseTherapy(value: ByteArray): MagneticTherapy {
        // Any type byte other than the pulse flag, including unknown ones, is reported as
        // conventional therapy.
        val therapyType = if (value[5] == MagneticTherapyType.PULSE_MAGNETIC_THERAPY.flag) {
            MagneticTherapyType.PULSE_MAGNETIC_THERAPY
        } else {
            MagneticTherapyType.CONVENTIONAL_MAGNETIC_THERAPY
        }
        // The level byte is not masked, so values above 0x7F come out negative.
        val level = value[6].toInt()
        val ackState = MagneticTherapyAckState.getAckTypeWithCMD(value[4])
        // Success is false only for frames whose action byte is 0x02, so every close report
        // carries false.
        val success = value[2] != 0x02.toByte()
        return MagneticTherapy(therapyType, success, level, ackState)
    }

    override fun handler(value: ByteArray?) {
        super.handler(value)
        if (value == null) return
        // The third byte picks not-supported, open or close. The fourth byte tells a reply to a
        // request (0x00) from a change the device reports (0x01); any other fourth-byte value
        // gives no callback.
        if (value[1] == 0x06.toByte()) {
            LogUtil.w("-磁疗-", "收到当前的磁疗：${ByteUtil.toHexString(value)}")
            when (value[2]) {
                0x00.toByte() -> {
                    LogUtil.w("-磁疗-", "当前设备暂不支持该功能，请确保设备支持磁疗功能")
                    listener?.functionNotSupport()
                }
                0x01.toByte() -> {
                    val therapy = parseTherapy(value)
                    if (value[3] == 0x00.toByte()) {
                        LogUtil.d("-磁疗-", "磁疗打开上报：${therapy}")
                        listener?.onMagneticTherapyOpen(therapy)
                    } else if (value[3] == 0x01.toByte()) {
                        LogUtil.d("-磁疗-", "磁疗档位变化上报：${therapy}")
                        listener?.onMagneticTherapyChange(therapy)
                    }
                }
                0x02.toByte() -> {
                    val therapy = parseTherapy(value)
                    if (value[3] == 0x00.toByte()) {
                        LogUtil.d("-磁疗-", "磁疗关闭上报：${therapy}")
                        listener?.onMagneticTherapyClose(therapy)
                    } else if (value[3] == 0x01.toByte()) {
                        LogUtil.d("-磁疗-", "设备端关闭上报：${therapy}")
                        listener?.onMagneticTherapyChange(therapy)
                    }
                }
                else -> {
                }
            }
        } else {
            LogUtil.d("-磁疗-", "他么的 什么鬼")
        }
    }
}
