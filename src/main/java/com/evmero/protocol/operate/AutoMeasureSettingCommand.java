/*
 * Reads and writes a device's automatic measurement settings over BLE using a tag-length-value
 * layout. sendSettings encodes one AutoMeasureData into an A0 header and an A1 block holding D0–D9
 * fields, then writes it as B3 01 frames sized by the stored MTU, while sendQuery writes a B3 02
 * request. Every reply enters through handleResponse and processPacket, which either reports a
 * write outcome to the saved listener or collects numbered reply chunks in packetChunks. When the
 * last chunk arrives, decodeChunks joins them and turns each A1 block into an AutoMeasureData
 * through parseSettings. Chunk state lives in instance fields and is reset only when a chunk
 * numbered 1 arrives.
 */
package com.evmero.protocol.operate;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.evmero.protocol.BaseOperate;
import com.evmero.protocol.listener.base.IListener;
import com.evmero.protocol.listener.data.IAutoMeasureSettingDataListener;
import com.evmero.protocol.model.datas.AutoMeasureData;
import com.evmero.protocol.model.enums.EAutoMeasureType;
import com.evmero.protocol.model.enums.ESensitivity;
import com.evmero.protocol.shareprence.VpSpGetUtil;
import com.evmero.protocol.util.VpBleByteUtil;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AutoMeasureSettingCommand extends BaseOperate {

    /**
     * Frame count announced by chunk 1 in data[6], read unsigned, and compared with each chunk's
     * index to detect the last one.
     */
    private int totalPackets = 0;
    /**
     * Index of the latest chunk, taken from data[3] as a signed byte.
     */
    private int packetIndex = 0;

    /**
     * Replaced only when handleResponse gets a non-null listener, so a later null keeps the
     * earlier one; every callback checks it for null.
     */
    IAutoMeasureSettingDataListener settingListener;

    /**
     * Reply payloads with their 4-byte frame header removed, kept in arrival order; cleared when
     * chunk 1 arrives, not after decoding.
     */
    List packetChunks = Collections.synchronizedList(new ArrayList<byte[]>());

    /**
     * Joins the chunks in list order; a chunk that fails to write is logged and skipped instead of
     * stopping the join.
     */
    private static byte[] concatChunks(List chunks) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        for (Iterator iterator = chunks.iterator(); iterator.hasNext(); ) {
            byte[] chunk = (byte[]) iterator.next();
            try {
                outputStream.write(chunk);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return outputStream.toByteArray();
    }

    /**
     * Copies length bytes starting at offset; the length argument comes before the offset.
     */
    private static byte[] copyRange(byte[] original, int length, int offset) {
        byte[] copy = new byte[length];
        System.arraycopy(original, offset, copy, 0, length);
        return copy;
    }

    /**
     * Returns the length bytes at the buffer's current position, copied from source, which must be
     * the array the buffer wraps, and moves the position past them; tag is not used.
     */
    private static byte[] readSlice(final ByteBuffer byteBuffer, String tag, byte[] source, final int length) {
        final int position = byteBuffer.position();
        byteBuffer.position(position + length);
        return copyRange(source, length, position);
    }


    /**
     * Builds frame number of count, each frame carrying up to mtu - 3 payload bytes from offset
     * (number - 1) * (mtu - 3) after a B3 01 number header. The last frame carries only the
     * remainder: with 42 bytes and mtu = 20, frames 1 and 2 hold 17 bytes and frame 3 holds
     * 42 - 34 = 8, making an 11-byte frame.
     */
    private byte[] buildChunkFrame(int number, int count, byte[] payload, int mtu) {
        int size = mtu - 3;
        if (number == count) {
            size = payload.length - ((number - 1) * (mtu - 3));
        }
        byte[] frame = new byte[size + 3];
        int i = 0;
        frame[0] = (byte) 0xB3;
        frame[1] = 1;
        frame[2] = (byte) number;
        while (i < size) {
            int source = ((number - 1) * (mtu - 3)) + i;
            if (source >= payload.length) {
                break;
            }
            frame[i + 3] = payload[source];
            i++;
        }
        // In the first frame, index 5 (payload byte 2) is overwritten with the total frame count.
        if (number == 1) {
            frame[5] = (byte) count;
        }
        return frame;
    }


    /**
     * Hands the reply to the base class, keeps a non-null listener, then dispatches on the reply
     * layout in processPacket.
     */
    @Override
    public void handleResponse(byte[] value, IListener responseListener) {
        super.handleResponse(value, responseListener);
        if (responseListener != null) {
            settingListener = (IAutoMeasureSettingDataListener) responseListener;
        }
        processPacket(value);
    }

    /**
     * Lays out a 7-byte A0 header with a 4-byte length, then an A1 block of D0–D7 fields, each
     * written as tag, length, value, with optional D8 and D9 fields at the end.
     */
    private byte[] encodeSettings(AutoMeasureData autoMeasureData) {

        // The value is read before any check, so getSensitivity must not return null here.
        int sensitivity = autoMeasureData.getSensitivity().getValue();
        // D8 is written only for a supported level from 1 to 3; any other level leaves it out.
        boolean hasSensitivity = autoMeasureData.getSensitivity() != ESensitivity.UNSUPPORT
                && sensitivity >= 1 && sensitivity <= 3;

        int lowOxygenAlert = autoMeasureData.getLowOxygenAlertSwitch();
        // D9 is written only when the alert switch is 0 or 1.
        boolean hasLowOxygen = lowOxygenAlert == 0 || lowOxygenAlert == 1;

        // Gives 42 bytes with no optional field, 45 with one and 48 with both.
        int cmdLength = (hasSensitivity ? sensitivityLength : baseLength) + (hasLowOxygen ? 3 : 0);

        byte[] buffer = new byte[cmdLength];

        buffer[0] = (byte) 0xA0;
        buffer[1] = 0x05;
        buffer[2] = 0x01;

        // Counts the bytes after the 7-byte header: 42 - 7 = 35 in the base case, up to 41 with
        // both optional fields.
        int length = 35 + (hasSensitivity ? 0x03 : 0) + (hasLowOxygen ? 0x03 : 0);

        // The four length bytes are stored in the reverse of the order intToBytes returns them.
        byte[] bytes = VpBleByteUtil.intToBytes(length);
        buffer[3] = bytes[3];
        buffer[4] = bytes[2];
        buffer[5] = bytes[1];
        buffer[6] = bytes[0];

        buffer[7] = (byte) 0xa1;
        // The A1 length excludes its own tag and length byte: 35 - 2 = 33, which is 0x21.
        buffer[8] = (byte) (0x21 + (hasSensitivity ? 0x03 : 0) + (hasLowOxygen ? 0x03 : 0));
        buffer[9] = (byte) 0xd0;
        buffer[10] = 0x01;

        buffer[11] = (byte) autoMeasureData.getProtocolType();
        buffer[12] = (byte) 0xd1;
        buffer[13] = 0x01;

        buffer[14] = (byte) autoMeasureData.getFunType().getValue();
        buffer[15] = (byte) 0xd2;
        buffer[16] = 0x01;

        buffer[17] = (byte) (autoMeasureData.isSwitchOpen() ? 0x01 : 0x00);
        buffer[18] = (byte) 0xd3;
        buffer[19] = 0x02;

        // Step unit goes out little-endian, low byte first; the measure interval at D6 uses the
        // same order.
        buffer[20] = (byte) (autoMeasureData.getStepUnit() & 0xFF);
        buffer[21] = (byte) ((autoMeasureData.getStepUnit() >> 8) & 0xFF);
        buffer[22] = (byte) 0xd4;
        buffer[23] = 0x02;

        buffer[24] = (byte) (autoMeasureData.isSlotModify() ? 0x01 : 0x00);
        buffer[25] = (byte) (autoMeasureData.isIntervalModify() ? 0x01 : 0x00);

        buffer[26] = (byte) 0xd5;
        buffer[27] = 0x04;

        // Minutes of the day are split into an hour byte and a minute byte, e.g. 90 becomes 1 and
        // 30.
        buffer[28] = (byte) (autoMeasureData.getSupportStartMinute() / 60);
        buffer[29] = (byte) (autoMeasureData.getSupportStartMinute() % 60);

        buffer[30] = (byte) (autoMeasureData.getSupportEndMinute() / 60);
        buffer[31] = (byte) (autoMeasureData.getSupportEndMinute() % 60);

        buffer[32] = (byte) 0xd6;
        buffer[33] = 0x02;
        buffer[34] = (byte) (autoMeasureData.getMeasureInterval() & 0xFF);
        buffer[35] = (byte) ((autoMeasureData.getMeasureInterval() >> 8) & 0xFF);

        buffer[36] = (byte) 0xd7;
        buffer[37] = 0x04;

        buffer[38] = (byte) (autoMeasureData.getCurrentStartMinute() / 60);
        buffer[39] = (byte) (autoMeasureData.getCurrentStartMinute() % 60);
        buffer[40] = (byte) (autoMeasureData.getCurrentEndMinute() / 60);
        buffer[41] = (byte) (autoMeasureData.getCurrentEndMinute() % 60);

        // Optional fields are appended from index 42 in the fixed order D8 then D9, so D9 alone
        // starts at 42.
        int currentIndex = 42;

        if (hasSensitivity) {
            buffer[currentIndex] = (byte) 0xd8;
            buffer[currentIndex + 1] = 0x01;
            buffer[currentIndex + 2] = (byte) (sensitivity & 0xFF);
            currentIndex += 3;
        }

        if (hasLowOxygen) {
            buffer[currentIndex] = (byte) 0xd9;
            buffer[currentIndex + 1] = 0x01;
            buffer[currentIndex + 2] = (byte) (lowOxygenAlert & 0xFF);
        }

        return buffer;
    }

    /**
     * Joins all chunks and walks their tags, producing one AutoMeasureData per A1 block, so
     * several A1 blocks yield several list entries.
     */
    private List decodeChunks() {
        byte[] assembledPayload = concatChunks(this.packetChunks);
        ByteBuffer payloadBuffer = ByteBuffer.wrap(assembledPayload).order(ByteOrder.LITTLE_ENDIAN);
        List resultList = new ArrayList();
        // A byte matching no case is skipped on its own; a block whose length runs past the end
        // makes the read throw.
        while (payloadBuffer.position() < assembledPayload.length) {
            // get() returns a signed byte widened to int, so the case labels are cast to byte;
            // 0xA1 matches as -95.
            int tagValue = payloadBuffer.get();

            switch (tagValue) {
                case (byte) 0xA1: {
                    // The byte after A1 is an unsigned length, and that many bytes are parsed as
                    // one settings record.
                    byte[] nestedData = readSlice(
                            payloadBuffer,
                            "0xA1",
                            assembledPayload,
                            payloadBuffer.get() & 0xFF
                    );
                    AutoMeasureData chunkData = parseSettings(nestedData);
                    resultList.add(chunkData);
                    break;
                }

                case (byte) 0xA0: {
                    // The two bytes after A0 are skipped and the 4-byte total length is read, but
                    // parsing is bounded only by the A1 lengths.
                    payloadBuffer.get();

                    payloadBuffer.get();

                    byte[] lengthBytes = {
                            payloadBuffer.get(),
                            payloadBuffer.get(),
                            payloadBuffer.get(),
                            payloadBuffer.get()
                    };

                    VpBleByteUtil.littleEndianByteArray2Int(lengthBytes);
                    break;
                }
            }
        }
        return resultList;
    }



    /**
     * Encodes the settings and writes them either as one frame or as numbered frames that together
     * fit the payload within the MTU.
     */
    public void sendSettings(BluetoothClient mClient, String mDeviceMac, BleWriteResponse mResponse, AutoMeasureData autoMeasureData) {

        int valueMtu;
        int writeMtu = VpSpGetUtil.getVpSpVariInstance(context).getMtuValue();
        // A stored MTU of -1 falls back to 20 bytes.
        if (writeMtu == -1) {
            valueMtu = 20;
        } else {
            valueMtu = writeMtu;
        }

        // Devices reported by isZKDevice always use 20, whatever MTU is stored.
        if (VpSpGetUtil.getVpSpVariInstance(context).isZKDevice()) {
            valueMtu = 20;
        }

        byte[] buffer = encodeSettings(autoMeasureData);

        // A single frame needs room for the payload plus the 3-byte B3 01 header.
        int total = buffer.length + 3;

        if (valueMtu >= total) {

            // The single frame is always numbered 1, and unlike chunk 1 of a split write, its byte
            // 5 is not replaced by a count.
            byte[] frame = new byte[buffer.length + 3];
            frame[0] = (byte) 0xb3;
            frame[1] = (byte) 0x01;
            frame[2] = (byte) 1;
            System.arraycopy(buffer, 0, frame, 3, buffer.length);
            send(frame, mClient, mDeviceMac, mResponse);
        } else {
            // Frame count is the payload length over the per-frame room, rounded up: 42 bytes at
            // MTU 20 gives ceil(42 / 17) = 3.
            int frameCount = (int) Math.ceil((double) buffer.length / (double) (valueMtu - 3));
            int i = 0;
            // i is incremented before use, so frames are numbered 1 through frameCount and sent in
            // that order.
            while (i < frameCount) {
                i++;

                byte[] chunk = buildChunkFrame(i, frameCount, buffer, valueMtu);
                send(chunk, mClient, mDeviceMac, mResponse);

            }

        }
    }

    /**
     * Treats data[2] as a status byte, data[1] as the reply type and, for chunked replies, data[3]
     * as the chunk index, with the payload starting at byte 4.
     */
    private void processPacket(final byte[] data) {
        super.handler(data);
        byte status = data[2];

        // A zero in data[2] always reports failure, whatever the reply type.
        if (status == (byte) 0) {
            if (settingListener != null) {
                settingListener.onSettingDataChangeFail();
            }
            return;
        }

        // A type-1 reply acknowledges a settings write and counts as success only when data[2] is
        // 1.
        if (data[1] == 1) {
            if (settingListener != null) {
                if (status == (byte) 1) {
                    settingListener.onSettingDataChangeSuccess();
                } else {
                    settingListener.onSettingDataChangeFail();
                }
            }
            return;
        }
        // Chunk 1 starts a new sequence, dropping any earlier chunks and reading the total frame
        // count unsigned from data[6].
        if (data[3] == 1) {
            packetChunks.clear();
            totalPackets = data[6] & 0xff;
        }

        packetIndex = data[3];

        // The 4-byte frame header is dropped and the rest is stored as this chunk's payload.
        byte[] temp = new byte[data.length - 4];

        System.arraycopy(data, 4, temp, 0, temp.length);

        packetChunks.add(temp);

        // When the index reaches the announced total, the decoded list goes to the listener; the
        // chunks stay until the next chunk 1.
        if (packetIndex == totalPackets) {
            List list = decodeChunks();
            if (settingListener != null) {
                settingListener.onSettingDataChange(list);
            }
        }
    }

    /**
     * Each known tag is followed by a length byte that is read but ignored, then a value of the
     * fixed size that tag implies. An unknown byte is skipped alone, and fields that never appear
     * keep the AutoMeasureData defaults.
     */
    private AutoMeasureData parseSettings(byte[] packetData) {
        ByteBuffer buffer = ByteBuffer.wrap(packetData).order(ByteOrder.LITTLE_ENDIAN);

        AutoMeasureData settings = new AutoMeasureData();

        while (buffer.position() < packetData.length) {
            int magicTag = buffer.get();

            switch (magicTag) {

                case (byte) 0xD0: {
                    int len = buffer.get();
                    int protocolType = buffer.get() & 0xFF;
                    settings.setProtocolType(protocolType);
                    break;
                }

                case (byte) 0xD1: {
                    int len = buffer.get();
                    int funValue = buffer.get() & 0xFF;
                    EAutoMeasureType type = EAutoMeasureType.Companion.fromValue(funValue);
                    settings.setFunType(type);
                    break;
                }

                case (byte) 0xD2: {
                    int len = buffer.get();
                    boolean isOpen = (buffer.get() & 0xFF) == (byte) 0x01;
                    settings.setSwitchOpen(isOpen);
                    break;
                }

                case (byte) 0xD3: {
                    int len = buffer.get(); // 0x02
                    // The value arrives low byte first but is passed to the helper high byte
                    // first.
                    byte lowByte = buffer.get();
                    byte highByte = buffer.get();
                    int stepUnit = VpBleByteUtil.twoByteToUnsignedInt(highByte, lowByte);
                    settings.setStepUnit(stepUnit);
                    break;
                }

                case (byte) 0xD4: {
                    int len = buffer.get(); // 0x02
                    boolean isSlotModify = (buffer.get() & 0xFF) == (byte) 0x01;
                    boolean isIntervalModify = (buffer.get() & 0xFF) == (byte) 0x01;
                    settings.setSlotModify(isSlotModify);
                    settings.setIntervalModify(isIntervalModify);
                    break;
                }

                case (byte) 0xD5: {
                    int len = buffer.get(); // 0x04
                    // Hour and minute bytes become minutes of the day, e.g. 08 1E gives 8 * 60 +
                    // 30 = 510.
                    int startHour = buffer.get() & 0xFF;
                    int startMinute = buffer.get() & 0xFF;
                    int startTimeMin = startHour * 60 + startMinute;
                    int endHour = buffer.get() & 0xFF;
                    int endMinute = buffer.get() & 0xFF;
                    int endTimeMin = endHour * 60 + endMinute;
                    settings.setSupportStartMinute(startTimeMin);
                    settings.setSupportEndMinute(endTimeMin);
                    break;
                }

                case (byte) 0xD6: {
                    int len = buffer.get(); // 0x02
                    byte lowB = buffer.get();
                    byte highB = buffer.get();
                    int interval = VpBleByteUtil.twoByteToUnsignedInt(highB, lowB);
                    settings.setMeasureInterval(interval);
                    break;
                }

                case (byte) 0xD7: {
                    int len = buffer.get(); // 0x04
                    int curStartH = buffer.get() & 0xFF;
                    int curStartM = buffer.get() & 0xFF;
                    int curStartMin = curStartH * 60 + curStartM;

                    int curEndH = buffer.get() & 0xFF;
                    int curEndM = buffer.get() & 0xFF;
                    int curEndMin = curEndH * 60 + curEndM;

                    settings.setCurrentStartMinute(curStartMin);
                    settings.setCurrentEndMinute(curEndMin);
                    break;
                }

                case (byte) 0xD8: {
                    int len = buffer.get();
                    int level = buffer.get() & 0xFF;
                    // A level that fromValue cannot map gives null and leaves the default
                    // sensitivity in place.
                    ESensitivity sensitivity = ESensitivity.Companion.fromValue(level);
                    if (sensitivity != null) {
                        settings.setSensitivity(sensitivity);
                    }
                    break;
                }

                case (byte) 0xD9: {
                    int len = buffer.get();
                    int cfg = buffer.get() & 0xFF;
                    settings.setLowOxygenAlertSwitch(cfg);
                    break;
                }
                default:
                    break;
            }
        }

        return settings;
    }

    @Override
    public void sendQuery(BluetoothClient mClient, String mDeviceMac, BleWriteResponse mResponse) {
        super.sendQuery(mClient, mDeviceMac, mResponse);

        // A 20-byte B3 02 request with all other bytes zero; replies come back through
        // handleResponse.
        byte[] request = new byte[20];
        request[0] = (byte) 0xb3;
        request[1] = (byte) 0x02;
        super.send(request, mClient, mDeviceMac, mResponse);
    }

    /**
     * Covers indices 0 to 41, ending with the D7 block; the sensitivity length adds the 3-byte D8
     * field.
     */
    private int baseLength = 42; // Base packet length
    private int sensitivityLength = 45; // Length when sensitivity is included


}
