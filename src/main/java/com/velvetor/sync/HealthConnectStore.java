/*
 * Keeps imported readings as one AES-GCM encrypted JSON array in a private preferences file, with
 * the key held in the Android Keystore under a fixed alias. Plain flags in a second preferences
 * file record whether sync is active and whether upload is allowed. merge decrypts the current
 * array, combines it with new rows, prunes and caps the result, then re-encrypts and writes it
 * back. read, merge and clear synchronize on the class, so these read-modify-write cycles don't
 * interleave. Flag setters and clear reconfigure the auto-sync job after writing.
 */
package com.velvetor.sync;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class HealthConnectStore {
  static final String PREF = "nh_health_connect_settings";
  private static final String FILE = "nh_hc_secure_records";
  private static final String KEY = "payload";
  private static final String ALIAS = "nh_hc_data_v1";

  private HealthConnectStore() {}

  /**
   * Both flags default to false when never written.
   */
  static boolean active(Context context) {
    return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean("active", false);
  }

  static boolean uploadAllowed(Context context) {
    return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean("upload", false);
  }

  static void select(Context context, boolean enabled) {
    context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean("active", enabled).apply();
    HealthConnectAutoSyncJobService.configure(context);
  }

  static void allowUpload(Context context, boolean enabled) {
    context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean("upload", enabled).apply();
    HealthConnectAutoSyncJobService.configure(context);
  }

  static synchronized void clear(Context context) {
    // The payload removal is committed synchronously; the flags are applied asynchronously, and
    // removing read_at makes lastRead return 0 again.
    context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().remove(KEY).commit();
    context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
        .putBoolean("active", false).putBoolean("upload", false).remove("read_at").apply();
    HealthConnectAutoSyncJobService.configure(context);
  }

  static long lastRead(Context context) {
    return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getLong("read_at", 0);
  }

  /**
   * Returns the existing key, or creates a 256-bit AES key usable only with GCM and no padding;
   * the key material stays in the keystore.
   */
  private static SecretKey secret() throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    if (ks.containsAlias(ALIAS)) return (SecretKey) ks.getKey(ALIAS, null);
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(
        ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256).build());
    return generator.generateKey();
  }

  static synchronized JSONArray read(Context context) throws Exception {
    String encoded = context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY, null);
    if (encoded == null) return new JSONArray();
    // Decoded layout is a 12-byte IV, then the ciphertext, then a 16-byte GCM tag. The minimum of
    // 29 bytes is 12 + 16 + 1.
    byte[] packed = Base64.decode(encoded, Base64.NO_WRAP);
    if (packed.length < 29) throw new IllegalStateException("Datos cifrados dañados");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // Takes the IV from the first 12 bytes with a 128-bit tag; doFinal throws if the tag check
    // fails, e.g. if the key has been recreated.
    cipher.init(Cipher.DECRYPT_MODE, secret(), new GCMParameterSpec(128, packed, 0, 12));
    byte[] plain = cipher.doFinal(packed, 12, packed.length - 12);
    return new JSONArray(new String(plain, StandardCharsets.UTF_8));
  }

  static synchronized int merge(Context context, JSONArray incoming) throws Exception {
    JSONArray stored = read(context);
    Set<String> seen = new HashSet<>();
    ArrayList<JSONObject> records = new ArrayList<>();
    // 31 × 24 × 60 × 60 × 1000 = 2,678,400,000 ms, more than an int can hold, hence the long
    // literals.
    long cutoff = System.currentTimeMillis() - 31L * 24L * 60L * 60L * 1000L;
    for (int i = 0; i < incoming.length(); i++) {
      JSONObject row = incoming.optJSONObject(i);
      if (row == null) continue;
      String id = row.optString("record_id", "");
      long time = row.optLong("time", 0);
      // Incoming rows are skipped when they have no id, are older than the cutoff, lie more than
      // one minute in the future, or repeat an id already taken from incoming.
      if (id.length() == 0 || time < cutoff
          || time > System.currentTimeMillis() + 60_000L || !seen.add(id)) continue;
      records.add(row);
    }
    // Las lecturas nuevas prevalecen sobre las guardadas con el mismo identificador.
    for (int i = 0; i < stored.length(); i++) {
      JSONObject row = stored.optJSONObject(i);
      if (row == null) continue;
      String id = row.optString("record_id", "");
      long time = row.optLong("time", 0);
      // Stored rows older than 31 days are dropped here, so each merge also prunes the store.
      if (id.length() > 0 && time >= cutoff && seen.add(id)) records.add(row);
    }
    // Sorting by ascending time and keeping the last 25,000 keeps the newest rows; with 25,300
    // rows the 300 oldest are dropped and overflow is 300.
    records.sort(Comparator.comparingLong(o -> o.optLong("time", 0)));
    JSONArray capped = new JSONArray();
    for (int i = Math.max(0, records.size() - 25000); i < records.size(); i++) capped.put(records.get(i));
    int overflow = Math.max(0, records.size() - 25000);

    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is passed, so the cipher generates one; getIV reads it back so it can be stored in
    // front of the ciphertext.
    cipher.init(Cipher.ENCRYPT_MODE, secret());
    byte[] encrypted = cipher.doFinal(capped.toString().getBytes(StandardCharsets.UTF_8));
    byte[] iv = cipher.getIV();
    byte[] packed = new byte[iv.length + encrypted.length];
    System.arraycopy(iv, 0, packed, 0, iv.length);
    System.arraycopy(encrypted, 0, packed, iv.length, encrypted.length);
    // commit, not apply, so a failed write throws to the caller; read_at and the overflow count
    // are written only after the payload is saved.
    if (!context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
        .putString(KEY, Base64.encodeToString(packed, Base64.NO_WRAP)).commit()) {
      throw new IllegalStateException("No se pudieron guardar lecturas de salud");
    }
    context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
        .putLong("read_at", System.currentTimeMillis())
        .putInt("local_overflow", overflow).apply();
    return capped.length();
  }
}
