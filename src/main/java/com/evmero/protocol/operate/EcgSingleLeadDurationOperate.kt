/*
 * Sets and reads the ECG single-lead measurement duration in seconds using 20-byte E9 frames, with
 * 09 to set and 0A to read. The device echoes the command, and this code decodes the reply into a
 * duration for the registered listener. The duration travels as two bytes, low byte first, in both
 * directions. handler checks the length and header, then routes both command bytes to one shared
 * parser.
 */
package com.evmero.protocol.operate

import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.evmero.protocol.BaseOperate
import com.evmero.protocol.listener.data.IECGSingleLeadTestDurationListener

/**
 * JH151 ECG单导测量时长 设置/读取
 *
 * 写指令: E9 + 09 + 时长(2字节)
 * 读指令: E9 + 0A
 *
 * 返回 : E9 + 09/0A + ACK(01) + 时长(2字节)
 */
class EcgSingleLeadDurationOperate : BaseOperate() {

    /**
     * Receives every parsed result. If it is unset, replies are decoded and then discarded.
     */
    private var durationListener: IECGSingleLeadTestDurationListener? = null

    fun setDurationListener(durationListener: IECGSingleLeadTestDurationListener?) {
        this.durationListener = durationListener
    }

    /**
     * 设置ECG单导测量时长
     * E9 + 09(cmd) + 时长低字节 + 时长高字节
     */
    fun setDuration(
        durationSecond: Int,
        mClient: BluetoothClient?,
        mac: String?,
        mBleWriteResponse: BleWriteResponse?
    ) {
        val datas = buildSetCommand(durationSecond)
        send(datas, mClient, mac, mBleWriteResponse)
    }

    /**
     * 读取ECG单导测量时长
     * E9 + 0A(cmd)
     */
    fun readDuration(mClient: BluetoothClient?, mac: String?, mBleWriteResponse: BleWriteResponse?) {
        val datas = buildReadCommand()
        send(datas, mClient, mac, mBleWriteResponse)
    }

    /* ---------------------- 命令构造 ---------------------- */

    fun buildSetCommand(durationSecond: Int): ByteArray {
        val datas = ByteArray(20)
        datas[0] = 0xE9.toByte()
        datas[1] = 0x09.toByte()
        // The value is split little-endian. For example, 300 s (0x012C) gives datas[2]=2C and
        // datas[3]=01. Bits above 16 are dropped, so 65536 is sent as 0.
        datas[2] = (durationSecond and 0xFF).toByte()
        datas[3] = ((durationSecond shr 8) and 0xFF).toByte()
        return datas
    }

    fun buildReadCommand(): ByteArray {
        val datas = ByteArray(20)
        datas[0] = 0xE9.toByte()
        datas[1] = 0x0A.toByte()
        return datas
    }

    /* ---------------------- 回包解析（统一） ---------------------- */

    private fun handleResult(data: ByteArray) {
        val ack = data[2]
        // This rebuilds the little-endian value: bytes 2C 01 give 0x2C or (0x01 shl 8) = 300. The
        // masks stop bytes of 0x80 or more from sign-extending into a negative number.
        val duration = (data[3].toInt() and 0xFF) or ((data[4].toInt() and 0xFF) shl 8)

        if (ack.toInt() == 0x01) {
            durationListener?.onECGSingleLeadTestDurationResult(true, duration)
        } else {
            // On failure the callback still passes whatever the duration bytes held.
            durationListener?.onECGSingleLeadTestDurationResult(false, duration)
        }
    }

    /**
     * E9 + cmd + ...
     */
    override fun handler(data: ByteArray?) {
        super.handler(data)
        if (null == data) return
        // Frames need at least 5 bytes because handleResult reads up to index 4. Shorter frames
        // produce no callback.
        if (data.size < 5) {
            return
        }
        if (data[0] != 0xE9.toByte()) return

        when (data[1]) {
            0x09.toByte() -> {
                handleResult(data)
            }

            0x0A.toByte() -> {
                handleResult(data)
            }
        }
    }
}
