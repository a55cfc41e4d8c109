/*
 * Keeps a single text value, the health journal, encrypted at rest with AES-GCM. The key lives in
 * the Android keystore, and the Base64 ciphertext lives in a private preferences file. write() and
 * read() each fetch the key through secret(), which creates it on first use, so the two calls can
 * come in either order. When nothing has been stored yet, read() returns "[]", the text of an
 * empty JSON array.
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

final class SecureStore {
    private static final String ALIAS = "nh_sync_local_v1";
    private static final String FILE = "nh_secure_journal";
    private static final String KEY = "journal";

    private SecureStore() {}

    /**
     * Returns the existing keystore key under ALIAS, or generates a 256-bit AES key limited to GCM
     * without padding. If the alias is deleted, a new key is created and earlier payloads can no
     * longer be decrypted.
     */
    private static SecretKey secret() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) return ((SecretKey) store.getKey(ALIAS, null));
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .setKeySize(256).build());
        return generator.generateKey();
    }

    static String read(Context context) throws Exception {
        String encoded = context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY, null);
        if (encoded == null) return "[]";
        // Stored payload: 12-byte IV followed by the GCM ciphertext and tag
        byte[] input = Base64.decode(encoded, Base64.NO_WRAP);
        // 29 bytes is the 12-byte IV, plus the 16-byte tag that matches the 128-bit tag length
        // used below, plus at least one ciphertext byte.
        if (input.length < 29) throw new IllegalStateException("Encrypted journal damaged");
        byte[] iv = new byte[12];
        System.arraycopy(input, 0, iv, 0, 12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The tag length here must agree with the one used for encryption; doFinal throws if the
        // tag check fails, for example after tampering or a key change.
        cipher.init(Cipher.DECRYPT_MODE, secret(), new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(input, 12, input.length - 12), StandardCharsets.UTF_8);
    }

    static void write(Context context, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secret());
        // Each write gets a fresh IV, which is stored in front of the ciphertext so read() can
        // recover it from the first 12 bytes.
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] payload = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, payload, 0, iv.length);
        System.arraycopy(encrypted, 0, payload, iv.length, encrypted.length);
        // commit() writes synchronously and reports the result, so a failed save becomes an
        // exception instead of being lost silently.
        if (!context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
                .putString(KEY, Base64.encodeToString(payload, Base64.NO_WRAP)).commit()) {
            throw new IllegalStateException("Could not persist health journal");
        }
    }

    /**
     * This only checks that a stored entry exists; it does not decrypt it, so damaged data still
     * counts as present.
     */
    static boolean hasSecureData(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).contains(KEY);
    }
}
