/*
 * Starts a fingerprint login on devices that support it. init checks the API level, hardware,
 * permission, enrolled fingerprints and a secure lock screen, in that order, and returns early if
 * a check fails. It then creates an AES key in the Android keystore that needs user
 * authentication, wraps a cipher using that key in a CryptoObject, and passes it to a
 * FingerprintHandler. The keyStore and cipher fields carry state from generateKey to initCipher,
 * so generateKey must run first. cancel forwards to the handler that the last successful init
 * created.
 */
package com.mirorio.mobile.android;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class Fingerprints {
  /**
   * Alias of the keystore entry; generateKey and initCipher must use the same name.
   */
  private final String KEY_NAME = "GreenEmployeeLoginKey";
  private KeyStore keyStore;
  private Cipher cipher;
  private FingerprintHandler fingerprintHandler;

  public void init(Activity activity) {
    // The fingerprint and keystore classes used below only exist from API 23 (M).
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
      return;
    KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
    FingerprintManager fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);

    if (fingerprintManager == null) return;
    if (!fingerprintManager.isHardwareDetected()) return;
    if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
      // The request is asynchronous and init goes on anyway. If the permission is still missing,
      // FingerprintHandler.startAuth returns without scanning.
      ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.USE_FINGERPRINT}, 1);
    }

    // With no enrolled fingerprints there is nothing to authenticate, so no key is created.
    if (!fingerprintManager.hasEnrolledFingerprints()) return;

    // Keys that require user authentication can only be created while a secure lock screen is set.
    if (keyguardManager.isKeyguardSecure()) {
      try {
        generateKey();
      } catch (FingerprintException e) {
        // A key failure is only printed. initCipher still runs and fails on its own if no usable
        // key exists.
        e.printStackTrace();
      }

      if (initCipher()) {
        FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);

        fingerprintHandler = new FingerprintHandler(activity);
        fingerprintHandler.startAuth(fingerprintManager, cryptoObject);
      }
    }
  }

  private void generateKey() throws FingerprintException {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        return;
      keyStore = KeyStore.getInstance("AndroidKeyStore");
      KeyGenerator keyGenerator = KeyGenerator
          .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      // Loading with null is how the AndroidKeyStore provider is opened; it has no input stream or
      // password.
      keyStore.load(null);
      // The key can encrypt and decrypt with CBC and PKCS7 padding, and it can only be used after
      // the user authenticates. That is why the cipher is sent through the fingerprint prompt.
      keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
          .setUserAuthenticationRequired(true)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
          .build());

      // The key is generated again under the same alias on every init call.
      keyGenerator.generateKey();
    } catch (KeyStoreException
        | NoSuchAlgorithmException
        | NoSuchProviderException
        | InvalidAlgorithmParameterException
        | CertificateException
        | IllegalStateException
        | IOException exc) {
      exc.printStackTrace();
      throw new FingerprintException(exc);
    }
  }

  private boolean initCipher() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
      return false;
    try {
      // The transformation must match the key's parameters. With the constants used here it is
      // "AES/CBC/PKCS7Padding".
      cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
          + KeyProperties.BLOCK_MODE_CBC + "/"
          + KeyProperties.ENCRYPTION_PADDING_PKCS7);
    } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
      App.logError("Failed to get Cipher");
      return false;
    }

    try {
      keyStore.load(null);
      // Keystore entries have no password, so null is passed.
      SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
      // Setting up the cipher in encrypt mode makes the keystore check that the key exists and is
      // still valid before the scan starts.
      cipher.init(Cipher.ENCRYPT_MODE, key);
      return true;
    } catch (KeyPermanentlyInvalidatedException e) {
      return false;
    } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
        | NoSuchAlgorithmException | InvalidKeyException e) {
      App.logError("Failed to init Cipher");
      return false;
    }
  }

  /**
   * If init never reached startAuth, fingerprintHandler is null and nothing happens.
   */
  public void cancel() {
    if (fingerprintHandler != null) {
      fingerprintHandler.cancel();
    }
  }

  /**
   * Wraps every checked failure from generateKey so that init handles one exception type.
   */
  private class FingerprintException extends Exception {
    FingerprintException(Exception exc) {
      super(exc);
    }
  }
}
