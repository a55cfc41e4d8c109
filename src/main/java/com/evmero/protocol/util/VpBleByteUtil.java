/*
 * Byte order helpers for the wristband protocol.
 */
package com.evmero.protocol.util;

public class VpBleByteUtil {
    /** Big-endian: the highest byte first. */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static int littleEndianByteArray2Int(byte[] bytes) {
        int value = 0;
        for (int i = bytes.length - 1; i >= 0; i--) value = (value << 8) | (bytes[i] & 0xFF);
        return value;
    }

    public static String byte2HexForShow(byte[] data) { return ByteUtil.toHexString(data); }

    public static String[] byte2HexToStrArr(byte[] data) { return ByteUtil.toHexStringArray(data); }

    public static int twoByteToUnsignedInt(byte high, byte low) { return ((high & 0xFF) << 8) | (low & 0xFF); }

    public static int twoByteToUnsignedInt2(byte low, byte high) { return twoByteToUnsignedInt(high, low); }

    public static byte loUint16(short value) { return (byte) (value & 0xFF); }

    public static byte hiUint16(short value) { return (byte) ((value >> 8) & 0xFF); }
}
