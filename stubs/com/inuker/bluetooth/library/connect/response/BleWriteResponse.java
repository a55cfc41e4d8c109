/*
 * Stand-in for the BLE library's write callback (the library is served by no registry):
 * code 0 means the frame reached the device.
 */
package com.inuker.bluetooth.library.connect.response;

public interface BleWriteResponse {
    void onResponse(int code);
}
