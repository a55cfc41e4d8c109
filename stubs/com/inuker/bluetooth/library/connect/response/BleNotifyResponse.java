/*
 * Stand-in for the BLE library's notification callback: one call per frame the device sends.
 */
package com.inuker.bluetooth.library.connect.response;

import java.util.UUID;

public interface BleNotifyResponse {
    void onNotify(UUID service, UUID character, byte[] value);
}
