/*
 * Runs a fatigue measurement. startFatigueDetect stores the listener and sends 89 0A 01, and
 * stopFatigueDetect sends 89 0A 02. handler turns each reply whose byte 1 is 0A into one
 * FatigueData for the listener. A new FatigueData is built for every frame, so state, value and
 * progress never carry over between replies. Unrecognised subcommands or status codes return
 * before any callback.
 */
package com.evmero.protocol.operate

import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.evmero.protocol.BaseOperate
import com.evmero.protocol.listener.data.IFatigueDataListener
import com.evmero.protocol.model.datas.FatigueData
import com.evmero.protocol.model.enums.EDeviceStatus
import com.evmero.protocol.util.ByteUtil
import com.evmero.protocol.util.LogUtil

class FatigueDataOperate : BaseOperate() {

    private var fatigueListener: IFatigueDataListener? = null

    override fun handler(data: ByteArray) {
        super.handler(data)
        LogUtil.log("-疲劳度测量-","收到数据: ${ByteUtil.toHexString(data)}")
        if(data[1]!=0x0A.toByte())
            return
        // Only status 0 fills value and progress. Every other branch sets just the device state.
        val fatigueData = FatigueData()
        when (data[2]) {
            0x01.toByte() -> {
                when (data[3].toUByte().toInt()) {
                    0 -> {
                        val progress = data[4].toUByte().toInt()
                        val fatigueValue = data[5].toUByte().toInt()//疲劳度数值
                        // Progress 100 marks the run as FINISH. Any lower progress is reported as
                        // FREE with those numbers, for example progress 40 with value 55.
                        val state = if (progress==100) EDeviceStatus.FINISH else EDeviceStatus.FREE
                        fatigueData.setDeviceState(state)
                        fatigueData.value = fatigueValue
                        fatigueData.progress = progress
                    }
                    1, 3 -> {
                        //设备忙
                        fatigueData.setDeviceState(EDeviceStatus.BUSY)
                    }
                    2 -> {
                        //低电量
                        fatigueData.setDeviceState(EDeviceStatus.CHARG_LOW)
                    }
                    4 -> {
                        //未佩戴
                        fatigueData.setDeviceState(EDeviceStatus.UNPASS_WEAR)
                    }
                    else -> return

                }

            }
            // Subcommand 02 is the stop reply. It is reported as FINISH and carries no value or
            // progress.
            0x02.toByte() -> {
                fatigueData.setDeviceState(EDeviceStatus.FINISH)
            }
            else -> return
        }
        fatigueListener?.onFatigueDataListener(fatigueData)
    }

    override fun startFatigueDetect(
        mClient: BluetoothClient,
        mac: String,
        bleWriteResponse: BleWriteResponse,
        detectListener: IFatigueDataListener
    ) {
        super.startFatigueDetect(mClient, mac, bleWriteResponse, detectListener)
        // Only the start call sets the listener, so replies that arrive before the first start are
        // parsed but go nowhere.
        this.fatigueListener = detectListener
        val datas = ByteArray(20)
        datas[0] = 0x89.toByte()
        datas[1] = 0x0A.toByte()
        datas[2] = 0x01.toByte()

        super.send(datas, mClient, mac, bleWriteResponse)
    }

    override fun stopFatigueDetect(
        mClient: BluetoothClient,
        mac: String,
        bleWriteResponse: BleWriteResponse
    ) {
        super.stopFatigueDetect(mClient, mac, bleWriteResponse)
        val datas = ByteArray(20)
        datas[0] = 0x89.toByte()
        datas[1] = 0x0A.toByte()
        datas[2] = 0x02.toByte()

        super.send(datas, mClient, mac, bleWriteResponse)
    }
}
