/*
 * Builds 20-byte frames that write or read the ECG patch SpO2 measurement switch, sends them
 * through the BaseOperate send path, and parses the device's reply. A write frame carries E9 07
 * and a read frame carries E9 08. The reply echoes that code, and handler sends both to one
 * parser. Results reach the caller only through the listener set
 * with setSpo2SwitchListener, and every callback is null-safe, so replies that arrive before that
 * call are parsed and dropped.
 */
package com.evmero.protocol.operate

import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.evmero.protocol.BaseOperate
import com.evmero.protocol.listener.data.IECGPatchSpo2SwitchListener
import com.evmero.protocol.model.enums.EEcgPatchSpo2Switch

/**
 * 设置/读取  心电贴ECG血氧测量开关。
 *
 * 写指令: E9 + 07 + 开关值
 * 读指令: E9 + 08
 *
 * 返回 : E9 + 07/08 + ACK(01) + 开关值
 */
class EcgPatchSpo2SwitchOperate : BaseOperate() {

    /**
     * This is the only consumer of parsed results. While it is null, replies are still parsed but
     * not reported.
     */
    private var spo2SwitchListener: IECGPatchSpo2SwitchListener? = null

    fun setSpo2SwitchListener(spo2SwitchListener: IECGPatchSpo2SwitchListener?) {
        this.spo2SwitchListener = spo2SwitchListener
    }

    /**
     * 设置心电贴ECG血氧测量开关
     * E9 + 07(cmd) + spo2Switch
     */
    fun setSpo2Switch(
        spo2Switch: EEcgPatchSpo2Switch,
        mClient: BluetoothClient?,
        mac: String?,
        mBleWriteResponse: BleWriteResponse?
    ) {
        val datas = buildSetCommand(spo2Switch)
        send(datas, mClient, mac, mBleWriteResponse)
    }

    /**
     * 读取心电贴ECG血氧测量开关
     * E9 + 08(cmd)
     */
    fun readSpo2Switch(mClient: BluetoothClient?, mac: String?, mBleWriteResponse: BleWriteResponse?) {
        val datas = buildReadCommand()
        send(datas, mClient, mac, mBleWriteResponse)
    }

    /* ---------------------- 命令构造 ---------------------- */

    fun buildSetCommand(spo2Switch: EEcgPatchSpo2Switch): ByteArray {
        // The frame is zero-padded to 20 bytes, and only the header, command and value bytes are
        // filled. For example, a switch whose value is 1 gives E9 07 01 followed by seventeen zero
        // bytes.
        val datas = ByteArray(20)
        datas[0] = 0xE9.toByte()
        datas[1] = 0x07.toByte()
        datas[2] = spo2Switch.value.toByte()
        return datas
    }

    fun buildReadCommand(): ByteArray {
        val datas = ByteArray(20)
        datas[0] = 0xE9.toByte()
        datas[1] = 0x08.toByte()
        return datas
    }

    /* ---------------------- 回包解析（统一） ---------------------- */

    private fun handleResult(data: ByteArray) {
        val ack = data[2]
        // Masking with 0xFF maps bytes above 0x7F to 128–255 instead of negative ints before the
        // enum lookup. fromValue may return null for an unknown value, and the branch below treats
        // that as failure.
        val spo2Switch = EEcgPatchSpo2Switch.fromValue(data[3].toInt() and 0xFF)

        if (ack.toInt() == 0x01 && null != spo2Switch) {
            spo2SwitchListener?.onECGPatchSpo2SwitchResult(true, spo2Switch)
        } else {
            // On failure the listener always receives NONE, never the switch value the device
            // echoed.
            spo2SwitchListener?.onECGPatchSpo2SwitchResult(false, EEcgPatchSpo2Switch.NONE)
        }
    }

    /**
     * E9 + cmd + ...
     */
    override fun handler(data: ByteArray?) {
        super.handler(data)
        if (null == data) return
        // Frames shorter than 4 bytes are dropped without a callback, because handleResult reads
        // indexes 2 and 3.
        if (data.size < 4) {
            return
        }
        if (data[0] != 0xE9.toByte()) return

        // Only commands 07 and 08 are handled, so any other E9 frame is ignored.
        when (data[1]) {
            0x07.toByte() -> handleResult(data)

            0x08.toByte() -> handleResult(data)

        }
    }
}
