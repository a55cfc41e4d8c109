/*
 * Stand-in for the wristband (a device, which is not rebuilt here). It answers each frame the app
 * writes as the protocol package expects a device to: measurements reply with the readings its
 * user sets in the public fields, settings are kept and echoed back, and stored ECG records are
 * read back by id. Attach it with BluetoothClient.attach(mac, wristband).
 */
package wristband;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class WristbandStandIn implements Function<byte[], List<byte[]>> {
    public boolean worn = true;
    public int hrv = 62, met = 4, metTenths = 35, emotionScore = 80, emotionState = 2, fatigue = 30;
    public int motorLevel = 2;
    public String pin = "0000";
    public int battery = 80, steps = 5400, distanceMetres = 3900, kcal = 210, sleepMinutes = 450, heart = 72, spo2 = 97;
    public int systolic = 122, diastolic = 79, temperatureTenths = 366, glucoseTenths = 56;
    /** Stored ECG records by id. */
    public final Map<Integer, byte[]> ecgRecords = new LinkedHashMap<>();
    public int ecgHeart = 72, ecgQt = 400, ecgHrv = 45;

    private final Map<Integer, byte[]> settings = new HashMap<>();
    private final ByteArrayOutputStream autoMeasure = new ByteArrayOutputStream();
    private byte[] autoMeasureStored;
    private int autoMeasureChunks;
    private byte[] snCode;

    @Override
    public List<byte[]> apply(byte[] f) {
        List<byte[]> out = new ArrayList<>();
        int head = f[0] & 0xFF, op = f[1] & 0xFF;
        if (head == 0x89) measurement(f, op, out);
        else if (head == 0xB5) findDevice(op, out);
        else if (head == 0xE9) settingE9(f, op, out);
        else if (head == 0xE7) remind(f, op, out);
        else if (head == 0x8F && op == 0x06) out.add(bytes(0x8F, 0x06, f[2], 0x00, 0x00, f[3], f[2] == 1 ? f[5] : 0));
        else if (head == 0x84 && op == 0x03) {
            snCode = f[2] == 0 ? null : Arrays.copyOfRange(f, 2, 12);
            out.add(bytes(0x84, 0x03, 0x01));
        } else if (head == 0x02 && op == 0x04) {
            int length = snCode == null ? 0 : snCode.length;
            byte[] page = Arrays.copyOf(bytes(0x02, 0x04, 1, 1, 3, length, 0), 7 + length);
            if (snCode != null) System.arraycopy(snCode, 0, page, 7, length);
            out.add(page);
        } else if (head == 0xCE && op == 0x03) {
            if (f[2] == 0x01) motorLevel = f[f.length - 1];
            out.add(bytes(0xCE, 0x03, f[2], 0x01, 0x00, 0xA1, 0x01, motorLevel));
        } else if (head == 0xB3) autoMeasure(f, op, out);
        else if (head == 0x96) readIds(out);
        else if (head == 0x97 && op == 0x05) readRecord(f, out);
        else if (head == 0x93 && op == 0x08) detectEcg(f, out);
        else if (head == 0xA1) {
            boolean right = pin.equals("" + f[2] + f[3] + f[4] + f[5]);
            out.add(bytes(0xA1, right ? 1 : 0, 1));
            out.add(bytes(0xA7, 1, 1, 1, 1, 1, 1, 0, 1, 1, 0));
            out.add(bytes(0xA8, 1, 1, 1, 1, 1));
        } else if (head >= 0xC1 && head <= 0xC7) stored(head, out);
        else if (head >= 0xD1 && head <= 0xD5 && op == 1) live(head, out);
        else if (head == 0xD4) out.add(bytes(0xD4, 0));
        else if (head == 0x93 && op == 0x0B) out.add(bytes(0x93, 0x0B, f[2], 0x01, worn ? 0x01 : 0x00, 0x01, 0x01, 0x01, 0x2C, 0x01));
        return out;
    }

    private void measurement(byte[] f, int op, List<byte[]> out) {
        if (f[2] == 0x02) {
            out.add(bytes(0x89, op, 0x02));
            return;
        }
        int a = op == 0x07 ? hrv : op == 0x08 ? met : op == 0x09 ? emotionScore : 100;
        int b = op == 0x08 ? metTenths : op == 0x09 ? emotionState : fatigue;
        out.add(bytes(0x89, op, 0x01, worn ? 0 : 4, a, b));
    }

    private void findDevice(int op, List<byte[]> out) {
        if (op == 10) {
            out.add(bytes(0xB5, 10, 1, 0));
            out.add(bytes(0xB5, 10, 2, 0));
        } else if (op == 2) out.add(bytes(0xB5, 2, 1));
    }

    /** Health light (04 set, 05 read), ECG SpO2 switch (07/08), single-lead duration (09/0A) and multi-lead settings (0B–0F, mode 1 set, 2 read). */
    private void settingE9(byte[] f, int op, List<byte[]> out) {
        if (op == 0x04 || op == 0x07 || op == 0x09) settings.put(op, Arrays.copyOfRange(f, 2, f.length));
        if (op >= 0x04 && op <= 0x0A) {
            int stored = op == 0x05 || op == 0x08 || op == 0x0A ? op - 1 : op;
            byte[] value = settings.getOrDefault(stored, new byte[3]);
            out.add(bytes(0xE9, op, 0x01, value[0], value.length > 1 ? value[1] : 0));
        } else if (op >= 0x0B && op <= 0x0F) {
            if (f[2] == 0x01) settings.put(op, Arrays.copyOfRange(f, 3, f.length));
            byte[] reply = new byte[20];
            reply[0] = (byte) 0xE9; reply[1] = (byte) op; reply[2] = f[2]; reply[3] = 0x01;
            byte[] value = settings.getOrDefault(op, new byte[16]);
            System.arraycopy(value, 0, reply, 4, Math.min(16, value.length));
            out.add(reply);
        }
    }

    private void remind(byte[] f, int op, List<byte[]> out) {
        if (op == 0x01) {
            settings.put(0x100 + f[2], Arrays.copyOfRange(f, 2, 9));
            out.add(withTail(bytes(0xE7, 0x01, 0x01), settings.get(0x100 + f[2])));
        } else if (op == 0x02) {
            byte[] stored = settings.get(0x100 + f[2]);
            out.add(stored == null ? bytes(0xE7, 0x02, 0x00) : withTail(withTail(bytes(0xE7, 0x02, 0x01), stored), bytes(1, 1)));
        }
    }

    /** Settings arrive as B3 01 index chunks (chunk 1 gives the count at byte 5); a query answers with the stored payload in B3 02 01 index chunks. */
    private void autoMeasure(byte[] f, int op, List<byte[]> out) {
        if (op == 0x01) {
            if (f[2] == 1) {
                autoMeasure.reset();
                autoMeasureChunks = f[5] & 0xFF;
            }
            autoMeasure.write(f, 3, f.length - 3);
            if ((f[2] & 0xFF) == autoMeasureChunks) {
                autoMeasureStored = autoMeasure.toByteArray();
                out.add(bytes(0xB3, 0x01, 0x01));
            }
        } else if (op == 0x02) {
            if (autoMeasureStored == null) {
                out.add(bytes(0xB3, 0x02, 0x00, 0x01));
                return;
            }
            int total = (autoMeasureStored.length + 15) / 16;
            for (int i = 0; i < total; i++) {
                byte[] chunk = Arrays.copyOfRange(autoMeasureStored, i * 16, Math.min(autoMeasureStored.length, i * 16 + 16));
                if (i == 0) chunk[2] = (byte) total;
                out.add(withTail(bytes(0xB3, 0x02, 0x01, i + 1), chunk));
            }
        }
    }

    private void readIds(List<byte[]> out) {
        out.add(bytes(0x96, 0x05, 0x01, ecgRecords.size()));
        ByteArrayOutputStream ids = new ByteArrayOutputStream();
        for (int id : ecgRecords.keySet()) { ids.write(id & 0xFF); ids.write(id >> 8); }
        out.add(withTail(bytes(0x96, 0x05, 0x02), ids.toByteArray()));
        out.add(bytes(0x96, 0x05, 0x03));
    }

    private void readRecord(byte[] f, List<byte[]> out) {
        byte[] record = ecgRecords.getOrDefault((f[3] & 0xFF) | (f[4] & 0xFF) << 8, new byte[0]);
        for (int i = 0; i < record.length; i += 16) {
            byte[] part = Arrays.copyOfRange(record, i, Math.min(record.length, i + 16));
            out.add(withTail(bytes(0x97, 0x05, 0x02, part.length), part));
        }
        out.add(bytes(0x97, 0x05, 0x03));
    }

    /** Start: the pre-start reply, then a one-packet result (A0 state, A1 averages, A2 lead-off). */
    private void detectEcg(byte[] f, List<byte[]> out) {
        if (f[2] != 0x01 || f[3] != 0x01) return;
        byte[] pre = new byte[20];
        byte[] head = bytes(0x93, 0x08, 0x01, 0x01, worn ? 0x01 : 0x02, 0x05, 0x00, 0xEA, 0x07, 12, 25, 9, 30, 0);
        System.arraycopy(head, 0, pre, 0, head.length);
        out.add(pre);
        if (worn) out.add(bytes(0x93, 0x08, 0x03, 0x01, 0xA0, 0x01, 0x01, 0xA1, 0x04, ecgHeart,
                ecgQt & 0xFF, ecgQt >> 8, ecgHrv, 0xA2, 0x01, 0x00));
    }

    /** Battery, today's totals, and last night's stored records, each list ending with its end frame. */
    private void stored(int head, List<byte[]> out) {
        java.time.LocalDate day = java.time.LocalDate.now().minusDays(1);
        byte[] at = bytes(day.getYear() & 0xFF, day.getYear() >> 8, day.getMonthValue(), day.getDayOfMonth(), 23, 0);
        byte[] morning = at.clone();
        morning[2] = (byte) java.time.LocalDate.now().getMonthValue();
        morning[3] = (byte) java.time.LocalDate.now().getDayOfMonth();
        morning[4] = 7;
        if (head == 0xC1) out.add(bytes(0xC1, battery));
        else if (head == 0xC2) out.add(bytes(0xC2, steps, steps >> 8, steps >> 16, steps >> 24,
                distanceMetres, distanceMetres >> 8, distanceMetres >> 16, distanceMetres >> 24, kcal, kcal >> 8));
        else if (head == 0xC3 || head == 0xC7) out.add(withTail(bytes(head, 1), withTail(morning, bytes(sleepMinutes, sleepMinutes >> 8))));
        else if (head == 0xC4) out.add(withTail(bytes(0xC4, 1), withTail(at, bytes(hrv))));
        else if (head == 0xC5) out.add(withTail(bytes(0xC5, 1), withTail(at, bytes(spo2, heart))));
        else if (head == 0xC6) out.add(withTail(bytes(0xC6, 1), withTail(at, bytes(30))));
        if (head == 0xC7) {
            out.add(bytes(0xC7, 5));
            out.add(withTail(bytes(0xC7, 2), withTail(at, bytes(heart, temperatureTenths, temperatureTenths >> 8))));
            out.add(withTail(bytes(0xC7, 3), withTail(at, bytes(heart))));
            out.add(bytes(0xC7, 4));
        } else if (head >= 0xC3) out.add(bytes(head, 2));
    }

    /** Live measurements; off the wrist the heart, SpO2 and glucose sensors report a wear error. */
    private void live(int head, List<byte[]> out) {
        if (head == 0xD1) out.add(bytes(0xD1, worn ? 0 : 1, worn ? heart : 0));
        else if (head == 0xD2) out.add(bytes(0xD2, worn ? spo2 : 0, worn ? heart : 0, worn ? 0 : 1, 0));
        else if (head == 0xD3 && worn) out.add(bytes(0xD3, systolic, diastolic));
        else if (head == 0xD4) out.add(worn ? bytes(0xD4, 1, 0, 100, glucoseTenths, 1) : bytes(0xD4, 1, 3));
        else if (head == 0xD5 && worn) out.add(bytes(0xD5, temperatureTenths, temperatureTenths >> 8));
    }

    static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) result[i] = (byte) values[i];
        return result;
    }

    static byte[] withTail(byte[] head, byte[] tail) {
        byte[] result = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, result, head.length, tail.length);
        return result;
    }
}
