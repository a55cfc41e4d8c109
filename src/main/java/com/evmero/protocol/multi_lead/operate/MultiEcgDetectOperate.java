/*
 * Builds the detect start and stop commands and turns the device's detect replies into callbacks.
 * Raw sample notifications go through onDataReceived: they are cut into 3-byte samples, marker
 * samples are dropped, and the result is reported per lead. Each lead-I packet is cached and
 * combined with the next lead-II packet to derive leads III, aVR, aVL and aVF. Replies sent
 * through handler either carry the pre-start info (wear state, support, interval and device time)
 * or arrive as numbered result packets. Those are buffered until the last one arrives, then
 * decoded as a tag-length stream into heart-rate, lead-off and disease data. startDetect or
 * startDetectWithConfig must run first, because handler returns early while no listener is set.
 */
package com.evmero.protocol.multi_lead.operate;

import android.util.Log;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.evmero.protocol.BaseOperate;
import com.evmero.protocol.multi_lead.data.DiseaseInfo;
import com.evmero.protocol.multi_lead.data.MultiEcgConfig;
import com.evmero.protocol.multi_lead.data.MultiEcgDetectInfo;
import com.evmero.protocol.multi_lead.data.MultiEcgPreInfo;
import com.evmero.protocol.multi_lead.enums.EDisease;
import com.evmero.protocol.multi_lead.enums.ELeadFlag;
import com.evmero.protocol.multi_lead.listener.IMultiEcgDetectListener;
import com.evmero.protocol.shareprence.VpSpGetUtil;
import com.evmero.protocol.util.ByteUtil;
import com.evmero.protocol.util.VpBleByteUtil;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class MultiEcgDetectOperate extends BaseOperate {
    private final byte typeDetect = 0x08;
    private final byte stateStart = 0x01;
    private final byte stateStop = 0x02;

    private IMultiEcgDetectListener detectListener;

    private boolean detectFlag = false;
    /**
     * Total count announced by the first result packet. The result is decoded only when a packet's
     * index equals it.
     */
    private int packetTotal = 0;
    private int packetIndex = 0;


    /**
     * Result payloads with their 4-byte headers removed, in arrival order. The list is cleared
     * whenever a packet with index 1 arrives.
     */
    List packetBuffer = Collections.synchronizedList(new ArrayList<byte[]>());

    private byte[] concatPackets(List<byte[]> packets) {
        // Joins the payloads in list order. A payload whose write throws is logged and left out,
        // so the stream just gets shorter.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (byte[] packet : packets) {
            try {
                output.write(packet);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return output.toByteArray();
    }

    /**
     * 解析含3字节大端Adc值的字节数组
     *
     * @param data byte[]，每3字节一个值
     * @return int[]：
     * - 正常数据为带符号整数
     * - 8421504 转为 Integer.MAX_VALUE
     */
    public int[] parseAdcData(byte[] data) {
        // Any 1 or 2 bytes left over after the last full group of three are ignored. For example,
        // 16 bytes give 5 samples.
        int count = data.length / 3;
        int[] result = new int[count];

        String[] hexStringArr = ByteUtil.toHexStringArray(data);
        for (int i = 0; i < count; i++) {
            String hexByte1 = hexStringArr[i * 3 + 0];
            String hexByte2 = hexStringArr[i * 3 + 1];
            String hexByte3 = hexStringArr[i * 3 + 2];
            String hexStr = hexByte1 + hexByte2 + hexByte3;
            int value = Integer.parseInt(hexStr, 16);
            // This value is turned into Integer.MAX_VALUE so that onDataReceived can recognise and
            // drop it. Every other value is sign-extended by toSigned21Bit.
            if (value == 8421504) {
                result[i] = Integer.MAX_VALUE;
            } else {
                // 带符号处理
                result[i] = toSigned21Bit(value);
            }
        }
        return result;
    }

    private int[] listToIntArray(List list) {
        int[] arr = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            arr[i] = ((Integer) list.get(i)).intValue();
        }
        return arr;
    }


    /**
     * Lead-I samples from the most recent lead-I packet, kept until the next lead-II packet uses
     * and clears them.
     */
    private List lastLeadIAdc = new ArrayList<>();

    @Override
    public void onDataReceived(byte[] value) {
        super.onDataReceived(value);
        // Shorter packets are ignored, so every accepted packet is long enough for the fixed
        // offsets and the two trailing bytes.
        if (value.length < 20) {
            return;
        }
        try {
            if (ELeadFlag.Companion.fromValue(value[1]) == null) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        ELeadFlag leadFlag = ELeadFlag.Companion.fromValue(value[1]);

        int ecgType = VpSpGetUtil.getVpSpVariInstance(context).getECGType();
        // The last two bytes are never sample data, and are passed through to every callback.
        // twoByteToUnsignedInt gets the last byte first and the second-to-last byte next.
        int ecgMaxEx = VpBleByteUtil.twoByteToUnsignedInt(value[value.length - 1], value[value.length - 2]);

        // 这些类型在第3字节携带电量
        boolean hasPowerByte = (ecgType == 10) ||
                (ecgType == 12) ||
                (ecgType == 15);

        // Other ECG types report a fixed power of 12, because their packets carry no battery byte.
        byte power = 12;
        if (hasPowerByte) {
            power = value[2];
        }

        int dataStartIndex = hasPowerByte ? 3 : 2;
        // Both layouts stop two bytes before the end. In a 20-byte packet with a battery byte,
        // samples come from bytes 3–17 (15 bytes, 5 samples). Without one, they come from bytes
        // 2–17 (16 bytes, 5 samples and one leftover byte).
        int dataValidLength = value.length - (hasPowerByte ? 5 : 4);
        int dataEndIndex = dataStartIndex + dataValidLength;
        byte[] ecgData = Arrays.copyOfRange(value, dataStartIndex, dataEndIndex);
        int[] adcList = parseAdcData(ecgData);


        // Marker samples are removed here, so a lead's array can be shorter than the packet's
        // sample count.
        List resultAdcList = new ArrayList();
        for (int i = 0; i < adcList.length; i++) {
            int item = adcList[i];
            if (item != Integer.MAX_VALUE) {
                resultAdcList.add(item);
            }
        }


        if (leadFlag == ELeadFlag.I) {
            // A new lead-I packet replaces the cached one, so if two lead-I packets arrive before
            // a lead-II packet, only the second is used.
            lastLeadIAdc.clear();
            lastLeadIAdc.addAll(resultAdcList);
            Log.e("Test", "I ecg-->:" + VpBleByteUtil.byte2HexForShow(ecgData));
            Log.e("Test", "I power-->:" + power);
        }

        if (detectListener != null)
            detectListener.onEcgADCChange(leadFlag, listToIntArray(resultAdcList), power, ecgMaxEx);

        if (leadFlag == ELeadFlag.II) {
            if (!lastLeadIAdc.isEmpty()) {
                // Pairs run only to the shorter list, so extra samples on either side are not used
                // for the derived leads.
                int minSize = Math.min(lastLeadIAdc.size(), resultAdcList.size());
                List leadIIIList = new ArrayList<>();
                List leadAVRList = new ArrayList<>();
                List leadAVLList = new ArrayList<>();
                List leadAVFList = new ArrayList<>();

                for (int i = 0; i < minSize; i++) {
                    int aVal = (int) lastLeadIAdc.get(i);
                    int bVal = (int) resultAdcList.get(i);

                    // 套公式
                    int leadIII = bVal - aVal;
                    // Integer division truncates toward zero. For example, a=100 and b=60 give
                    // III=-40, aVR=-80, aVL=100-30=70 and aVF=60-50=10. With a=3 and b=4, aVR is
                    // -7/2 = -3.
                    int leadAVR = (-(aVal + bVal)) / 2;
                    int leadAVL = aVal - bVal / 2;
                    int leadAVF = bVal - aVal / 2;

                    leadIIIList.add(leadIII);
                    leadAVRList.add(leadAVR);
                    leadAVLList.add(leadAVL);
                    leadAVFList.add(leadAVF);
                }

                if (detectListener != null) {
                    detectListener.onEcgADCChange(ELeadFlag.III, listToIntArray(leadIIIList), power, ecgMaxEx);
                    detectListener.onEcgADCChange(ELeadFlag.AVR, listToIntArray(leadAVRList), power, ecgMaxEx);
                    detectListener.onEcgADCChange(ELeadFlag.AVL, listToIntArray(leadAVLList), power, ecgMaxEx);
                    detectListener.onEcgADCChange(ELeadFlag.AVF, listToIntArray(leadAVFList), power, ecgMaxEx);
                }
                if (lastLeadIAdc.size() != resultAdcList.size()) {
                    String logStr = "I导II导过滤后长度不一致-->I:" + lastLeadIAdc.size() + ",II:" + resultAdcList.size();
                    Log.e("Test", logStr);
                }
            } else {
                Log.e("Test", "tempIAdcList.size == 0");
            }
            // The cache is cleared after every lead-II packet, so a lead-II packet with no fresh
            // lead-I packet before it derives nothing.
            lastLeadIAdc.clear();
        }
    }

    /**
     * 开始或者结束监测
     */
    @Override
    public void startDetect(BluetoothClient client, String mac, BleWriteResponse response, boolean isOn, IMultiEcgDetectListener callback, boolean isDetecting) {
        super.startDetect(client, mac, response, isOn, callback, isDetecting);
        this.detectFlag = isDetecting;
        this.detectListener = callback;
        byte[] command = new byte[20];
        // Frame layout: header 0x93, type 0x08, operation 0x01, then the start or stop state byte.
        // The other bytes of the 20-byte frame stay zero.
        command[0] = (byte) 0x93;
        command[1] = typeDetect;
        command[2] = (byte) 0x01;
        command[3] = (!isOn) ? stateStop : stateStart;
        super.send(command, client, mac, response);
    }

    public void startDetectWithConfig(BluetoothClient client, String mac, BleWriteResponse response, boolean isOn, IMultiEcgDetectListener callback, boolean isDetecting, MultiEcgConfig config) {
        int ecgType = VpSpGetUtil.getVpSpVariInstance(context).getECGType();

        super.startDetect(client, mac, response, isOn, callback, isDetecting);
        this.detectFlag = isDetecting;
        this.detectListener = callback;
        byte[] command = new byte[20];
        command[0] = (byte) 0x93;
        command[1] = typeDetect;
        command[2] = (byte) 0x01;
        command[3] = (!isOn) ? stateStop : stateStart;
        // Only ECG type 15 gets the config bytes. For other types, or when config is null, bytes
        // 4–7 stay zero.
        if (ecgType == 15) {
            if (config != null) {
                command[4] = (byte) config.getTestMode().getValue();
                command[5] = (byte) config.getConnectMode().getValue();
                // The duration goes low byte first, and only its low 16 bits are kept. For
                // example, 300 is sent as 0x2C then 0x01.
                command[6] = (byte) (config.getDuration() & 0xFF);
                command[7] = (byte) ((config.getDuration() >> 8) & 0xFF);
            }
        }
        super.send(command, client, mac, response);
    }

    @Override
    public void stopDetect(BluetoothClient client, String mac, BleWriteResponse response) {
        byte[] command = new byte[20];
        command[0] = (byte) 0x93;
        command[1] = typeDetect;
        // Stop uses operation 0x02 with no state byte, and does not replace the stored listener.
        command[2] = (byte) 0x02;
        super.send(command, client, mac, response);
    }

    /**
     * 监测部分数据回调
     */
    @Override
    public void handler(byte[] value) {
        super.handler(value);
        if (detectListener == null) {
            return;
        }
        // Byte 2 picks the reply kind: 0x01 answers the start command, and 0x03 is one packet of a
        // numbered result. Other kinds are ignored.
        if (value[2] == 0x01) {
            switch (value[4]) {
                case 0x02://设备处于非佩戴态
                    detectListener.onEcgDeviceNotInDetect();
                    break;
                case 0x00: //不支持
                    detectListener.onEcgDeviceNotSupport();
                    break;
                default:
                    MultiEcgPreInfo preInfo = parsePreInfo(value);
                    if (detectListener != null) detectListener.onEcgDetectPreStart(preInfo);
                    break;
            }
        } else if (value[2] == 0x03) {
            int currentIndex = value[3] & 0xFF;
            if (currentIndex == 1) {
                packetBuffer.clear();
                // The count is read at byte 6 of the first packet only. That byte is also kept in
                // the stored payload, at offset 2.
                packetTotal = value[6] & 0xFF;//首包有一个总包数
            }
            packetIndex = currentIndex;
            byte[] contentBytes = new byte[value.length - 4];
            System.arraycopy(value, 4, contentBytes, 0, contentBytes.length);// 去掉前四位
            packetBuffer.add(contentBytes);
            // The result is decoded only when the index equals the total. If the last packet is
            // lost, or arrives before the others, no result is reported until a later sequence
            // completes.
            if (packetIndex == packetTotal) {
                MultiEcgDetectInfo detectInfo = parseDetectInfo();
                if (detectListener != null) detectListener.onEcgDetectStateChange(detectInfo);
            }
        }
    }

    private MultiEcgPreInfo parsePreInfo(byte[] value) {
        // A short reply gives an empty default info instead of throwing.
        if (value == null || value.length < 20) {
            return new MultiEcgPreInfo();
        }

        String[] strs = VpBleByteUtil.byte2HexToStrArr(value);
        // Two bytes are read high-index first, so they are taken as little-endian. For example,
        // byte 5 = 0x2C and byte 6 = 0x01 give "012C", which is 300.
        String intervalHexInfo = strs[6] + strs[5];
        int emptyTimeInterval = Integer.parseInt(intervalHexInfo, 16);

        String yearStr = strs[8] + strs[7];
        int year = Integer.parseInt(yearStr, 16);// year

        byte month = value[9];
        byte day = value[10];

        byte hour = value[11];

        byte minute = value[12];
        byte second = value[13];

        Calendar calendar = Calendar.getInstance();
        // The month byte is 1-based, so 1 is subtracted for Calendar. The time is built in the
        // phone's default time zone.
        calendar.set(year, month - 1, day, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, 0);
        long timestamp = calendar.getTimeInMillis();

        return new MultiEcgPreInfo(emptyTimeInterval, timestamp);
    }

    private MultiEcgDetectInfo parseDetectInfo() {
        byte[] streamBytes = concatPackets(packetBuffer);

        ByteBuffer buffer = ByteBuffer.wrap(streamBytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        MultiEcgDetectInfo detectInfo = new MultiEcgDetectInfo();
        // Each record is a tag byte followed by a length byte, except tag 0xA4, which has a 4-byte
        // length. For tags 0xA0–0xA2 the length byte is skipped and fixed sizes are read. An
        // unknown tag uses only its own byte, so the next byte is read as a tag. A stream cut
        // short makes ByteBuffer.get throw BufferUnderflowException, which is caught only inside
        // the 0xA4 case.
        while (buffer.position() < streamBytes.length) {
            byte tag = buffer.get();

            switch (tag) {
                case (byte) 0xA0:
                    buffer.get(); // 长度
                    // The detect state is read only to move past it and is not stored.
                    int detectState = buffer.get() & 0xFF; // 检测状态
                    break;

                case (byte) 0xA1: // 心率、QT、HRV均值
                    buffer.get(); // 长度
                    int avgHeart = buffer.get() & 0xFF; // 心率
                    int avgQt = VpBleByteUtil.twoByteToUnsignedInt2(buffer.get(), buffer.get()); // QT
                    int avgHrv = buffer.get() & 0xFF; // HRV
                    detectInfo.setAvgHeart(avgHeart);
                    detectInfo.setAvgQt(avgQt);
                    detectInfo.setAvgHrv(avgHrv);
                    break;

                case (byte) 0xA2: // 导联是否脱落
                    buffer.get(); // 长度
                    int leadStatus = buffer.get() & 0xFF; //0x00：连接正常 0x01：导联脱落
                    detectInfo.setLeadOff(leadStatus == 0x01);
                    break;

                case (byte) 0xA4: // 疾病信息
                    try {
                        // A bad 0xA4 section is logged and its disease list is left unset.
                        // readSection has already checked the length, so a bad length throws
                        // before the position moves.
                        byte[] diseasesDataStream = readSection(buffer, "0xA4", streamBytes);
                        List diseaseInfoList = parseDiseaseList(diseasesDataStream);
                        detectInfo.setDiseaseInfoList(diseaseInfoList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
        return detectInfo;
    }

    private List parseDiseaseList(byte[] streamBytes) {
        ByteBuffer buffer = ByteBuffer.wrap(streamBytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        List diseaseInfoList = new ArrayList<>();
        DiseaseInfo diseaseInfo = null;
        // Records are built in order. Tag 0xC0 starts a new record, 0xC1 and 0xC2 fill it in, and
        // 0xE0 adds the offset and appends the record. A record with no 0xE0 is never added, and
        // 0xC1, 0xC2 or 0xE0 before any 0xC0 are ignored.
        while (buffer.position() < streamBytes.length) {
            byte tag = buffer.get();
            switch (tag) {
                case (byte) 0xC0: // 疾病类型
                    buffer.get(); // 长度
                    int disease = buffer.get() & 0xFF; // 类型值
                    // A second 0xC0 before 0xE0 throws away the record being built.
                    diseaseInfo = new DiseaseInfo();
                    EDisease diseaseType = EDisease.Companion.fromValue(disease);
                    diseaseInfo.setDiseaseType(diseaseType);
                    break;

                case (byte) 0xC1: // 次数
                    buffer.get(); // 长度
                    int times = VpBleByteUtil.twoByteToUnsignedInt2(buffer.get(), buffer.get());
                    if (diseaseInfo != null) {
                        diseaseInfo.setDiseaseTimes(times);
                    }
                    break;
                case (byte) 0xC2: // 级别
                    buffer.get(); // 长度
                    int level = buffer.get() & 0xFF;
                    if (diseaseInfo != null) {
                        diseaseInfo.setDiseaseLevel(level);
                    }
                    break;
                case (byte) 0xE0: // 偏移，结束一条疾病信息
                    buffer.get(); // 长度
                    byte[] offsetBytes = new byte[4];
                    offsetBytes[0] = buffer.get();
                    offsetBytes[1] = buffer.get();
                    offsetBytes[2] = buffer.get();
                    offsetBytes[3] = buffer.get();
                    int diseaseOffset = VpBleByteUtil.littleEndianByteArray2Int(offsetBytes);
                    if (diseaseInfo != null) {
                        diseaseInfo.setDiseaseOffset(diseaseOffset);
                        diseaseInfoList.add(diseaseInfo);
                    }
                    break;
            }
        }
        return diseaseInfoList;
    }

    private byte[] readSection(ByteBuffer buffer, String tag, byte[] source) {
        byte[] lengthBytes = new byte[4];
        lengthBytes[0] = buffer.get();
        lengthBytes[1] = buffer.get();
        lengthBytes[2] = buffer.get();
        lengthBytes[3] = buffer.get();
        int length = VpBleByteUtil.littleEndianByteArray2Int(lengthBytes);
        // The length must fit in what is left of the buffer. Otherwise this throws, so no copy
        // reads past the source.
        if (length < 0 || length > buffer.remaining()) {
            throw new IndexOutOfBoundsException(tag + " length " + length + " exceeds remaining " + buffer.remaining());
        }

        int startPos = buffer.position();
        buffer.position(startPos + length);
        // Copying from source at the buffer's position only works because the buffer wraps that
        // same array starting at offset 0.
        return copyRange(source, startPos, length);
    }

    private byte[] copyRange(byte[] original, int startPos, int length) {
        byte[] result = new byte[length];
        System.arraycopy(original, startPos, result, 0, length);
        return result;
    }

    public int toSigned21Bit(int val) {
        // 判断第21位是否为1（符号位）
        if (((val >> 20) & 1) == 1) {
            // 补码反码：val | ~((1 << 21) - 1)
            return val | 0xFFE00000;
        } else {
            // 清除高位只保留21位
            return val & 0x001FFFFF;
        }
    }


}
