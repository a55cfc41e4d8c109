/*
 * Sends the multi-lead ECG read-ID, read-data, start, stop and configured-detect commands, and
 * routes the device's replies by header byte. ID replies arrive as start/data/end/error packets
 * and are gathered here until the end packet, then parsed into an ID array for the read-ID
 * callback. Read-data work is passed to a MultiEcgReadOperate, and detect commands, detect replies
 * and raw ECG sample packets go to a MultiEcgDetectOperate. The client and callbacks kept by the
 * start methods are later used by handler, so a start method must run before its replies arrive.
 */
package com.evmero.protocol.multi_lead.operate;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.evmero.protocol.BaseOperate;
import com.evmero.protocol.listener.data.IECGReadIdListener;
import com.evmero.protocol.model.datas.TimeData;
import com.evmero.protocol.model.enums.EMultiEcgDataType;
import com.evmero.protocol.multi_lead.data.MultiEcgConfig;
import com.evmero.protocol.multi_lead.listener.IMultiEcgDetectListener;
import com.evmero.protocol.multi_lead.listener.IMultiEcgReadDataListener;
import com.evmero.protocol.multi_lead.listener.INewMultiECGDataReportListener;
import com.evmero.protocol.util.IdListParser;
import com.evmero.protocol.util.VpBleByteUtil;

import java.util.ArrayList;
import java.util.List;

public class MultiEcgOperate extends BaseOperate {

    private INewMultiECGDataReportListener dataReportListener;

    public void setDataReportListener(INewMultiECGDataReportListener dataReportListener) {
        this.dataReportListener = dataReportListener;
    }
    MultiEcgReadOperate readOperate = new MultiEcgReadOperate();
    MultiEcgDetectOperate detectOperate = new MultiEcgDetectOperate();

    /**
     * Rebuilt from idBytesList each time a read-ID end packet arrives.
     */
    IdListParser idListParser;
    /**
     * Raw read-ID packets, including the start packet, kept in arrival order between a start
     * packet and its end packet.
     */
    List idBytesList = new ArrayList();

    BluetoothClient bluetoothClient;

    //region--读取Id--
    protected byte[] buildTimeCommand(byte type, TimeData time) {
        // The frame is always 20 bytes. Only indices 0–8 are set, so bytes 9–19 stay zero.
        byte[] command = new byte[20];
        command[0] = (byte) 0x96;
        command[1] = type;
        short year = (short) time.getYear();
        // The year takes two bytes, loUint16 first and then hiUint16. Month through second each
        // keep only the loUint16 byte.
        command[2] = VpBleByteUtil.loUint16(year);
        command[3] = VpBleByteUtil.hiUint16(year);
        command[4] = VpBleByteUtil.loUint16((short) time.getMonth());
        command[5] = VpBleByteUtil.loUint16((short) time.getDay());
        command[6] = VpBleByteUtil.loUint16((short) time.getHour());
        command[7] = VpBleByteUtil.loUint16((short) time.getMinute());
        command[8] = VpBleByteUtil.loUint16((short) time.getSecond());
        return command;
    }

    /**
     * Static, so it holds for every instance at once. When true, startReadId, startDetect,
     * startDetectWithConfig and stopDetect still store their client and callbacks but send
     * nothing. startReadData does not check it.
     */
    public static boolean sendDisabled = false;

    IECGReadIdListener readIdListener;
    @Override
    public void startReadId(BluetoothClient mClient, String mac, BleWriteResponse writeResponse, TimeData time, IECGReadIdListener callback) {
        super.startReadId(mClient, mac, writeResponse, time, callback);
        this.bluetoothClient = mClient;
        // Must be set before any read-ID reply arrives, because handleReadIdPacket calls it
        // without a null check.
        this.readIdListener = callback;
        byte[] command = buildTimeCommand((byte) 0x05, time);
        if (sendDisabled) {
            return;
        }
        super.send(command, this.bluetoothClient, mac, writeResponse);
    }
    //endregion

    //region --读取数据--
    @Override
    public void startReadData(BluetoothClient mClient, String mac, BleWriteResponse writeResponse, int[] ids, IMultiEcgReadDataListener callback) {
        super.startReadData(mClient, mac, writeResponse, ids, callback);
        //拿到需要读取的ID后读取
        this.bluetoothClient = mClient;
        readOperate.readData(mClient, mac, writeResponse, ids, EMultiEcgDataType.ALL, callback);
    }
    //endregion

    @Override
    public void onDataReceived(byte[] value) {
        super.onDataReceived(value);
        // Every raw notification goes to detectOperate, which keeps only 20-byte-or-longer packets
        // whose second byte maps to a lead.
        detectOperate.onDataReceived(value);
    }

    //region----detect检测操作
    @Override
    public void startDetect(BluetoothClient mClient, String mac, BleWriteResponse writeResponse, boolean isOn, IMultiEcgDetectListener callback, boolean isDuringDetect) {
        super.startDetect(mClient, mac, writeResponse, isOn, callback, isDuringDetect);
        this.bluetoothClient = mClient;
        if (sendDisabled) {
            return;
        }
        detectOperate.startDetect(mClient, mac, writeResponse, isOn, callback, isDuringDetect);
    }

    public void startDetectWithConfig(BluetoothClient mClient, String mac, BleWriteResponse writeResponse, boolean isOn, IMultiEcgDetectListener callback, boolean isDuringDetect, MultiEcgConfig config) {
        super.startDetect(mClient, mac, writeResponse, isOn, callback, isDuringDetect);
        this.bluetoothClient = mClient;
        if (sendDisabled) {
            return;
        }
        detectOperate.startDetectWithConfig(mClient, mac, writeResponse, isOn, callback, isDuringDetect, config);
    }

    @Override
    public void handler(byte[] value) {
        super.handler(value);
        // Reads value[0] and value[1] without a length check, so the packet must be at least two
        // bytes long. Packets matching none of the three headers are ignored.
        if (value[0] == (byte) 0x96) {//读取ID
            handleReadIdPacket(value);
            return;
        }
        if (value[0] == (byte) 0x97) {//读取数据
            // A 0x97 packet whose second byte is not 0x05 falls through the 0x93 test and is
            // dropped.
            if (value[1] == 0x05) {
                readOperate.handler(value);
                return;
            }

        }
        if (value[0] == (byte) 0x93 && value[1] == 0x08) {//检测
            detectOperate.handler(value);
            return;
        }
    }

    public void handleReadIdPacket(byte[] value) {
        byte controlParam = value[1];
        byte status = value[2];

        switch (status) {
            case 0x01://开始
                // The start case has no break, so it clears the old list and then falls into the
                // data case, which stores the start packet too.
                idBytesList.clear();
                // 开始包也作为数据包保存
            case 0x02://数据包
                idBytesList.add(value);
                break;
            case 0x03://结束
                // The parser gets every packet from start to end. The end packet itself is not
                // added.
                idListParser = new IdListParser(idBytesList);
                int[] ids = idListParser.parseIds();
                readIdListener.readIdFinish(ids);
                break;
            case 0x04://错误
                // A device error is reported through the same finish callback, with a null array
                // instead of IDs.
                readIdListener.readIdFinish(null);
                break;
            default:
                // Any status other than 1–4 is treated as a new-data report, but only when the
                // control byte is 0xA5 and a report listener is set.
                if (controlParam == (byte) 0xA5)
                    if (dataReportListener != null) dataReportListener.onNewMultiECGDataReport();
                break;
        }
    }


    @Override
    public void stopDetect(BluetoothClient mClient, String mac, BleWriteResponse writeResponse) {
        super.stopDetect(mClient, mac, writeResponse);
        this.bluetoothClient = mClient;
        if (sendDisabled) {
            return;
        }
        detectOperate.stopDetect(mClient, mac, writeResponse);
    }

}
