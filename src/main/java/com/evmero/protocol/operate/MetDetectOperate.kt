/*
 * Starts and stops a MET measurement on a device and passes the device's replies to an
 * IMetDetectListener. startMetDetect stores the listener and sends a 20-byte start frame. handler
 * then decodes frames whose second byte is 0x08 into a result, a failure reason or a stop notice.
 */
package com.evmero.protocol.operate

import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.evmero.protocol.BaseOperate
import com.evmero.protocol.listener.data.IMetDetectListener
import com.evmero.protocol.model.enums.MetDetectState
import com.evmero.protocol.util.ByteUtil
import com.evmero.protocol.util.LogUtil
import java.math.BigDecimal
import java.math.RoundingMode

class MetDetectOperate : BaseOperate() {
    /**
     * Set only by startMetDetect, so handler delivers nothing until a measurement has been
     * started.
     */
    private var listener: IMetDetectListener? = null

    override fun handler(value: ByteArray) {
        super.handler(value)
        LogUtil.i("-Met测量-", "收到数据: ${ByteUtil.byte2HexToStr(value)}")
        if (value[1] == 0x08.toByte()) {
            if (value[2] == 0x01.toByte()) { // 测量响应
                // The status byte is read unsigned; codes outside 0 to 4 produce no callback.
                val status = value[3].toInt() and 0xFF
                when (status) {
                    // 0=成功，1/3=设备繁忙，2=低电量，4=未佩戴
                    0 -> {
                        val met = value[4].toInt() and 0xFF
                        // The second value is in tenths: a byte of 35 gives 3.5. Going through the
                        // decimal string rounds to one place without binary floating-point noise.
                        val mets = BigDecimal(((value[5].toInt() and 0xFF) / 10.0).toString()).setScale(
                            1,
                            RoundingMode.HALF_UP
                        ).toFloat()
                        listener?.onMetDetect(met, mets)
                    }

                    1, 3 -> {
                        listener?.onDetectFailed(MetDetectState.BUSY)
                    }

                    2 -> {
                        listener?.onDetectFailed(MetDetectState.LOW_POWER)
                    }

                    4 -> {
                        listener?.onDetectFailed(MetDetectState.WEAR_OFF)
                    }
                }
            } else if (value[2] == 0x02.toByte()) { // 测量结束
                // A stop frame (third byte 0x02) only notifies the listener; no values are read
                // from it.
                listener?.onDetectStop()
            }
        }
    }

    override fun startMetDetect(
        client: BluetoothClient,
        mac: String,
        writeResponse: BleWriteResponse,
        detectListener: IMetDetectListener
    ) {
        super.startMetDetect(client, mac, writeResponse, detectListener)
        listener = detectListener
        val data = ByteArray(20)
        data[0] = 0x89.toByte()
        data[1] = 0x08
        data[2] = 0x01 // 开始
        super.send(data, client, mac, writeResponse)
    }

    override fun stopMetDetect(client: BluetoothClient, mac: String, writeResponse: BleWriteResponse) {
        super.stopMetDetect(client, mac, writeResponse)
        val data = ByteArray(20)
        data[0] = 0x89.toByte()
        data[1] = 0x08
        data[2] = 0x02 // 结束
        super.send(data, client, mac, writeResponse)
    }
}
