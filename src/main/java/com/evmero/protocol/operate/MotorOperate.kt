/*
 * Reads and sets a device's vibration strength and decodes the device's replies and its own
 * reports. Outgoing frames are built in layers: buildLevelFrame makes the A0 element,
 * setMotorLevel appends an A1 element carrying the level, and buildFrame adds the 0xCE header with
 * operation and sequence bytes. handler checks the header, finds the level through parseLevel and
 * picks the callback by the operation byte. One shared instance comes from getInstance. Its
 * listener must be set through setListener before any callback is delivered.
 */
package com.evmero.protocol.operate

import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.evmero.protocol.BaseOperate
import com.evmero.protocol.listener.data.IMotorOperateListener
import com.evmero.protocol.model.datas.MotorLevelData
import com.evmero.protocol.model.enums.EMotorLevel
import com.evmero.protocol.util.ByteUtil
import com.evmero.protocol.util.LogUtil

/**
 * 马达(振动强度) 相关操作
 * 命令:0xCE
 * 二级命令:
 *  - 0x00 读取振动强度
 *  - 0x01 设置振动强度
 *  - 0x02 设备主动上报振动强度
 */
class MotorOperate : BaseOperate() {

    // 联合监听
    private var listener: IMotorOperateListener? = null

    private object MotorOperateHolder {
        val operate = MotorOperate()
    }

    /**
     * 设置监听器
     */
    fun setListener(listener: IMotorOperateListener?) {
        this.listener = listener
    }

    /**
     * 读取振动强度
     */
    fun readMotorLevel(client: BluetoothClient, mac: String, writeResponse: BleWriteResponse?) {
        // Produces CE 03 00 01 A0 04 01 00 00 00: a read frame with sequence 1 and an A0 element
        // holding value 0.
        val command = buildFrame(0x00, 0x01, buildLevelFrame(1, 0x00))
        LogUtil.i("-马达-", "读取振动强度: ${ByteUtil.toHexString(command)}")
        send(command, client, mac, writeResponse)
    }

    /**
     * 设置振动强度
     */
    fun setMotorLevel(level: EMotorLevel, client: BluetoothClient, mac: String, writeResponse: BleWriteResponse?) {
        val levelElement = byteArrayOf(0xA1.toByte(), 0x01, level.value.toByte())
        // With the three-byte A1 element appended, the content is A0 04 01 03 00 00 A1 01 followed
        // by the level value. The finished frame is 13 bytes once the four header bytes are added.
        val levelFrame = buildLevelFrame(1, 3)
        val content = levelFrame + levelElement
        val command = buildFrame(0x01, 0x01, content)
        LogUtil.i("-马达-", "设置振动强度: level=$level cmd=${ByteUtil.toHexString(command)}")
        send(command, client, mac, writeResponse)
    }

    /**
     * 构建 A0 元素: 0xA0 + LEN(4) + 参数(1) + VALUE(2, 小端) + 0x00
     */
    private fun buildLevelFrame(length: Int, value: Int): ByteArray {
        // The value is split little-endian, so 0x0103 becomes 03 01. The second byte is always
        // 0x04, and only the low 8 bits of length are kept.
        return byteArrayOf(
            0xA0.toByte(),
            0x04,
            length.toByte(),
            (value and 0xFF).toByte(),
            (value shr 8 and 0xFF).toByte(),
            0x00
        )
    }

    /**
     * 构建完整帧: CMD(0xCE)+LEN(1)+OP(1)+SN(1)+内容
     * 内容需包含 A0 或 A1 元素
     */
    private fun buildFrame(op: Int, sn: Int, contentWithOuterCmd: ByteArray): ByteArray {
        val frame = ByteArray(contentWithOuterCmd.size + 4)
        frame[0] = 0xCE.toByte()
        frame[1] = 3
        frame[2] = op.toByte()
        frame[3] = sn.toByte()
        // Content starts right after the four header bytes, so the frame is always four bytes
        // longer than it.
        contentWithOuterCmd.copyInto(frame, 4)
        return frame
    }

    // 解析等级: 跳过 A0 元素，读取 A1 元素中的等级
    private fun parseLevel(value: ByteArray, offset: Int): EMotorLevel? {
        var index = offset
        while (index < value.size) {
            when (value[index]) {
                0xA0.toByte() -> {
                    // Each bounds check returns null instead of reading past the end when an
                    // element header is cut off.
                    if (index + 1 >= value.size) return null
                    val len = value[index + 1].toInt() and 0xFF
                    // An A0 element is skipped whole: its length plus the two header bytes, so A0
                    // 04 advances six positions.
                    index += len + 2
                }

                0xA1.toByte() -> {
                    if (index + 2 >= value.size) return null
                    val levelValue = value[index + 2].toInt() and 0xFF
                    return EMotorLevel.fromValue(levelValue)
                }

                else -> index++
            }
        }
        return null
    }

    override fun handler(value: ByteArray?) {
        super.handler(value)
        if (value == null) return

        // CMD .. OPCODE .. SN ... VALUE
        if (value.size < 5) return
        if (value[0] == 0xCE.toByte() && value[1] == 0x03.toByte()) {
            LogUtil.w("-马达-", "收到振动强度数据: ${ByteUtil.toHexString(value)}")
            val cmd = value[2]
            val ack = value[3] == 0x01.toByte()
            // Scanning starts at index 4, where the content follows the four header bytes, and any
            // byte that is neither 0xA0 nor 0xA1 is passed over one at a time.
            val level = parseLevel(value, 4)
            // A frame with no readable level is dropped for every operation, reports included.
            if (level == null) {
                LogUtil.w("-马达-", "振动强度内容解析失败")
                return
            }
            when (cmd) {
                0x00.toByte() -> {
                    LogUtil.i("-马达-", "读取振动强度回调: level=$level ack=${ack}")
                    listener?.onMotorLevelRead(MotorLevelData(level, ack, false))
                }

                0x01.toByte() -> {
                    LogUtil.i("-马达-", "设置振动强度回调: level=$level ack=${ack}")
                    listener?.onMotorLevelSetting(MotorLevelData(level, ack, false))
                }

                0x02.toByte() -> {
                    LogUtil.i("-马达-", "设备主动上报振动强度: level=$level")
                    // Reports come from the device unasked, so byte 3 is not used and both flags
                    // are set to true.
                    listener?.onMotorLevelReport(MotorLevelData(level, true, true))
                }

                else -> {
                    LogUtil.w("-马达-", "未知CMD: ${cmd.toInt()}")
                }
            }
        }
    }

    companion object {
        fun getInstance(): MotorOperate {
            return MotorOperateHolder.operate
        }
    }
}
