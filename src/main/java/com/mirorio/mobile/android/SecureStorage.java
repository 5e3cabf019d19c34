package com.mirorio.mobile.android;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts short strings, such as the remembered password, with an AES key kept in the Android
 * keystore. The key has its own alias and needs no user authentication, so it survives the
 * fingerprint key being replaced and text encrypted in one session can be decrypted in a later
 * one. Only available from API 23; below that, or when the keystore fails, there is no shared
 * instance.
 */
public class SecureStorage {

    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    private static final String KEY_ALIAS = "GreenEmployeeSecureStorageKey";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int GCM_IV_LENGTH = 12;
    private static final int GCM_TAG_LENGTH = 128;

    private static SecureStorage sharedInstance;

    private final SecretKey key;

    private SecureStorage(SecretKey key) {
        this.key = key;
    }

    /**
     * Creates the key the first time, then keeps an instance using it. Call before
     * getSharedInstance.
     */
    public static void setupKeyStore(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        try {
            // AndroidKeyStore must be loaded, with no input stream, before it is used.
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            keyStore.load(null);
            if (!keyStore.containsAlias(KEY_ALIAS)) {
                KeyGenerator keyGenerator = KeyGenerator
                        .getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER);
                keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
                keyGenerator.generateKey();
            }
            sharedInstance = new SecureStorage((SecretKey) keyStore.getKey(KEY_ALIAS, null));
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null when setupKeyStore has not run or could not set up the key.
     */
    public static SecureStorage getSharedInstance() {
        return sharedInstance;
    }

    /**
     * Returns Base64 text of a fresh IV followed by the ciphertext, or null on failure.
     */
    public String encryptString(String plainText) {
        try {
            // The keystore picks a random IV for every encryption.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] iv = cipher.getIV();
            byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] data = new byte[iv.length + cipherText.length];
            System.arraycopy(iv, 0, data, 0, iv.length);
            System.arraycopy(cipherText, 0, data, iv.length, cipherText.length);
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reverses encryptString. Returns null for null input or when the text cannot be decrypted.
     */
    public String decryptString(String encryptedText) {
        if (encryptedText == null) {
            return null;
        }
        try {
            byte[] data = Base64.decode(encryptedText, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_LENGTH, data, 0, GCM_IV_LENGTH));
            byte[] plain = cipher.doFinal(data, GCM_IV_LENGTH, data.length - GCM_IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }
}
