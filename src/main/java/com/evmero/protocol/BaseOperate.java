/*
 * Base of every operate: send writes a frame to the wristband through the BLE client, and the
 * command and reply methods below are the hooks each operate overrides for its own frames. The
 * hooks do nothing here, so an operate only answers the calls it implements.
 */
package com.evmero.protocol;

import android.content.Context;

import com.evmero.protocol.listener.base.IListener;
import com.evmero.protocol.listener.data.IECGReadIdListener;
import com.evmero.protocol.listener.data.IEmotionDetectListener;
import com.evmero.protocol.listener.data.IFatigueDataListener;
import com.evmero.protocol.listener.data.IHrvDetectListener;
import com.evmero.protocol.listener.data.IMagneticTherapyListener;
import com.evmero.protocol.listener.data.IMetDetectListener;
import com.evmero.protocol.model.datas.HealthRemind;
import com.evmero.protocol.model.datas.MagneticTherapy;
import com.evmero.protocol.model.datas.TimeData;
import com.evmero.protocol.model.enums.EHealthLightStatus;
import com.evmero.protocol.model.enums.HealthRemindType;
import com.evmero.protocol.model.enums.MagneticTherapyType;
import com.evmero.protocol.multi_lead.listener.IMultiEcgDetectListener;
import com.evmero.protocol.multi_lead.listener.IMultiEcgReadDataListener;
import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;

import java.util.UUID;

public class BaseOperate {
    public static final UUID SERVICE = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fec7-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fec8-0000-1000-8000-00805f9b34fb");

    /** The application context, set once by VPOperateManager.init. */
    protected static Context context;

    /** Writes one frame; without a client or mac nothing is sent. */
    public void send(byte[] data, BluetoothClient client, String mac, BleWriteResponse response) {
        if (client == null || mac == null) return;
        client.write(mac, SERVICE, WRITE, data, response != null ? response : code -> { });
    }

    public void handler(byte[] data) { }

    public void handleResponse(byte[] data, IListener listener) { }

    public void handleWithListener(byte[] data, IListener listener) { handleResponse(data, listener); }

    public void onDataReceived(byte[] data) { }

    public void startDetect(BluetoothClient client, String mac, BleWriteResponse response, IEmotionDetectListener listener) { }

    public void startDetect(BluetoothClient client, String mac, BleWriteResponse response, IHrvDetectListener listener) { }

    public void startDetect(BluetoothClient client, String mac, BleWriteResponse response, boolean isOn,
                            IMultiEcgDetectListener listener, boolean isDetecting) { }

    public void stopDetect(BluetoothClient client, String mac, BleWriteResponse response) { }

    public void stopDetect(BluetoothClient client, String mac, BleWriteResponse response, IHrvDetectListener listener) { }

    public void startMetDetect(BluetoothClient client, String mac, BleWriteResponse response, IMetDetectListener listener) { }

    public void stopMetDetect(BluetoothClient client, String mac, BleWriteResponse response) { }

    public void startFatigueDetect(BluetoothClient client, String mac, BleWriteResponse response, IFatigueDataListener listener) { }

    public void stopFatigueDetect(BluetoothClient client, String mac, BleWriteResponse response) { }

    public void sendFindDeviceCommand(BluetoothClient client, String mac, BleWriteResponse response, int action) { }

    public void sendFindPhoneCommand(BluetoothClient client, String mac, BleWriteResponse response) { }

    public void readStatus(BluetoothClient client, String mac, BleWriteResponse response) { }

    public void setStatus(BluetoothClient client, String mac, BleWriteResponse response, EHealthLightStatus status) { }

    public void readRemind(HealthRemindType type, BluetoothClient client, String mac, BleWriteResponse response) { }

    public void setRemind(HealthRemind remind, BluetoothClient client, String mac, BleWriteResponse response) { }

    public void openMagneticTherapy(BluetoothClient client, String mac, BleWriteResponse response,
                                    MagneticTherapy therapy, int minutes, IMagneticTherapyListener listener) { }

    public void closeMagneticTherapy(BluetoothClient client, String mac, BleWriteResponse response,
                                     MagneticTherapyType type, IMagneticTherapyListener listener) { }

    public void sendQuery(BluetoothClient client, String mac, BleWriteResponse response) { }

    public void startReadId(BluetoothClient client, String mac, BleWriteResponse response, TimeData time,
                            IECGReadIdListener listener) { }

    public void startReadData(BluetoothClient client, String mac, BleWriteResponse response, int[] ids,
                              IMultiEcgReadDataListener listener) { }
}
