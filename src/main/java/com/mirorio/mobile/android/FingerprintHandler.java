/*
 * Handles the result of a fingerprint scan on the login screen. Fingerprints.init creates the
 * handler with the login activity and calls startAuth. The system then calls back on success,
 * failure, help or error. On success the stored password is decrypted and handed to the activity
 * to log in, and cancel stops a scan that is still running.
 */
package com.mirorio.mobile.android;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.mirorio.mobile.android.activity.LoginActivity;

public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

  private CancellationSignal cancellationSignal;
  private Context context;

  // Constructor
  FingerprintHandler(Context context) {
    this.context = context;
  }

  void startAuth(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {
    // The signal is created before the permission check, so a later cancel() always has a signal
    // to act on, even when no scan was started.
    cancellationSignal = new CancellationSignal();

    // Without the permission the method returns silently and no callback will ever fire.
    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    // Passing 0 as flags and null as the handler leaves callback delivery to the system's default
    // looper.
    fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
  }

  @Override
  public void onAuthenticationError(int errMsgId, CharSequence errString) {
    // A cancel, for example from cancel(), is ignored so that stopping the scan shows no toast.
    if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED) return; // user cancelled
    Toast.makeText(context, "Authentication error\n" + errString, Toast.LENGTH_LONG).show();
  }

  @Override
  public void onAuthenticationFailed() {
    Toast.makeText(context, "Authentication failed", Toast.LENGTH_LONG).show();
  }

  @Override
  public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
    Toast.makeText(context, "Authentication help\n" + helpString, Toast.LENGTH_LONG).show();
  }

  @Override
  public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
    // The password does not come from the authenticated CryptoObject in result. It is read from
    // the "CompanyPref" preferences and decrypted through SecureStorage.
    SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("CompanyPref",
        Context.MODE_PRIVATE);
    SecureStorage secureStorage = SecureStorage.getSharedInstance();
    if (secureStorage != null) {
      String encryptedPassword = prefs.getString("EncryptedPassword", null);
      String password = secureStorage.decryptString(encryptedPassword);
      ((LoginActivity) context).setPasswordAndLogin(password);
    }
  }

  void cancel() {
    if (cancellationSignal != null) {
      cancellationSignal.cancel();
    }
  }
}
