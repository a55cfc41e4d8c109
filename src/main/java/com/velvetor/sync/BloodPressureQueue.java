/*
 * Keeps blood-pressure readings in a private SharedPreferences entry as one JSON array, encrypted
 * as a whole with an AES-GCM key held in the Android Keystore. Every operation loads the full
 * array through all, which decrypts it, changes it in memory, and writes it back through store,
 * which encrypts it afresh. The methods are synchronized on the class, so these read-modify-write
 * steps do not interleave. Each entry holds the reading's id, the session id of the credential
 * that queued it, the request body and later a blocked flag; enqueue adds entries, retry sends and
 * prunes them, and hasPending and blockedCount inspect the current session's entries.
 */
package com.velvetor.sync;

import android.content.Context;
import android.content.SharedPreferences;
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

/** Encrypted local outbox for blood-pressure readings. */
final class BloodPressureQueue {
    /**
     * PREF names the preferences file, KEY the single entry holding the encrypted array, and ALIAS
     * the keystore key; changing any of them leaves readings stored under the old name unread.
     */
    private static final String PREF = "nh_bp_outbox_v1";
    private static final String KEY = "outbox";
    private static final String ALIAS = "nh_bp_outbox_aes_v1";

    private BloodPressureQueue() {}

    /**
     * Returns the existing keystore key for ALIAS, or on first use creates a 256-bit AES key
     * limited to GCM without padding; later calls get the same key, so data written earlier stays
     * decryptable.
     */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return generator.generateKey();
    }

    private static String encrypt(String text) throws Exception {
        // Initialising without parameters lets the keystore choose a fresh random IV on each call,
        // so encrypting the same queue twice gives different output.
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.ENCRYPT_MODE, key());
        byte[] iv = c.getIV(); byte[] out = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // The stored layout is the IV followed by the ciphertext with its GCM tag, Base64 without
        // line breaks; decrypt depends on this order.
        byte[] all = new byte[iv.length + out.length]; System.arraycopy(iv, 0, all, 0, iv.length);
        System.arraycopy(out, 0, all, iv.length, out.length);
        return Base64.encodeToString(all, Base64.NO_WRAP);
    }

    private static String decrypt(String saved) throws Exception {
        byte[] all = Base64.decode(saved, Base64.NO_WRAP);
        // With a 12-byte IV and a 16-byte tag, 28 bytes are overhead, so anything shorter than 29
        // bytes cannot hold even one byte of text and is rejected before decryption.
        if (all.length < 29) throw new IllegalStateException("Cola dañada");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The first 12 bytes are read as the IV and the rest as ciphertext plus tag; if either was
        // altered, doFinal throws instead of returning text.
        c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, all, 0, 12));
        return new String(c.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
    }

    static synchronized JSONArray all(Context context) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String saved = prefs.getString(KEY, null);
        // A missing entry means an empty queue; a stored value that fails to decrypt propagates
        // the exception rather than being discarded.
        return saved == null ? new JSONArray() : new JSONArray(decrypt(saved));
    }

    private static void store(Context context, JSONArray queue) throws Exception {
        // commit writes synchronously and returns false on failure, which is turned into an
        // exception so callers never assume an unsaved change was kept.
        boolean saved = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putString(KEY, encrypt(queue.toString())).commit();
        if (!saved) throw new IllegalStateException("No se guardó la cola de TA");
    }

    /** Session id of the linked credential; queued entries are tied to it. */
    private static String account(Context context) throws Exception {
        JSONObject credential = MobileCredential.read(context);
        if (credential == null) throw new IllegalStateException("Cuenta sin vincular");
        // A missing or empty session_id is treated like no credential: both throw, so no reading
        // can be queued or counted without an owner.
        String sessionId = credential.optString("session_id", "");
        if (sessionId.isEmpty()) throw new IllegalStateException("Sesión sin identificador");
        return sessionId;
    }

    /** Queues a reading once per client_record_id and returns the session id. A reused id with another body is rejected. */
    static synchronized String enqueue(Context context, JSONObject payload) throws Exception {
        // A payload without client_record_id throws here, before anything is read or written.
        String id = payload.getString("client_record_id");
        String sessionId = account(context);
        JSONArray queue = all(context);
        // Linear scan for an entry with the same id. Example: enqueuing id A twice with identical
        // bodies under one session returns on the second call without writing, while the same id
        // with a changed body, or under another session, throws and leaves the queue unchanged.
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.getJSONObject(i);
            if (!id.equals(item.optString("id"))) continue;
            if (!payload.toString().equals(item.getJSONObject("body").toString()))
                throw new IllegalArgumentException("UUID reutilizado con cambios");
            if (!sessionId.equals(item.optString("session_id")))
                throw new IllegalStateException("La cuenta vinculada cambió");
            return sessionId;
        }
        // New entries go to the end, which is the order retry sends them in; blocked is absent, so
        // optBoolean reads it as false.
        queue.put(new JSONObject().put("id", id).put("session_id", sessionId).put("body", payload));
        store(context, queue);
        return sessionId;
    }

    /** Removes the entry with the given id. */
    static synchronized void remove(Context context, String id) throws Exception {
        // Rebuilds the array without matching entries and always rewrites it, even when no id
        // matched; entries of other sessions are kept.
        JSONArray source = all(context), kept = new JSONArray();
        for (int i = 0; i < source.length(); i++)
            if (!id.equals(source.getJSONObject(i).optString("id"))) kept.put(source.getJSONObject(i));
        store(context, kept);
    }

    /** Deletes the whole stored queue. */
    static synchronized void clear(Context context) {
        // apply writes asynchronously and reports no failure, unlike store; the keystore key is
        // left in place.
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove(KEY).apply();
    }

    /** True while this account still has a deliverable local reading. */
    static synchronized boolean hasPending(Context context) throws Exception {
        // Checking the link first returns false for an unlinked device instead of letting account
        // throw.
        if (!MobileCredential.isLinked(context)) return false;
        String sessionId = account(context);
        JSONArray queue = all(context);
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.getJSONObject(i);
            // Entries from another session or marked blocked do not count as pending; this result
            // decides whether the retry job asks to run again.
            if (sessionId.equals(item.optString("session_id")) && !item.optBoolean("blocked"))
                return true;
        }
        return false;
    }

    /** Number of account-owned readings rejected by the server for this credential. */
    static synchronized int blockedCount(Context context) throws Exception {
        // Counts current-session entries that retry marked blocked; they stay stored and retry
        // never resends them.
        if (!MobileCredential.isLinked(context)) return 0;
        String sessionId = account(context);
        JSONArray queue = all(context);
        int count = 0;
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.getJSONObject(i);
            if (sessionId.equals(item.optString("session_id")) && item.optBoolean("blocked")) count++;
        }
        return count;
    }

    /** Sends every same-account, non-blocked reading in queue order and returns how many were confirmed. */
    static synchronized int retry(Context context) throws Exception {
        if (!MobileCredential.isLinked(context)) return 0;
        String sessionId = account(context);
        JSONArray source = all(context);
        int sent = 0;
        // Entries are posted one at a time in queue order; foreign-session and blocked entries are
        // left untouched.
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.getJSONObject(i);
            if (!sessionId.equals(item.optString("session_id")) || item.optBoolean("blocked")) continue;
            try {
                JSONObject response = MobileApi.postBloodPressure(context, sessionId, item.getJSONObject("body"));
                // Only a definite server-confirmed measurement removes the Android copy.
                // Any other response stops the run and keeps the reading queued.
                if (!response.optBoolean("ok", false)
                        || !"confirmed".equals(response.optString("status"))
                        || response.optString("id", "").isEmpty()) break;
                // A confirmed entry is only flagged here, not removed, so indices into source stay
                // valid during the loop.
                item.put("sent", true); sent++;
            } catch (MobileApi.ApiException denied) {
                // A rejected reading stays stored but marked blocked; any other API error stops the run.
                if (denied.rejectsBloodPressure()) item.put("blocked", true); else break;
            } catch (Exception e) { break; }
        }
        // The queue is rebuilt without sent entries and stored even after a break, so
        // confirmations and new blocked flags gathered before the stop are kept. Example: with A,
        // B, C where A is confirmed and B hits a network error, A is dropped, B and C stay, and 1
        // is returned.
        JSONArray kept = new JSONArray();
        for (int i = 0; i < source.length(); i++)
            if (!source.getJSONObject(i).optBoolean("sent")) kept.put(source.getJSONObject(i));
        // If this store throws, sent readings remain queued and are posted again on the next run.
        store(context, kept);
        return sent;
    }
}
