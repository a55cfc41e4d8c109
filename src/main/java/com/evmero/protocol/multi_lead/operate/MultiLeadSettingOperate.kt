/*
 * Reads and writes five multi-lead settings of the patch. Each set or read method builds a 20-byte
 * request headed 0xe9 plus a per-setting command byte, with mode 0x01 for write and 0x02 for read,
 * and sends it. The device's reply comes back through handler. handler maps the command byte to a
 * setting type and picks a matching parser. notifyResult then fills a fresh
 * ECGPatchMultiLeadSettingData and reports it to the single listener, which is the only state the
 * class holds.
 */
package com.evmero.protocol.multi_lead.operate

import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.evmero.protocol.BaseOperate
import com.evmero.protocol.listener.data.IECGPatchMultiLeadSettingListener
import com.evmero.protocol.multi_lead.data.ECGPatchMultiLeadSettingData
import com.evmero.protocol.multi_lead.enums.EEcgPatchSettingType
import com.evmero.protocol.multi_lead.enums.EEcgPatchSwitch

/**
 * 多导联心电贴 多导联设置项操作类
 * 单次测量时长、免打扰、心率异常提醒、疾病提醒、导联脱落提醒
 */
class MultiLeadSettingOperate : BaseOperate() {

    /**
     * Only one listener is held and setListener replaces it; while it is null, replies are still
     * parsed but delivered nowhere.
     */
    private var listener: IECGPatchMultiLeadSettingListener? = null

    fun setListener(listener: IECGPatchMultiLeadSettingListener?) {
        this.listener = listener
    }

    /**
     * 组包 设置/读取 单次测量时长（写：01，读：02）
     */
    fun buildDurationPacket(mode: Byte, duration: Int): ByteArray {
        // Request layout: byte 2 is the mode, the value starts at byte 3, and every byte not
        // written stays zero.
        val b = ByteArray(20)
        b[0] = 0xe9.toByte()
        b[1] = 0x0b.toByte()
        b[2] = mode
        // The duration is stored little-endian in two bytes, so 600 s becomes 0x58 then 0x02;
        // values above 65535 lose their upper bits.
        b[3] = (duration and 0xff).toByte()
        b[4] = (duration shr 8 and 0xff).toByte()
        return b
    }

    fun buildSwitchPacket(mode: Byte, ecgSwitch: EEcgPatchSwitch): ByteArray {
        val b = ByteArray(20)
        b[0] = 0xe9.toByte()
        b[1] = 0x0e.toByte()
        b[2] = mode
        // The switch value is written as a single byte, and bytes 4 onward stay zero.
        b[3] = ecgSwitch.value.toByte()
        return b
    }

    fun buildDoNotDisturbPacket(mode: Byte, ecgSwitch: EEcgPatchSwitch, startHour: Int, startMinute: Int, endHour: Int, endMinute: Int): ByteArray {
        val b = ByteArray(20)
        b[0] = 0xe9.toByte()
        b[1] = 0x0c.toByte()
        b[2] = mode
        b[3] = ecgSwitch.value.toByte()
        // 仅在开关打开时携带时间段，否则填0
        val useTime = ecgSwitch == EEcgPatchSwitch.OPEN
        // Each hour and minute is cut to its low byte by toByte, so values must fit 0..255; a read
        // passes NONE and therefore sends zeros here.
        b[4] = (if (useTime) startHour else 0).toByte()
        b[5] = (if (useTime) startMinute else 0).toByte()
        b[6] = (if (useTime) endHour else 0).toByte()
        b[7] = (if (useTime) endMinute else 0).toByte()
        return b
    }

    fun buildRemindPacket(mode: Byte, ecgSwitch: EEcgPatchSwitch): ByteArray {
        val b = ByteArray(20)
        b[0] = 0xe9.toByte()
        b[1] = 0x0f.toByte()
        b[2] = mode
        b[3] = ecgSwitch.value.toByte()
        return b
    }

    fun buildHeartAbnormalPacket(mode: Byte, ecgSwitch: EEcgPatchSwitch, minHeart: Int, maxHeart: Int): ByteArray {
        val b = ByteArray(20)
        b[0] = 0xe9.toByte()
        b[1] = 0x0d.toByte()
        b[2] = mode
        b[3] = ecgSwitch.value.toByte()
        // toByte keeps only the low 8 bits. For example, 150 becomes the signed byte -106 with
        // bits 0x96, which parseHeartAbnormalRemind masks back to 150, while 300 would wrap to 44.
        b[4] = minHeart.toByte()
        b[5] = maxHeart.toByte()
        return b
    }

    // ---- 写 ----
    fun setSingleMeasureDuration(second: Int, mClient: BluetoothClient?, mac: String?, resp: BleWriteResponse?) {
        val b = buildDurationPacket(0x01, second)
        send(b, mClient, mac, resp)
    }

    fun setDoNotDisturb(ecgSwitch: EEcgPatchSwitch, startHour: Int, startMinute: Int, endHour: Int, endMinute: Int,
                        mClient: BluetoothClient?, mac: String?, resp: BleWriteResponse?) {
        val b = buildDoNotDisturbPacket(0x01, ecgSwitch, startHour, startMinute, endHour, endMinute)
        send(b, mClient, mac, resp)
    }

    fun setHeartAbnormalRemind(ecgSwitch: EEcgPatchSwitch, minHeart: Int, maxHeart: Int,
                               mClient: BluetoothClient?, mac: String?, resp: BleWriteResponse?) {
        val b = buildHeartAbnormalPacket(0x01, ecgSwitch, minHeart, maxHeart)
        send(b, mClient, mac, resp)
    }

    fun setDiseaseRemind(ecgSwitch: EEcgPatchSwitch, mClient: BluetoothClient?, mac: String?, resp: BleWriteResponse?) {
        val b = buildSwitchPacket(0x01, ecgSwitch)
        send(b, mClient, mac, resp)
    }

    fun setDisconnectRemind(ecgSwitch: EEcgPatchSwitch, mClient: BluetoothClient?, mac: String?, resp: BleWriteResponse?) {
        val b = buildRemindPacket(0x01, ecgSwitch)
        send(b, mClient, mac, resp)
    }

    // ---- 读 ----
    fun readSingleMeasureDuration(mClient: BluetoothClient?, mac: String?, resp: BleWriteResponse?) {
        // The read request carries a zero duration. resp only reports the write of this request;
        // the stored value arrives later through handler and the listener.
        val b = buildDurationPacket(0x02, 0)
        send(b, mClient, mac, resp)
    }

    fun readDoNotDisturb(mClient: BluetoothClient?, mac: String?, resp: BleWriteResponse?) {
        // Passing NONE makes buildDoNotDisturbPacket zero all four time fields.
        val b = buildDoNotDisturbPacket(0x02, EEcgPatchSwitch.NONE, 0, 0, 0, 0)
        send(b, mClient, mac, resp)
    }

    fun readHeartAbnormalRemind(mClient: BluetoothClient?, mac: String?, resp: BleWriteResponse?) {
        val b = buildHeartAbnormalPacket(0x02, EEcgPatchSwitch.NONE, 0, 0)
        send(b, mClient, mac, resp)
    }

    fun readDiseaseRemind(mClient: BluetoothClient?, mac: String?, resp: BleWriteResponse?) {
        val b = buildSwitchPacket(0x02, EEcgPatchSwitch.NONE)
        send(b, mClient, mac, resp)
    }

    fun readDisconnectRemind(mClient: BluetoothClient?, mac: String?, resp: BleWriteResponse?) {
        val b = buildRemindPacket(0x02, EEcgPatchSwitch.NONE)
        send(b, mClient, mac, resp)
    }

    override fun handler(b: ByteArray?) {
        super.handler(b)
        if (b == null) return
        // Frames shorter than 8 bytes end here with no callback; longer ones go on to the header
        // and type checks.
        if (b.size < 8) {
            return
        }
        if ((b[0].toInt() and 0xff) != 0xe9) return
        // The command byte at index 1 selects both the setting type and the parser; an unknown
        // byte returns early with no callback.
        val type = toSettingType(b[1]) ?: return
        // Each lambda captures b, so notifyResult only supplies the data object and the offset
        // where the values start.
        val parse: (ECGPatchMultiLeadSettingData, Int) -> Unit = when (b[1].toInt()) {
            0x0b -> { data, offset -> readDuration(b, data, offset) }
            0x0c -> { data, offset -> parseDoNotDisturb(b, data, offset) }
            0x0d -> { data, offset -> parseHeartAbnormalRemind(b, data, offset) }
            0x0e -> { data, offset -> readDisease(b, data, offset) }
            0x0f -> { data, offset -> readDisconnect(b, data, offset) }
            else -> return
        }
        // In replies the values start at index 4, one byte later than in requests, because index 3
        // holds the device's result flag.
        notifyResult(b, type, 4, parse)
    }

    /* ----------- 解析 ----------- */
    private fun readDuration(b: ByteArray, data: ECGPatchMultiLeadSettingData, offset: Int) {
        // This uses the same little-endian order as the request: bytes 0x2C, 0x01 at offset and
        // offset+1 give 300.
        data.duration = (b[offset].toInt() and 0xff) or (b[offset + 1].toInt() and 0xff).shl(8)
    }

    private fun parseDoNotDisturb(b: ByteArray, data: ECGPatchMultiLeadSettingData, offset: Int) {
        // From the offset the layout is switch, start hour, start minute, end hour and end minute,
        // each read as one unsigned byte.
        data.ecgSwitch = parseSwitch(b, offset)
        data.startHour = b[offset + 1].toInt() and 0xff
        data.startMinute = b[offset + 2].toInt() and 0xff
        data.endHour = b[offset + 3].toInt() and 0xff
        data.endMinute = b[offset + 4].toInt() and 0xff
    }

    private fun parseHeartAbnormalRemind(b: ByteArray, data: ECGPatchMultiLeadSettingData, offset: Int) {
        data.ecgSwitch = parseSwitch(b, offset)
        // Masking with 0xff keeps the heart-rate limits in 0..255 instead of letting them turn
        // negative.
        data.minHeart = b[offset + 1].toInt() and 0xff
        data.maxHeart = b[offset + 2].toInt() and 0xff
    }

    /**
     * Disease and lead-off replies carry only the switch byte at the offset.
     */
    private fun readDisease(b: ByteArray, data: ECGPatchMultiLeadSettingData, offset: Int) {
        data.ecgSwitch = parseSwitch(b, offset)
    }

    private fun readDisconnect(b: ByteArray, data: ECGPatchMultiLeadSettingData, offset: Int) {
        data.ecgSwitch = parseSwitch(b, offset)
    }

    /**
     * Codes unknown to EEcgPatchSwitch.fromValue become NONE, so these parsers never assign null
     * to ecgSwitch.
     */
    private fun parseSwitch(b: ByteArray, offset: Int): EEcgPatchSwitch =
        EEcgPatchSwitch.fromValue(b[offset].toInt() and 0xff) ?: EEcgPatchSwitch.NONE

    /* ----------- 结果回调 ----------- */
    private fun notifyResult(
        b: ByteArray,
        type: EEcgPatchSettingType,
        valueOffset: Int,
        parse: (ECGPatchMultiLeadSettingData, Int) -> Unit
    ) {
        // Only a result byte of exactly 0x01 counts as success; any other value is reported as a
        // failure.
        val success = b[3] == 0x01.toByte()
        // A fresh data object is built for every reply, and on failure it is passed on unparsed,
        // holding only its defaults.
        val data = ECGPatchMultiLeadSettingData()
        if (success) {
            // A parse exception is caught, so the listener is still called, with whatever fields
            // were set before it was thrown.
            try { parse(data, valueOffset) } catch (e: Exception) {
            }
        }
        // The listener is called exactly once for each reply that got past handler's checks,
        // whether it reports success or failure.
        listener?.onECGPatchMultiLeadSettingResult(type, success, data)
    }

    companion object {
        /**
         * Maps the command byte shared by requests and replies to its setting type, and returns
         * null for any other byte so handler can ignore the frame.
         */
        fun toSettingType(cmd: Byte): EEcgPatchSettingType? = when (cmd) {
            0x0b.toByte() -> EEcgPatchSettingType.SINGLE_MEASURE_DURATION
            0x0c.toByte() -> EEcgPatchSettingType.DO_NOT_DISTURB
            0x0d.toByte() -> EEcgPatchSettingType.HEART_ABNORMAL_REMIND
            0x0e.toByte() -> EEcgPatchSettingType.DISEASE_REMIND
            0x0f.toByte() -> EEcgPatchSettingType.LEAD_OFF_REMIND
            else -> null
        }
    }
}
