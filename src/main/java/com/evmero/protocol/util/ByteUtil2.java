/*
 * Hex text of frames for logs.
 */
package com.evmero.protocol.util;

public class ByteUtil2 {
    public static String toHexString(byte[] data) { return ByteUtil.toHexString(data); }
    public static String byte2HexForShow(byte[] data) { return ByteUtil.toHexString(data); }
    public static String bytesToString(byte[] data) { return ByteUtil.toHexString(data); }
}
