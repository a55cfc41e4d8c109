/*
 * The app's single entry to the wristband. connectDevice opens the BLE link and turns on
 * notifications; every command below writes one frame whose first byte names it, and the frames
 * the wristband sends back with that byte go to the listener of the latest such command. The PIN
 * check (confirmDevicePwd) answers with the PIN result and the function reports, or times out.
 */
package com.evmero.protocol;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evmero.protocol.listener.base.IBleWriteResponse;
import com.evmero.protocol.listener.base.IConnectResponse;
import com.evmero.protocol.listener.base.INotifyResponse;
import com.evmero.protocol.listener.data.*;
import com.evmero.protocol.model.datas.*;
import com.evmero.protocol.model.enums.*;
import com.evmero.protocol.util.VpBleByteUtil;
import com.inuker.bluetooth.library.BluetoothClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class VPOperateManager {
    private static final VPOperateManager INSTANCE = new VPOperateManager();
    private static final long CONFIRM_TIMEOUT_MS = 10_000L, READ_TIMEOUT_MS = 45_000L;

    private final BaseOperate operate = new BaseOperate();
    private final Handler main = new Handler(Looper.getMainLooper());
    /** The listener for each command byte, replaced by each new command. */
    private final Map<Integer, Consumer<byte[]>> waiting = new ConcurrentHashMap<>();
    private BluetoothClient client;
    private String mac;

    public static VPOperateManager getInstance() { return INSTANCE; }

    public void init(Context context) {
        BaseOperate.context = context;
        if (client == null) client = new BluetoothClient(context);
    }

    public void connectDevice(String mac, String name, IConnectResponse connectResponse, INotifyResponse notifyResponse) {
        this.mac = mac;
        client.connect(mac, code -> {
            connectResponse.connectState(code, BaseOperate.SERVICE, code == 0);
            if (code != 0) return;
            client.notify(mac, BaseOperate.SERVICE, BaseOperate.NOTIFY, (service, character, value) -> {
                Consumer<byte[]> listener = value.length > 0 ? waiting.get(value[0] & 0xFF) : null;
                if (listener != null) listener.accept(value);
            });
            notifyResponse.notifyState(0);
        });
    }

    public void disconnectWatch(IBleWriteResponse response) {
        waiting.clear();
        if (client != null && mac != null) client.disconnect(mac);
        response.onResponse(0);
    }

    private void command(IBleWriteResponse response, Consumer<byte[]> listener, int... bytes) {
        byte[] frame = new byte[20];
        for (int i = 0; i < bytes.length; i++) frame[i] = (byte) bytes[i];
        if (listener != null) waiting.put(bytes[0], listener); else waiting.remove(bytes[0]);
        operate.send(frame, client, mac, response::onResponse);
    }

    public void confirmDevicePwd(IBleWriteResponse response, IPwdDataListener pwdListener,
                                 IDeviceFuctionDataListener functionListener,
                                 IDeviceFunctionPackageListener packageListener,
                                 IConnectionConfirmListener confirmListener, String pwd, boolean is24Hour) {
        Runnable timeout = () -> {
            waiting.remove(0xA1);
            confirmListener.onConnectionConfirmTimeout();
        };
        main.postDelayed(timeout, CONFIRM_TIMEOUT_MS);
        waiting.put(0xA7, v -> functionListener.onFunctionSupportDataChange(new FunctionDeviceSupportData(
                status(v[1]), status(v[2]), status(v[3]), status(v[4]), status(v[5]),
                status(v[6]), status(v[7]), status(v[8]), status(v[9]), status(v[10]))));
        waiting.put(0xA8, v -> {
            DeviceFunctionPackage5 functions = new DeviceFunctionPackage5();
            functions.setEmotion(status(v[1]));
            functions.setHealthLight(status(v[2]));
            functions.setMotor(status(v[3]));
            functions.setWearHand(status(v[4]));
            functions.setScreenType(v[5]);
            packageListener.onDeviceFunctionPackage5Report(functions);
        });
        command(response, v -> {
            main.removeCallbacks(timeout);
            pwdListener.onPwdDataChange(new PwdData(v[1] == 1 ? EPwdStatus.CHECK_SUCCESS : EPwdStatus.CHECK_FAIL, v[2]));
        }, 0xA1, 0x01, digit(pwd, 0), digit(pwd, 1), digit(pwd, 2), digit(pwd, 3), is24Hour ? 1 : 0);
    }

    private static EFunctionStatus status(byte flag) { return flag == 1 ? EFunctionStatus.SUPPORT : EFunctionStatus.UNSUPPORT; }

    private static int digit(String pwd, int index) { return pwd.length() > index ? pwd.charAt(index) - '0' : 0; }

    public void readBattery(IBleWriteResponse response, IBatteryDataListener listener) {
        command(response, v -> listener.onDataChange(new BatteryData(v[1] & 0xFF)), 0xC1);
    }

    public void readSportStep(IBleWriteResponse response, ISportDataListener listener) {
        command(response, v -> listener.onSportDataChange(new SportData(le(v, 1, 4), le(v, 5, 4) / 1000.0, le(v, 9, 2))), 0xC2);
    }

    public void readSleepData(IBleWriteResponse response, ISleepDataListener listener, int watchDay) {
        command(response, v -> {
            if (v[1] == 1) listener.onSleepDataChange(date(v), new SleepData(date(v), time(v), le(v, 8, 2)));
            else listener.onReadSleepComplete();
        }, 0xC3, watchDay);
    }

    public void readHRVOrigin(IBleWriteResponse response, IHRVOriginDataListener listener, int watchDay) {
        command(response, v -> {
            if (v[1] == 1) listener.onHRVOriginListener(new HRVOriginData(date(v), time(v), v[8] & 0xFF));
            else listener.onReadOriginComplete();
        }, 0xC4, watchDay);
    }

    public void readSpo2hOrigin(IBleWriteResponse response, ISpo2hOriginDataListener listener, int watchDay) {
        command(response, v -> {
            if (v[1] == 1) listener.onSpo2hOriginListener(new Spo2hOriginData(date(v), time(v), v[8] & 0xFF, v[9] & 0xFF));
            else listener.onReadOriginComplete();
        }, 0xC5, watchDay);
    }

    public void readSportModelOrigin(IBleWriteResponse response, ISportModelOriginListener listener, int watchDay) {
        command(response, v -> {
            if (v[1] == 1) listener.onSportModelOrigin(new SportModelOriginData(date(v), time(v), v[8] & 0xFF));
            else listener.onReadOriginComplete();
        }, 0xC6, watchDay);
    }

    /** Sleep records (kind 1) end with kind 5; five-minute (2) and half-hour (3) records end with kind 4. */
    public void readAllHealthData(IAllHealthDataListener listener, int watchDay) {
        Runnable timeout = () -> {
            if (waiting.remove(0xC7) != null) listener.onReadTimeout(-1);
        };
        main.postDelayed(timeout, READ_TIMEOUT_MS);
        command(code -> { }, v -> {
            if (v[1] == 1) listener.onSleepDataChange(date(v), new SleepData(date(v), time(v), le(v, 8, 2)));
            else if (v[1] == 5) listener.onReadSleepComplete();
            else if (v[1] == 2) listener.onOringinFiveMinuteDataChange(new OriginData(date(v), time(v), v[8] & 0xFF, le(v, 9, 2) / 10.0));
            else if (v[1] == 3) listener.onOringinHalfHourDataChange(new OriginHalfHourData(date(v), time(v), v[8] & 0xFF));
            else if (v[1] == 4) {
                main.removeCallbacks(timeout);
                waiting.remove(0xC7);
                listener.onProgress(1f);
                listener.onReadOriginComplete();
            }
        }, 0xC7, watchDay);
    }

    public void startDetectHeart(IBleWriteResponse response, IHeartDataListener listener) {
        command(response, v -> listener.onDataChange(new HeartData(v[2] & 0xFF, EHeartStatus.values()[v[1]])), 0xD1, 1);
    }

    public void stopDetectHeart(IBleWriteResponse response) { command(response, null, 0xD1, 0); }

    public void startDetectSPO2H(IBleWriteResponse response, ISpo2hDataListener listener) {
        command(response, v -> listener.onSpO2HADataChange(new Spo2hData(v[1] & 0xFF, v[2] & 0xFF, v[3], v[4])), 0xD2, 1);
    }

    public void stopDetectSPO2H(IBleWriteResponse response, ISpo2hDataListener listener) { command(response, null, 0xD2, 0); }

    public void startDetectBP(IBleWriteResponse response, IBPDetectDataListener listener, EBPDetectModel model) {
        command(response, v -> listener.onDataChange(new BpData(v[1] & 0xFF, v[2] & 0xFF)), 0xD3, 1, model.ordinal());
    }

    public void stopDetectBP(IBleWriteResponse response, EBPDetectModel model) { command(response, null, 0xD3, 0, model.ordinal()); }

    public void startBloodGlucoseDetect(IBleWriteResponse response, IBloodGlucoseChangeListener listener) {
        command(response, v -> {
            if (v[1] == 0) listener.onBloodGlucoseStopDetect();
            else if (v[2] != 0) listener.onDetectError(v[2], EBloodGlucoseStatus.values()[v[2] - 1]);
            else listener.onBloodGlucoseDetect(v[3], (v[4] & 0xFF) / 10f, EBloodGlucoseRiskLevel.values()[v[5]]);
        }, 0xD4, 1);
    }

    public void stopBloodGlucoseDetect(IBleWriteResponse response, IBloodGlucoseChangeListener listener) {
        command(response, v -> listener.onBloodGlucoseStopDetect(), 0xD4, 0);
    }

    public void startDetectTempture(IBleWriteResponse response, ITemptureDetectDataListener listener) {
        command(response, v -> listener.onDataChange(new TemptureDetectData(le(v, 1, 2) / 10f)), 0xD5, 1);
    }

    public void stopDetectTempture(IBleWriteResponse response, ITemptureDetectDataListener listener) { command(response, null, 0xD5, 0); }

    /** An unsigned little-endian number of the given length. */
    private static int le(byte[] v, int offset, int length) {
        return VpBleByteUtil.littleEndianByteArray2Int(java.util.Arrays.copyOfRange(v, offset, offset + length));
    }

    /** Record time: year (two bytes, low first), month, day, hour and minute from byte 2. */
    private static TimeData time(byte[] v) { return new TimeData(le(v, 2, 2), v[4], v[5], v[6], v[7], 0); }

    private static String date(byte[] v) { return String.format(java.util.Locale.ROOT, "%04d-%02d-%02d", le(v, 2, 2), v[4], v[5]); }
}
