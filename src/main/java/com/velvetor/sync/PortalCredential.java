/*
 * Keeps the portal connection token encrypted at rest. save encrypts it with an AES-256-GCM key
 * from the Android Keystore and stores the result in private preferences, and read reverses that.
 * clear removes only the stored value. The key is created on first use by key() and kept under its
 * alias, so it survives clear and is reused by the next save.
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

final class PortalCredential {
    private static final String PREFERENCES = "nh_portal_credential";
    private static final String ALIAS = "nh_portal_pairing_v1";
    private static final String TOKEN = "encrypted_token";

    private PortalCredential() {}

    /**
     * store.load(null) must run before the Keystore can be queried; the alias lookup means the key
     * is generated once and returned on later calls.
     */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        );
        generator.init(new KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return generator.generateKey();
    }

    // Stored value is the IV followed by the ciphertext, Base64-encoded.
    static void save(Context context, String token) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] iv = cipher.getIV();
        byte[] data = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
        byte[] stored = new byte[iv.length + data.length];
        System.arraycopy(iv, 0, stored, 0, iv.length);
        System.arraycopy(data, 0, stored, iv.length, data.length);
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // commit writes synchronously and reports failure, so a token that could not be stored
        // raises an error instead of being lost unnoticed.
        if (!preferences.edit().putString(TOKEN, Base64.encodeToString(stored, Base64.NO_WRAP)).commit()) {
            throw new IllegalStateException("Error guardando vinculación");
        }
    }

    static String read(Context context) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String encoded = preferences.getString(TOKEN, null);
        if (encoded == null) return null;
        byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
        // 29 bytes is the shortest record read accepts: a 12-byte IV, a 16-byte GCM tag and at
        // least one ciphertext byte. An empty token saves as 28 bytes and is therefore rejected
        // here.
        if (bytes.length < 29) throw new IllegalStateException("Credencial dañada");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length and the 12-byte IV at the start must match what save wrote;
        // doFinal throws if the tag does not verify under the current key.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, bytes, 0, 12));
        return new String(cipher.doFinal(bytes, 12, bytes.length - 12), StandardCharsets.UTF_8);
    }

    static boolean isLinked(Context context) {
        // Any failure, including damaged data or an unusable key, counts as not linked, and the
        // stored value is left in place.
        try { return read(context) != null; } catch (Exception error) { return false; }
    }

    /**
     * apply writes asynchronously, and the Keystore key is not removed.
     */
    static void clear(Context context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .remove(TOKEN)
            .apply();
    }
}
