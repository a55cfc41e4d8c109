/*
 * Starts and stops an HRV measurement on the device and reports the outcome through the listener
 * given with the latest start or stop call. Both commands are 20-byte frames of 0x89 0x07,
 * followed by 0x01 to start or 0x02 to stop. handler decodes replies that carry the same 0x07
 * opcode and the same action byte. Until startDetect or stopDetect has run, replies are parsed and
 * logged but reach no listener.
 */
package com.evmero.protocol.operate

import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.evmero.protocol.BaseOperate
import com.evmero.protocol.listener.data.IHrvDetectListener
import com.evmero.protocol.model.enums.HrvDetectState
import com.evmero.protocol.util.ByteUtil
import com.evmero.protocol.util.LogUtil

class HrvDetectOperate : BaseOperate() {

    /**
     * Set by both startDetect and stopDetect; handler reads it for every callback.
     */
    private var detectListener: IHrvDetectListener? = null

    override fun handler(data: ByteArray) {
        super.handler(data)
        LogUtil.i("-Hrv测量-", "收到数据: ${ByteUtil.toHexString(data)}")
        // Only frames with at least three bytes and opcode 0x07 at index 1 are handled; the action
        // byte at index 2 selects a result or a stop.
        if (data.size > 2 && data[1] == 0x07.toByte()) {
            when (data[2].toInt()) {
                0x01 -> {
                    // A result needs a state byte at index 3 and a value at index 4.
                    if (data.size < 5) {
                        return
                    }
                    // State 0 carries a measurement, read unsigned from byte 4 (0xC8 gives 200).
                    // States 1 and 3 both map to BUSY, and unknown states are ignored.
                    when (data[3].toInt() and 0xff) {
                        0 -> {
                            val result = data[4].toInt() and 0xff
                            detectListener?.onHrvDetect(result)
                        }
                        1, 3 -> detectListener?.onDetectFailed(HrvDetectState.BUSY)
                        2 -> detectListener?.onDetectFailed(HrvDetectState.LOW_POWER)
                        4 -> detectListener?.onDetectFailed(HrvDetectState.WEAR_OFF)
                        else -> {
                        }
                    }
                }
                0x02 -> detectListener?.onDetectStop()
                else -> {
                }
            }
        }
    }

    override fun startDetect(
        client: BluetoothClient,
        mac: String,
        bleWriteResponse: BleWriteResponse,
        detectListener: IHrvDetectListener,
    ) {
        super.startDetect(client, mac, bleWriteResponse, detectListener)
        // The listener is stored before the frame is sent, so a reply that arrives at once already
        // finds it.
        this.detectListener = detectListener
        val data = ByteArray(20)
        data[0] = 0x89.toByte()
        data[1] = 0x07
        data[2] = 0x01
        send(data, client, mac, bleWriteResponse)
    }

    override fun stopDetect(
        client: BluetoothClient,
        mac: String,
        bleWriteResponse: BleWriteResponse,
        detectListener: IHrvDetectListener,
    ) {
        super.stopDetect(client, mac, bleWriteResponse, detectListener)
        this.detectListener = detectListener
        val data = ByteArray(20)
        data[0] = 0x89.toByte()
        data[1] = 0x07
        data[2] = 0x02
        send(data, client, mac, bleWriteResponse)
    }
}
