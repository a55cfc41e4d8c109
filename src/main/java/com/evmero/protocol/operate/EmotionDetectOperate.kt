/*
 * Starts and stops an emotion measurement on the device and turns its replies into listener
 * callbacks. startDetect stores the listener and sends 89 09 01, while stopDetect sends 89 09 02.
 * handler accepts only frames whose byte 1 is 09. Byte 2 then selects either a result or status
 * reply (01) or a stop acknowledgement (02). The listener is stored only in startDetect, so
 * replies that arrive before the first start produce no callbacks.
 */
package com.evmero.protocol.operate

import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.evmero.protocol.BaseOperate
import com.evmero.protocol.listener.data.IEmotionDetectListener
import com.evmero.protocol.model.enums.EmotionDetectState
import com.evmero.protocol.util.ByteUtil
import com.evmero.protocol.util.LogUtil

class EmotionDetectOperate : BaseOperate() {

    private var detectListener: IEmotionDetectListener? = null

    override fun handler(data: ByteArray) {
        super.handler(data)
        LogUtil.log("-情绪测量-","收到数据: ${ByteUtil.toHexString(data)}")
        if (data[1]!=0x09.toByte()){
            return
        }
        when(data[2]){
            0x01.toByte()->{
                // Byte 3 is an unsigned status code. Status 0 carries the score and state in bytes
                // 4 and 5, 1 and 3 mean busy, 2 means low power, and 4 means not worn. Any other
                // value produces no callback.
                when(data[3].toUByte().toInt()){
                    0->{
                        val score = data[4].toUByte().toInt()//情绪分数
                        val emotionState = data[5].toUByte().toInt()//情绪状态
                        detectListener?.onEmotionDetect(score, emotionState)
                    }
                    1,3->{
                        //测量中
                        detectListener?.onDetectFailed(EmotionDetectState.BUSY)
                    }
                    2->{

                        detectListener?.onDetectFailed(EmotionDetectState.LOW_POWER)
                    }
                    4->{
                        detectListener?.onDetectFailed(EmotionDetectState.WEAR_OFF)
                    }
                }

            }
            0x02.toByte()->{
                detectListener?.onDetectStop()
            }
        }
    }

    override fun startDetect(
        mClient: BluetoothClient,
        mac: String,
        bleWriteResponse: BleWriteResponse,
        detectListener: IEmotionDetectListener
    ) {
        super.startDetect(mClient, mac, bleWriteResponse, detectListener)
        // The listener is stored before the command is sent, so handler can reach it when the
        // reply comes back.
        this.detectListener = detectListener
        val datas = ByteArray(20)
        datas[0] = 0x89.toByte()
        datas[1] = 0x09.toByte()
        datas[2] = 0x01.toByte()

        super.send(datas, mClient, mac, bleWriteResponse)
    }

    override fun stopDetect(mClient: BluetoothClient, mac: String, bleWriteResponse: BleWriteResponse) {
        super.stopDetect(mClient, mac, bleWriteResponse)
        val datas = ByteArray(20)
        datas[0] = 0x89.toByte()
        datas[1] = 0x09.toByte()
        datas[2] = 0x02.toByte()

        super.send(datas, mClient, mac, bleWriteResponse)
    }
}
