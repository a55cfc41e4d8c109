/*
 * Drives the patch's auto-detect test mode over Bluetooth. enterAutoDetectTest and
 * exitAutoDetectTest build a 20-byte command with buildPacket and pass it to the inherited send.
 * handler receives incoming frames, keeps only those headed 0x93 0x0b, decodes them into
 * ECGPatchAutoDetectData and hands them to the single registered listener. Apart from that
 * listener no state is kept, so setListener must be called before reports arrive or they are
 * decoded and dropped.
 */
package com.evmero.protocol.multi_lead.operate

import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.evmero.protocol.BaseOperate
import com.evmero.protocol.multi_lead.data.ECGPatchAutoDetectData
import com.evmero.protocol.multi_lead.enums.EEcgPatchAutoDetectAck
import com.evmero.protocol.multi_lead.enums.EEcgPatchLeadMode
import com.evmero.protocol.multi_lead.enums.EEcgPatchMeasureStatus
import com.evmero.protocol.multi_lead.enums.EMultiEcgConnectMode
import com.evmero.protocol.multi_lead.enums.EMultiEcgTestMode
import com.evmero.protocol.multi_lead.listener.IECGPatchAutoDetectListener

/**
 * 多导联心电贴 自动识别模式操作类
 */
class AutoDetectOperate : BaseOperate() {

    private var listener: IECGPatchAutoDetectListener? = null

    fun setListener(listener: IECGPatchAutoDetectListener?) {
        this.listener = listener
    }

    /**
     * 组包 进入/退出 心电贴自动识别测试模式
     * @param mode 1进入 2退出
     */
    fun buildPacket(mode: Byte): ByteArray {
        // Only the first three bytes are set; the other 17 stay zero because Kotlin zero-fills new
        // byte arrays.
        val b = ByteArray(20)
        b[0] = 0x93.toByte()
        b[1] = 0x0b.toByte()
        b[2] = mode
        return b
    }

    /**
     * 进入心电贴自动识别测试模式
     */
    fun enterAutoDetectTest(
        mClient: BluetoothClient?,
        mac: String?,
        response: BleWriteResponse?
    ) {
        val b = buildPacket(0x01)
        send(b, mClient, mac, response)
    }

    /**
     * 退出心电贴自动识别测试模式
     */
    fun exitAutoDetectTest(
        mClient: BluetoothClient?,
        mac: String?,
        response: BleWriteResponse?
    ) {
        val b = buildPacket(0x02)
        send(b, mClient, mac, response)
    }

    override fun handler(b: ByteArray?) {
        super.handler(b)
        if (b == null) return
        // Ten bytes are required because the report is read up to index 9; shorter frames end here
        // without calling the listener.
        if (b.size < 10) {
            return
        }
        if ((b[0].toInt() and 0xff) == 0x93 && (b[1].toInt() and 0xff) == 0x0b) {
            // Byte 2 is not read. Unknown ack or status codes fall back to UNSUPPORT and
            // NOT_DETECTED, while unknown lead, test or connect codes stay null.
            val ack = EEcgPatchAutoDetectAck.fromValue(b[3].toInt() and 0xff)
                ?: EEcgPatchAutoDetectAck.UNSUPPORT
            val status = EEcgPatchMeasureStatus.fromValue(b[4].toInt() and 0xff)
                ?: EEcgPatchMeasureStatus.NOT_DETECTED
            val leadMode = EEcgPatchLeadMode.fromValue(b[5].toInt() and 0xff)
            val testMode = EMultiEcgTestMode.fromValue(b[6].toInt() and 0xff)
            val connectMode = EMultiEcgConnectMode.fromValue(b[7].toInt() and 0xff)
            // The duration is a little-endian 16-bit count of seconds: bytes 0x2C, 0x01 give
            // 0x012C = 300.
            val duration = (b[8].toInt() and 0xff) or (b[9].toInt() and 0xff).shl(8)
            listener?.onECGPatchAutoDetectResult(
                ECGPatchAutoDetectData(ack, status, leadMode, testMode, connectMode, duration)
            )
        }
    }

}
