/*
 * Hex text of frames for logs and for parsers that read bytes as hex digits.
 */
package com.evmero.protocol.util;

public class ByteUtil {
    /** Two upper-case hex digits per byte, each byte followed by a space. */
    public static String toHexString(byte[] data) {
        if (data == null) return "";
        StringBuilder text = new StringBuilder();
        for (byte b : data) text.append(String.format("%02X ", b & 0xFF));
        return text.toString().trim();
    }

    public static String byte2HexToStr(byte[] data) { return toHexString(data); }

    /** One two-digit hex string per byte, so that joined strings read as one big-endian number. */
    public static String[] toHexStringArray(byte[] data) {
        String[] result = new String[data.length];
        for (int i = 0; i < data.length; i++) result[i] = String.format("%02X", data[i] & 0xFF);
        return result;
    }
}
