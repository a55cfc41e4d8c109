/*
 * Handles "find" requests over BLE in both directions: the app looking for the device, and the
 * device looking for the phone. Outgoing frames start with B5 and carry 10 to start a device
 * search, 11 to stop it, or 2 for the phone command. In a reply, byte 1 decides the route: 2 goes
 * to the find-phone listener, 0 means the device wants the phone, and 10 or 11 answers the app's
 * search. The runtime type of the listener decides which callbacks can fire.
 */
package com.evmero.protocol.operate

import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.evmero.protocol.BaseOperate
import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.listener.data.IFindDevicelistener
import com.evmero.protocol.listener.data.IFindPhonelistener

/**
 * BLE查找设备的Operate
 */
class FindDeviceOperate : BaseOperate() {

    override fun handleResponse(data: ByteArray?, iListener: IListener) {
        super.handler(data)
        if (null == data) return

        when (data[1]) {
            2.toByte() -> {
                if (iListener is IFindPhonelistener) {
                    iListener.deviceFindingCYPhone()
                }
            }

            else -> {
                if (isFindPhoneCommand(data)) {
                    // 该指令是设备找手机指令
                    if (iListener is IFindPhonelistener) {
                        iListener.findPhone()
                    }
                } else if (iListener is IFindDevicelistener) {
                    // 该指令是APP主动下发的查找指令的回复
                    dispatchDeviceFind(data, iListener)
                }
            }
        }
    }

    /**
     * 查找手机指令下发类型的数据
     */
    fun isFindPhoneCommand(dataCommand: ByteArray?): Boolean {
        // The frame must have more than 2 bytes and a byte 1 equal to 0. A null array counts as
        // length 0 and fails. Both sides use safe calls, so the eager "and" never throws on null.
        return ((dataCommand?.size ?: 0) > 2) and (dataCommand?.get(1) == 0.toByte())
    }


    private fun dispatchDeviceFind(data: ByteArray?, iListener: IFindDevicelistener) {
        // Frames of 3 bytes or fewer are ignored before notifyFindDevice reads byte 2.
        if (data == null || data.size <= 3) {
            return
        }
        // 固定区分是哪个find
        when (data[1]) {
            10.toByte(),
            11.toByte() -> {
                notifyFindDevice(data, iListener)
            }
        }

    }

    /**
     * 查找设备
     */
    override fun sendFindDeviceCommand(
        client: BluetoothClient?,
        mac: String?,
        mBleWriteResponse: BleWriteResponse?,
        action: Int
    ) {

        super.sendFindDeviceCommand(client, mac, mBleWriteResponse, action)
        var datas: ByteArray = ByteArray(20)
        // Action 1 starts the search and action 2 stops it. Any other action sends the untouched
        // zero-filled array.
        if (action == 1) {
            datas = buildFindCommand(findStartCode)
        } else if (action == 2) {
            datas = buildFindCommand(findStopCode)
        }
        super.send(datas, client, mac, mBleWriteResponse)

    }

    /**
     * 查找手机
     */
    override fun sendFindPhoneCommand(
        client: BluetoothClient?,
        mac: String?,
        mBleWriteResponse: BleWriteResponse?
    ) {
        super.sendFindPhoneCommand(client, mac, mBleWriteResponse)
        val datas = ByteArray(20)
        datas[0] = 0xB5.toByte()
        datas[1] = 2.toByte()
        super.send(datas, client, mac, mBleWriteResponse)

    }

    private var findStartCode: Byte = 10

    private var findStopCode: Byte = 11

    fun buildFindCommand(actionCode: Byte): ByteArray {
        val command = ByteArray(20)

        command[0] = 0xB5.toByte()
        command[1] = actionCode
        return command
    }

    private fun notifyFindDevice(data: ByteArray, findDevicelistener: IFindDevicelistener) {
        // Byte 2 gives the outcome: 0 means unsupported, 1 searching, 2 found and 3 not found.
        // Other values fire no callback.
        when (data[2].toInt()) {
            0 -> findDevicelistener.unSupportFindDeviceByPhone()/*设备不支持APP寻找*/
            1 -> findDevicelistener.findingDevice()
            2 -> findDevicelistener.findedDevice()
            3 -> findDevicelistener.unFindDevice()/*未寻找到绑定的该设备*/
        }
    }
}
