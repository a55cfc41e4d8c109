/*
 * Reads stored multi-lead ECG records one id at a time. A request is 97 05 01 followed by the id,
 * low byte first, and the data type. The device answers with data packets 97 05 02 n followed by n
 * payload bytes, and ends each record with 97 05 03. Each finished record goes to the listener,
 * the next id is asked for, and after the last one the listener hears that the read is over.
 */
package com.evmero.protocol.multi_lead.operate;

import com.evmero.protocol.BaseOperate;
import com.evmero.protocol.model.enums.EMultiEcgDataType;
import com.evmero.protocol.multi_lead.listener.IMultiEcgReadDataListener;
import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;

import java.io.ByteArrayOutputStream;

public class MultiEcgReadOperate extends BaseOperate {
    private BluetoothClient client;
    private String mac;
    private BleWriteResponse writeResponse;
    private int[] ids = new int[0];
    private int current;
    private EMultiEcgDataType type;
    private IMultiEcgReadDataListener listener;
    private final ByteArrayOutputStream record = new ByteArrayOutputStream();

    public void readData(BluetoothClient client, String mac, BleWriteResponse writeResponse, int[] ids,
                         EMultiEcgDataType type, IMultiEcgReadDataListener listener) {
        this.client = client;
        this.mac = mac;
        this.writeResponse = writeResponse;
        this.ids = ids == null ? new int[0] : ids;
        this.type = type;
        this.listener = listener;
        current = 0;
        requestCurrent();
    }

    private void requestCurrent() {
        record.reset();
        if (current >= ids.length) {
            if (listener != null) listener.onReadFinish();
            return;
        }
        byte[] frame = new byte[20];
        frame[0] = (byte) 0x97;
        frame[1] = 0x05;
        frame[2] = 0x01;
        frame[3] = (byte) (ids[current] & 0xFF);
        frame[4] = (byte) ((ids[current] >> 8) & 0xFF);
        frame[5] = (byte) type.getValue();
        send(frame, client, mac, writeResponse);
    }

    @Override
    public void handler(byte[] value) {
        super.handler(value);
        if (value.length < 3 || current >= ids.length) return;
        if (value[2] == 0x02 && value.length > 3) {
            record.write(value, 4, Math.min(value[3] & 0xFF, value.length - 4));
        } else if (value[2] == 0x03) {
            if (listener != null) listener.onReadData(ids[current], record.toByteArray());
            current++;
            requestCurrent();
        }
    }
}
