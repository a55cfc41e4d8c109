/*
 * Connection values the wristband session keeps in shared preferences: the negotiated MTU
 * (-1 when none), whether the device is a ZK model, and the ECG type it reported.
 */
package com.evmero.protocol.shareprence;

import android.content.Context;
import android.content.SharedPreferences;

public class VpSpGetUtil {
    private final SharedPreferences preferences;

    private VpSpGetUtil(SharedPreferences preferences) { this.preferences = preferences; }

    public static VpSpGetUtil getVpSpVariInstance(Context context) {
        return new VpSpGetUtil(context == null ? null : context.getSharedPreferences("vp_sp_vari", Context.MODE_PRIVATE));
    }

    public int getMtuValue() { return preferences == null ? -1 : preferences.getInt("mtu", -1); }

    public boolean isZKDevice() { return preferences != null && preferences.getBoolean("zk_device", false); }

    public int getECGType() { return preferences == null ? 0 : preferences.getInt("ecg_type", 0); }
}
