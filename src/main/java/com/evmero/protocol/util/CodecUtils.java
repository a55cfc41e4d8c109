/*
 * Reads the two-byte little-endian length fields of device replies.
 */
package com.evmero.protocol.util;

public class CodecUtils {
    public static int bytesToInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8);
    }
}
