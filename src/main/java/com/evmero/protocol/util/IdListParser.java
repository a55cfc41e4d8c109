/*
 * Reads ECG record ids from read-id packets (96 05 status ...): the start packet gives the id count
 * at byte 3, and every packet after it carries two-byte little-endian ids from byte 3 on.
 */
package com.evmero.protocol.util;

import java.util.List;

public class IdListParser {
    private final List packets;

    public IdListParser(List packets) { this.packets = packets; }

    public int[] parseIds() {
        if (packets.isEmpty()) return new int[0];
        int[] ids = new int[((byte[]) packets.get(0))[3] & 0xFF];
        int found = 0;
        for (int p = 1; p < packets.size(); p++) {
            byte[] packet = (byte[]) packets.get(p);
            for (int i = 3; i + 1 < packet.length && found < ids.length; i += 2) {
                ids[found++] = CodecUtils.bytesToInt(packet, i);
            }
        }
        return found == ids.length ? ids : java.util.Arrays.copyOf(ids, found);
    }
}
