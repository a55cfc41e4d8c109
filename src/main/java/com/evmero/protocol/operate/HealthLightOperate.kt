/*
 * Drives a device light whose state is an EHealthLightStatus. It builds three-byte commands headed
 * by 0xE9, sends them through the inherited send, and decodes the device's replies into callbacks
 * on one stored listener. Reads use opcode 0x05 and writes use 0x04; replies reuse those opcodes
 * and add 0x06 for reports the device sends on its own. isValid lets a caller check a frame before
 * handing it to handler, and a shared instance is reached through getInstance.
 */
package com.evmero.protocol.operate

import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.evmero.protocol.BaseOperate
import com.evmero.protocol.listener.data.IHealthLightListener
import com.evmero.protocol.model.enums.EHealthLightStatus
import com.evmero.protocol.util.ByteUtil
import com.evmero.protocol.util.LogUtil

/**
 * 健康灯
 */
class HealthLightOperate :
    BaseOperate() {

    /**
     * Receives every decoded reply; while it is null, handler still parses frames but delivers
     * nothing.
     */
    private var healthLightListener: IHealthLightListener? = null

    override fun readStatus(
        client: BluetoothClient,
        mac: String,
        bleWriteResponse: BleWriteResponse
    ) {
        super.readStatus(client, mac, bleWriteResponse)
        val order = buildReadCommand()
        val orderText = ByteUtil.toHexString(order)
        LogUtil.i("-JM33A健康灯-", "读取健康灯状态>> : $orderText")
        send(order, client, mac, bleWriteResponse)
    }

    override fun setStatus(
        client: BluetoothClient,
        mac: String,
        bleWriteResponse: BleWriteResponse,
        status: EHealthLightStatus
    ) {
        super.setStatus(client, mac, bleWriteResponse, status)
        val order = buildSetCommand(status)
        val orderText = ByteUtil.toHexString(order)
        LogUtil.i("-JM33A健康灯-", "设置健康灯状态>> $status : $orderText")
        send(order, client, mac, bleWriteResponse)
    }

    fun setListener(healthLightListener: IHealthLightListener?) {
        this.healthLightListener = healthLightListener
    }

    /**
     * Reply layout is byte 1 opcode, byte 2 result (0x01 means success, anything else failure),
     * byte 3 status code. Frames shorter than four bytes are ignored, so a three-byte frame that
     * passes isValid still produces no callback. A report (0x06) passes only the status, and its
     * result byte is read but not used.
     */
    override fun handler(data: ByteArray?) {
        super.handler(data)

        data?.also {
            if (it.size < 4) {
                return@also
            }
            val success: Boolean = (it[2] == 0x01.toByte())
            val status: EHealthLightStatus = EHealthLightStatus.getStatusWithCMD(it[3])
            when (it[1]) {
                0x05.toByte() -> healthLightListener?.onHealthLightStatusRead(
                    success,
                    status
                )
                0x04.toByte() -> healthLightListener?.onHealthLightStatusSetting(
                    success,
                    status
                )
                0x06.toByte() -> healthLightListener?.onHealthLightStatusReport(status)
                else -> {
                }
            }
        }
    }

    companion object {
        fun getInstance(): HealthLightOperate {
            return SingletonHolder.operate
        }

        /**
         * Accepts only frames of at least three bytes that start with 0xE9 and carry opcode 0x04,
         * 0x05 or 0x06; for example E9 06 01 passes and E9 07 01 does not.
         */
        fun isValid(data: ByteArray): Boolean {
            if (!(data.isEmpty() || data.size < 3 || data[0] != 0xE9.toByte())) {
                when (data[1]) {
                    0x04.toByte(),
                    0x05.toByte(),
                    0x06.toByte() -> {
                        return true
                    }
                    else -> {
                    }
                }
            }
            return false
        }
    }

    fun buildReadCommand(): ByteArray {
        val array = ByteArray(3)
        array[0] = 0xE9.toByte()
        array[1] = 0x05
        array[2] = 0x00
        return array
    }

    fun buildSetCommand(status: EHealthLightStatus): ByteArray {
        val array = ByteArray(3)
        array[0] = 0xE9.toByte()
        array[1] = 0x04
        // The status tag fills the third byte, so the set frame is E9 04 <tag>, while the read
        // frame carries 00 in that position.
        array[2] = status.tag
        return array
    }

    object SingletonHolder {
        val operate: HealthLightOperate = HealthLightOperate()
    }

}
