/*
 * Stand-in for the BLE library's BluetoothClient (the library is served by no registry). A device
 * stand-in is attached under its MAC; write hands it each frame, and each frame it answers is
 * delivered on the main thread to the notify callback registered for that MAC, as a BLE
 * notification would be. Writing to a MAC with no device fails with code -1.
 */
package com.inuker.bluetooth.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class BluetoothClient {
    public static final int REQUEST_SUCCESS = 0;
    public static final int REQUEST_FAILED = -1;

    private static final Map<String, Function<byte[], List<byte[]>>> DEVICES = new ConcurrentHashMap<>();
    private final Map<String, BleNotifyResponse> notifications = new ConcurrentHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public BluetoothClient(Context context) { }

    /** Puts a device in range under the given MAC; null takes it away. */
    public static void attach(String mac, Function<byte[], List<byte[]>> device) {
        if (device == null) DEVICES.remove(mac.toUpperCase()); else DEVICES.put(mac.toUpperCase(), device);
    }

    public void connect(String mac, BleWriteResponse response) {
        main.post(() -> response.onResponse(DEVICES.containsKey(mac.toUpperCase()) ? REQUEST_SUCCESS : REQUEST_FAILED));
    }

    public void disconnect(String mac) { notifications.remove(mac.toUpperCase()); }

    public void notify(String mac, UUID service, UUID character, BleNotifyResponse response) {
        notifications.put(mac.toUpperCase(), response);
    }

    public void write(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        Function<byte[], List<byte[]>> device = DEVICES.get(mac.toUpperCase());
        if (device == null) {
            main.post(() -> response.onResponse(REQUEST_FAILED));
            return;
        }
        List<byte[]> replies = device.apply(value.clone());
        main.post(() -> {
            response.onResponse(REQUEST_SUCCESS);
            BleNotifyResponse notify = notifications.get(mac.toUpperCase());
            if (notify != null) for (byte[] reply : replies) notify.onNotify(service, character, reply);
        });
    }
}
