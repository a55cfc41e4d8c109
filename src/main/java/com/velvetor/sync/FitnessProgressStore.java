/*
 * Keeps a queue of unsent fitness progress records as a JSON array, encrypted with AES-GCM under
 * an Android Keystore key and stored as Base64 in a private SharedPreferences entry. Each
 * operation decrypts the whole queue, changes it in memory and re-encrypts it with a fresh IV. All
 * operations are synchronized on the class, so read-modify-write cycles never interleave. Records
 * are unique per scheduled date, session and exercise assignment, and the queue holds at most 100.
 */
package com.velvetor.sync;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class FitnessProgressStore {
    private static final String PREF = "nh_fitness_pending_secure";
    private static final String KEY = "queue";
    private static final String ALIAS = "nh_fitness_progress_v1";
    private FitnessProgressStore() {}

    /**
     * Returns the key stored under ALIAS, or generates a 256-bit AES-GCM key there on first use;
     * if that alias is lost, the stored blob can no longer be decrypted and read throws.
     */
    private static SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(ALIAS)) return (SecretKey) keyStore.getKey(ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256).build());
        return generator.generateKey();
    }

    // Stored blob layout: 12-byte GCM IV followed by ciphertext and tag
    private static JSONArray read(Context context) throws Exception {
        String encoded = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, "");
        // A missing entry reads as an empty queue.
        if (encoded.isEmpty()) return new JSONArray();
        byte[] blob = Base64.decode(encoded, Base64.NO_WRAP);
        // 29 bytes is the smallest valid blob: 12 IV bytes plus the 16-byte tag plus at least one
        // byte of ciphertext, since even "[]" encrypts to 2 bytes.
        if (blob.length < 29) throw new IllegalStateException("Datos pendientes dañados");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length matches the one used for encryption; doFinal throws if the blob
        // or the key has changed, and that exception reaches every caller.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, blob, 0, 12));
        String json = new String(cipher.doFinal(blob, 12, blob.length - 12), StandardCharsets.UTF_8);
        return new JSONArray(json);
    }
    private static void write(Context context, JSONArray array) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher picks a fresh one on each write; it is stored in front
        // of the ciphertext for read to split off.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(array.toString().getBytes(StandardCharsets.UTF_8));
        byte[] blob = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, blob, 0, iv.length); System.arraycopy(encrypted, 0, blob, iv.length, encrypted.length);
        String encoded = Base64.encodeToString(blob, Base64.NO_WRAP);
        // commit() writes synchronously and reports failure, which is turned into an exception so
        // the caller knows the record was not saved.
        if (!context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, encoded).commit()) {
            throw new IllegalStateException("No se pudo guardar el registro pendiente");
        }
    }

    /**
     * Drops any earlier record with the same scheduled_date, session_id and
     * exercise_assignment_id, then appends the new one, so a resubmission replaces the old entry
     * and moves it to the end. The cap is checked after that removal: with 100 other entries the
     * call throws and the queue stays unchanged. getString throws on a missing field before
     * anything is written.
     */
    static synchronized void put(Context context, JSONObject value) throws Exception {
        JSONArray array = read(context); JSONArray result = new JSONArray();
        String scheduled = value.getString("scheduled_date"); String session = value.getString("session_id");
        String exercise = value.getString("exercise_assignment_id");
        for (int index = 0; index < array.length(); index++) {
            JSONObject current = array.optJSONObject(index);
            if (current != null && (!scheduled.equals(current.optString("scheduled_date"))
                || !session.equals(current.optString("session_id"))
                || !exercise.equals(current.optString("exercise_assignment_id")))) result.put(current);
        }
        if (result.length() >= 100) throw new IllegalStateException("Hay demasiados registros sin enviar. Sincroniza primero.");
        result.put(value); write(context, result);
    }
    static synchronized JSONArray all(Context context) throws Exception { return read(context); }
    static synchronized int count(Context context) throws Exception { return read(context).length(); }
    static synchronized JSONObject pending(Context context, String scheduled, String session, String exercise) throws Exception {
        // Searches from the newest entry backwards and returns the first match, or null.
        JSONArray array=read(context); for(int index=array.length()-1;index>=0;index--){JSONObject item=array.optJSONObject(index); if(item!=null&&scheduled.equals(item.optString("scheduled_date"))&&session.equals(item.optString("session_id"))&&exercise.equals(item.optString("exercise_assignment_id"))) return item;} return null;
    }
    /**
     * Removes every record whose idempotency_key equals key; if none match, the queue is rewritten
     * unchanged.
     */
    static synchronized void remove(Context context, String key) throws Exception {
        JSONArray array = read(context); JSONArray result = new JSONArray();
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.optJSONObject(index);
            if (item != null && !key.equals(item.optString("idempotency_key"))) result.put(item);
        }
        write(context, result);
    }
    /**
     * apply() writes asynchronously and reports no failure; the keystore key stays in place for
     * later writes.
     */
    static synchronized void clear(Context context) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove(KEY).apply();
    }
}
