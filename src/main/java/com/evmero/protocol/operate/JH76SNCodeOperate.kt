/*
 * Writes, clears and reads a ten-character ASCII SN code on the device. Writes and clears share
 * the 12-byte 0x84 0x03 frame, and handler maps its reply to a result for the option listener. A
 * read sends a fixed five-byte request, and the device answers in one or more pages headed 0x02
 * 0x04 with 0x03 at index 4. Pages are joined in snCodeBuffer: page 1 creates it, and the last
 * page hands it to the read listener and clears it, so pages must arrive in order starting from
 * page 1.
 */
package com.evmero.protocol.operate

import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.evmero.protocol.BaseOperate
import com.evmero.protocol.listener.data.IJH76SNCodeOptListener
import com.evmero.protocol.listener.data.IJH76SNCodeReadListener
import com.evmero.protocol.model.datas.JH76SNCodeData
import com.evmero.protocol.model.enums.EJH76SNCodeError
import com.evmero.protocol.util.CodecUtils

class JH76SNCodeOperate : BaseOperate() {
    private var readListener: IJH76SNCodeReadListener? = null
    private var optListener: IJH76SNCodeOptListener? = null

    /**
     * Null whenever no read is in progress; a page other than page 1 that arrives while it is null
     * is dropped.
     */
    private var snCodeBuffer: ByteArray? = null
    private var bufferOffset = 0
    /**
     * The code length declared on page 1; it caps how many payload bytes are kept across all
     * pages.
     */
    private var snCodeLength = 0

    /**
     * 推送SN码
     */
    fun setSnCode(
        snCode: String,
        client: BluetoothClient?,
        mac: String?,
        rsp: BleWriteResponse?
    ) {
        val order = buildSetCommand(snCode)
        send(order, client, mac, rsp)
    }

    /**
     * 删除SN码
     */
    fun deleteSnCode(
        client: BluetoothClient?,
        mac: String?,
        rsp: BleWriteResponse?
    ) {
        val order = buildDeleteCommand()
        send(order, client, mac, rsp)
    }

    /**
     * 读取SN码
     */
    fun readSnCode(
        client: BluetoothClient?,
        mac: String?,
        rsp: BleWriteResponse?
    ) {
        val order = buildReadCommand()
        send(order, client, mac, rsp)
    }

    fun setOptListener(optListener: IJH76SNCodeOptListener?) {
        this.optListener = optListener
    }

    fun setReadListener(readListener: IJH76SNCodeReadListener?) {
        this.readListener = readListener
    }

    /**
     * Set and delete replies are told apart from read pages by their first two bytes. Read pages
     * also need 0x03 at index 4, and any other frame is ignored.
     */
    override fun handler(bs: ByteArray?) {
        super.handler(bs)
        if (bs == null) {
            return
        }
        if (bs.size < 2) {
            //残包
            return
        }
        if (bs[0] == 0x84.toByte() && bs[1] == 0x03.toByte()) {
            handleSetResult(bs)
        } else if (bs[0] == 2.toByte() && bs[1] == 4.toByte()) {
            if (bs.size > 4) {
                if (bs[4] == 3.toByte()) {
                    handleReadResult(bs)
                }
            }
        }
    }

    private fun handleSetResult(data: ByteArray){
        // Only 0x01 at index 2 counts as success, so a bare two-byte reply is reported as
        // DEVICE_FAILED.
        val state = if (data.size > 2 && data[2] == 1.toByte()) EJH76SNCodeError.SUCCESS else EJH76SNCodeError.DEVICE_FAILED
        optListener?.onJH76SNCodeOptResult(state)
    }

    private fun handleReadResult(bs : ByteArray) {
        // A read page needs seven bytes: page number at 2, page count at 3, the 0x03 marker at 4
        // and the length field from index 5.
        if (bs.size < 7) {
            return
        }
        //当前包数包总数
        val currentPage = bs[2].toInt() and 0xff
        val total = bs[3].toInt() and 0xff
        //字符串长度
        val length = CodecUtils.bytesToInt(bs, 5)
        assembleReadPacket(bs, currentPage, total, length)
    }

    fun buildSetCommand(snCode: String): ByteArray {
        val bs = ByteArray(12)
        //sn固定长度
        val length = 10
        bs[0] = 0x84.toByte()
        bs[1] = 0x03.toByte()
        // At most the first ten ASCII bytes of the code are copied into indexes 2 to 11; a shorter
        // code leaves the rest of the frame zero.
        val codeBytes = snCode.toByteArray(Charsets.US_ASCII)
        System.arraycopy(codeBytes, 0, bs, 2, minOf(length, codeBytes.size))
        return bs
    }

    fun buildDeleteCommand(): ByteArray {
        // Same header as the set command, with all ten code bytes left zero.
        val bs = ByteArray(12)
        bs[0] = 0x84.toByte()
        bs[1] = 0x03.toByte()
        return bs
    }

    fun buildReadCommand() : ByteArray {
        return byteArrayOf(0x02.toByte(),0x04.toByte(),0x01,0x01,0x03)
    }

    private fun assembleReadPacket(
        data: ByteArray,
        currentPage: Int,
        totalPage: Int,
        packetLength: Int
    ) {
        //确定是空包
        if (packetLength <= 0 && currentPage == 1) {
            // A zero or negative length on page 1 means no code is stored. The listener gets isSet
            // false and an empty string, and the buffer is left untouched.
            val snCodeData = JH76SNCodeData().apply {
                isSet = false
                snCode = ""
            }
            readListener?.onJH76SNCodeRead(snCodeData)
            return
        }

        // Page 1 always starts a fresh buffer, even if an earlier read never reached its last
        // page.
        if (currentPage == 1) {
            bufferOffset = 0
            snCodeLength = packetLength
            snCodeBuffer = ByteArray(0)
        }

        var buffer = snCodeBuffer ?: return

        // 截取数据部分（首包偏移7，中间包偏移5）
        // The page 1 payload starts at index 7, after the length field; later pages start at index
        // 5, right after the 0x03 marker.
        val startIndex = if (currentPage == 1) 7 else 5
        val endIndex = data.size
        val filled = buffer.size
        // Copies no more than the remaining declared length. With length 10 and a 20-byte first
        // page, 13 bytes are available but only 10 are kept, and later pages then add nothing.
        val writable = minOf(endIndex - startIndex, snCodeLength - filled)
        if (writable > 0) {
            buffer = buffer.copyOf(filled + writable)
            System.arraycopy(data, startIndex, buffer, filled, writable)
            snCodeBuffer = buffer
        }
        // Counts every payload byte seen, including bytes beyond the declared length.
        bufferOffset += (endIndex - startIndex)

        // 最后一包时上报完整结果
        if (currentPage == totalPage) {
            //完整数据
            // Completion depends only on the page number equalling the page count, so the code is
            // reported even if fewer bytes than declared have arrived.
            val snCodeData = JH76SNCodeData().apply {
                isSet = true
                snCode = String(buffer, Charsets.US_ASCII)
            }
            readListener?.onJH76SNCodeRead(snCodeData)
            // Clearing the buffer means later pages are dropped until a new page 1 arrives.
            snCodeBuffer = null
        }
    }
}
