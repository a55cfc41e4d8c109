package com.evmero.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evmero.protocol.listener.IHealthRemindListener;
import com.evmero.protocol.listener.data.*;
import com.evmero.protocol.model.datas.*;
import com.evmero.protocol.model.enums.*;
import com.evmero.protocol.multi_lead.data.ECGPatchAutoDetectData;
import com.evmero.protocol.multi_lead.data.ECGPatchMultiLeadSettingData;
import com.evmero.protocol.multi_lead.data.MultiEcgDetectInfo;
import com.evmero.protocol.multi_lead.enums.EEcgPatchSwitch;
import com.evmero.protocol.multi_lead.listener.IECGPatchAutoDetectListener;
import com.evmero.protocol.multi_lead.listener.IMultiEcgDetectListener;
import com.evmero.protocol.multi_lead.listener.IMultiEcgReadDataListener;
import com.evmero.protocol.multi_lead.listener.INewMultiECGDataReportListener;
import com.evmero.protocol.multi_lead.operate.AutoDetectOperate;
import com.evmero.protocol.multi_lead.operate.MultiEcgOperate;
import com.evmero.protocol.multi_lead.operate.MultiLeadSettingOperate;
import com.evmero.protocol.operate.*;
import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wristband.WristbandStandIn;

/** Each operate against the wristband stand-in, through the BLE client stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    private static final String MAC = "00:00:5E:00:53:01";
    private final WristbandStandIn band = new WristbandStandIn();
    private final BluetoothClient client = new BluetoothClient(null);
    private final BleWriteResponse written = code -> assertEquals(0, code);
    /** Every listener call as "name arg1 arg2 …". */
    private final List<String> calls = new ArrayList<>();
    private final List<Object> args = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private <T> T listener(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, params) -> {
            StringBuilder call = new StringBuilder(method.getName());
            if (params != null) for (Object p : params) {
                call.append(' ').append(p instanceof int[] ? Arrays.toString((int[]) p) : p);
                args.add(p);
            }
            calls.add(call.toString());
            return null;
        });
    }

    private void frames(Consumer<byte[]> handler) {
        BluetoothClient.attach(MAC, band);
        client.notify(MAC, BaseOperate.SERVICE, BaseOperate.NOTIFY, (service, character, value) -> handler.accept(value));
    }

    private void deliver() { shadowOf(Looper.getMainLooper()).idle(); }

    @Test public void measurementsReportReadingsFailuresAndStops() {
        HrvDetectOperate hrv = new HrvDetectOperate();
        frames(hrv::handler);
        hrv.startDetect(client, MAC, written, listener(IHrvDetectListener.class));
        deliver();
        band.worn = false;
        hrv.startDetect(client, MAC, written, listener(IHrvDetectListener.class));
        hrv.stopDetect(client, MAC, written, listener(IHrvDetectListener.class));
        deliver();
        assertEquals(List.of("onHrvDetect 62", "onDetectFailed WEAR_OFF", "onDetectStop"), calls);

        calls.clear();
        band.worn = true;
        MetDetectOperate met = new MetDetectOperate();
        frames(met::handler);
        met.startMetDetect(client, MAC, written, listener(IMetDetectListener.class));
        deliver();
        EmotionDetectOperate emotion = new EmotionDetectOperate();
        frames(emotion::handler);
        emotion.startDetect(client, MAC, written, listener(IEmotionDetectListener.class));
        deliver();
        FatigueDataOperate fatigue = new FatigueDataOperate();
        frames(fatigue::handler);
        fatigue.startFatigueDetect(client, MAC, written, listener(IFatigueDataListener.class));
        fatigue.stopFatigueDetect(client, MAC, written);
        deliver();
        assertEquals(List.of("onMetDetect 4 3.5", "onEmotionDetect 80 2"), calls.subList(0, 2));
        FatigueData running = (FatigueData) args.get(args.size() - 2), stopped = (FatigueData) args.get(args.size() - 1);
        assertEquals(EDeviceStatus.FINISH, running.getStatus());
        assertEquals(30, running.getValue());
        assertEquals(EDeviceStatus.FINISH, stopped.getStatus());
        assertEquals(0, stopped.getValue());
    }

    @Test public void findDeviceAndPhone() {
        FindDeviceOperate find = new FindDeviceOperate();
        IFindDevicelistener device = listener(IFindDevicelistener.class);
        frames(value -> find.handleResponse(value, device));
        find.sendFindDeviceCommand(client, MAC, written, 1);
        deliver();
        IFindPhonelistener phone = listener(IFindPhonelistener.class);
        frames(value -> find.handleResponse(value, phone));
        find.sendFindPhoneCommand(client, MAC, written);
        deliver();
        find.handleResponse(new byte[]{(byte) 0xB5, 0, 1}, phone);
        assertEquals(List.of("findingDevice", "findedDevice", "deviceFindingCYPhone", "findPhone"), calls);
    }

    @Test public void healthLightSpo2SwitchAndSingleLeadDurationAreSetAndReadBack() {
        HealthLightOperate light = HealthLightOperate.Companion.getInstance();
        light.setListener(listener(IHealthLightListener.class));
        frames(light::handler);
        light.setStatus(client, MAC, written, EHealthLightStatus.ON);
        light.readStatus(client, MAC, written);
        deliver();
        EcgPatchSpo2SwitchOperate spo2 = new EcgPatchSpo2SwitchOperate();
        spo2.setSpo2SwitchListener(listener(IECGPatchSpo2SwitchListener.class));
        frames(spo2::handler);
        spo2.setSpo2Switch(EEcgPatchSpo2Switch.values()[1], client, MAC, written);
        spo2.readSpo2Switch(client, MAC, written);
        deliver();
        EcgSingleLeadDurationOperate duration = new EcgSingleLeadDurationOperate();
        duration.setDurationListener(listener(IECGSingleLeadTestDurationListener.class));
        frames(duration::handler);
        duration.setDuration(300, client, MAC, written);
        duration.readDuration(client, MAC, written);
        deliver();
        String on = EEcgPatchSpo2Switch.values()[1].toString();
        assertEquals(List.of("onHealthLightStatusSetting true ON", "onHealthLightStatusRead true ON",
                "onECGPatchSpo2SwitchResult true " + on, "onECGPatchSpo2SwitchResult true " + on,
                "onECGSingleLeadTestDurationResult true 300", "onECGSingleLeadTestDurationResult true 300"), calls);
    }

    @Test public void remindersAreSetThenReadWithCompletion() {
        HealthRemindOperate remind = new HealthRemindOperate();
        IHealthRemindListener result = listener(IHealthRemindListener.class);
        frames(value -> remind.handleResponse(value, result));
        remind.readRemind(HealthRemindType.DRINK_WATER, client, MAC, written);
        HealthRemind water = new HealthRemind(HealthRemindType.DRINK_WATER, new TimeData(8, 0), new TimeData(20, 30), 180, true);
        remind.setRemind(water, client, MAC, written);
        remind.readRemind(HealthRemindType.DRINK_WATER, client, MAC, written);
        deliver();
        assertEquals(List.of("onHealthRemindReadFailed", "onHealthRemindSettingSuccess " + water,
                "onHealthRemindRead " + water, "onHealthRemindReadingComplete"), calls);
        remind.handleResponse(new byte[]{(byte) 0xE7, 0x00}, null);
    }

    @Test public void snCodeIsWrittenReadAndCleared() {
        JH76SNCodeOperate sn = new JH76SNCodeOperate();
        sn.setOptListener(listener(IJH76SNCodeOptListener.class));
        sn.setReadListener(listener(IJH76SNCodeReadListener.class));
        frames(sn::handler);
        sn.setSnCode("AB12345678", client, MAC, written);
        sn.readSnCode(client, MAC, written);
        sn.deleteSnCode(client, MAC, written);
        sn.readSnCode(client, MAC, written);
        sn.setSnCode("AB123", client, MAC, written);
        deliver();
        assertEquals(List.of("onJH76SNCodeOptResult SUCCESS", "onJH76SNCodeRead " + new JH76SNCodeData(true, "AB12345678"),
                "onJH76SNCodeOptResult SUCCESS", "onJH76SNCodeRead " + new JH76SNCodeData(false, ""),
                "onJH76SNCodeOptResult SUCCESS"), calls);
    }

    @Test public void magneticTherapyOpensAndCloses() {
        MagneticTherapyOperate therapy = new MagneticTherapyOperate();
        frames(therapy::handler);
        IMagneticTherapyListener result = listener(IMagneticTherapyListener.class);
        therapy.openMagneticTherapy(client, MAC, written,
                new MagneticTherapy(MagneticTherapyType.PULSE_MAGNETIC_THERAPY, true, 3, MagneticTherapyAckState.APP), 30, result);
        therapy.closeMagneticTherapy(client, MAC, written, MagneticTherapyType.PULSE_MAGNETIC_THERAPY, result);
        deliver();
        assertEquals(List.of(
                "onMagneticTherapyOpen " + new MagneticTherapy(MagneticTherapyType.PULSE_MAGNETIC_THERAPY, true, 3, MagneticTherapyAckState.APP),
                "onMagneticTherapyClose " + new MagneticTherapy(MagneticTherapyType.PULSE_MAGNETIC_THERAPY, false, 0, MagneticTherapyAckState.APP)), calls);
    }

    @Test public void motorLevelIsSetAndRead() {
        MotorOperate motor = MotorOperate.Companion.getInstance();
        motor.setListener(listener(IMotorOperateListener.class));
        frames(motor::handler);
        motor.setMotorLevel(EMotorLevel.STRONG, client, MAC, written);
        motor.readMotorLevel(client, MAC, written);
        deliver();
        assertEquals(List.of("onMotorLevelSetting " + new MotorLevelData(EMotorLevel.STRONG, true, false),
                "onMotorLevelRead " + new MotorLevelData(EMotorLevel.STRONG, true, false)), calls);
    }

    @Test public void autoMeasureSettingsAreWrittenInChunksAndQueried() {
        AutoMeasureSettingCommand command = new AutoMeasureSettingCommand();
        IAutoMeasureSettingDataListener result = listener(IAutoMeasureSettingDataListener.class);
        frames(value -> command.handleResponse(value, result));
        command.sendQuery(client, MAC, written);
        AutoMeasureData settings = new AutoMeasureData();
        settings.setSwitchOpen(true);
        settings.setMeasureInterval(30);
        settings.setCurrentStartMinute(510);
        settings.setCurrentEndMinute(1320);
        settings.setSensitivity(ESensitivity.HIGH);
        command.sendSettings(client, MAC, written, settings);
        command.sendQuery(client, MAC, written);
        deliver();
        assertEquals("onSettingDataChangeFail", calls.get(0));
        assertEquals("onSettingDataChangeSuccess", calls.get(1));
        AutoMeasureData read = (AutoMeasureData) ((List<?>) args.get(0)).get(0);
        assertTrue(read.isSwitchOpen());
        assertEquals(30, read.getMeasureInterval());
        assertEquals(510, read.getCurrentStartMinute());
        assertEquals(1320, read.getCurrentEndMinute());
        assertEquals(ESensitivity.HIGH, read.getSensitivity());
    }

    @Test public void g15MessageSucceedsOnMatchingReplyAndFailsAfterTimeout() {
        G15MessageOperate g15 = new G15MessageOperate();
        IG15MessageListener result = listener(IG15MessageListener.class);
        g15.registerG15Listener(result);
        g15.scheduleTimeout();
        g15.handleResponse(new byte[]{0, (byte) 0xFE, 0, 2, 2, 0, 0, 0, 0, 0, 0}, result);
        g15.scheduleTimeout();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(List.of("onG15MessageSendSuccess", "onG15MessageSendFailed"), calls);
    }

    @Test public void multiLeadSettingsAndAutoDetect() {
        MultiLeadSettingOperate setting = new MultiLeadSettingOperate();
        setting.setListener(listener(IECGPatchMultiLeadSettingListener.class));
        frames(setting::handler);
        setting.setHeartAbnormalRemind(EEcgPatchSwitch.OPEN, 50, 150, client, MAC, written);
        setting.readHeartAbnormalRemind(client, MAC, written);
        deliver();
        ECGPatchMultiLeadSettingData read = (ECGPatchMultiLeadSettingData) args.get(args.size() - 1);
        assertEquals(EEcgPatchSwitch.OPEN, read.getEcgSwitch());
        assertEquals(150, read.getMaxHeart());

        AutoDetectOperate detect = new AutoDetectOperate();
        detect.setListener(listener(IECGPatchAutoDetectListener.class));
        frames(detect::handler);
        detect.enterAutoDetectTest(client, MAC, written);
        deliver();
        assertEquals(300, ((ECGPatchAutoDetectData) args.get(args.size() - 1)).getDuration());
    }

    @Test public void multiLeadEcgDetectsThenReadsStoredRecords() {
        MultiEcgOperate ecg = new MultiEcgOperate();
        frames(ecg::handler);
        ecg.startDetect(client, MAC, written, true, listener(IMultiEcgDetectListener.class), false);
        deliver();
        assertTrue(calls.get(0).startsWith("onEcgDetectPreStart"));
        MultiEcgDetectInfo info = (MultiEcgDetectInfo) args.get(1);
        assertEquals(72, info.getAvgHeart());
        assertEquals(400, info.getAvgQt());

        calls.clear();
        band.ecgRecords.put(7, new byte[]{1, 2, 3});
        band.ecgRecords.put(300, new byte[20]);
        IMultiEcgReadDataListener records = listener(IMultiEcgReadDataListener.class);
        ecg.startReadId(client, MAC, written, new TimeData(2026, 12, 25, 9, 30, 0), ids -> {
            calls.add("ids " + Arrays.toString(ids));
            ecg.startReadData(client, MAC, written, ids, records);
        });
        deliver();
        assertEquals("ids [7, 300]", calls.get(0));
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) args.get(3));
        assertEquals(20, ((byte[]) args.get(5)).length);
        assertEquals("onReadFinish", calls.get(3));

        calls.clear();
        byte[] leadI = new byte[20];
        leadI[1] = 0x01;
        leadI[2] = 0x1F;
        leadI[3] = leadI[4] = (byte) 0xFF;
        ecg.onDataReceived(leadI);
        ecg.setDataReportListener(listener(INewMultiECGDataReportListener.class));
        ecg.handler(new byte[]{(byte) 0x96, (byte) 0xA5, 0x05});
        assertEquals(List.of("onEcgADCChange I [-1, 0, 0, 0, 0] 12 0", "onNewMultiECGDataReport"), calls);
    }
}
