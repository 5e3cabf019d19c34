/*
 * Runs remember-me and fingerprint login on a device that the @Before method fakes through
 * Robolectric shadows. The fake device has a sensor, one enrolled print, a secure lock screen and
 * the fingerprint permission granted. Each test first logs in through logInRemembering, then goes
 * through the splash screen to a fresh login screen. It then answers the scan through the sensor
 * shadow and checks the encrypted password kept in the CompanyPref preferences.
 */
package com.mirorio.mobile.android;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.CheckBox;

import com.mirorio.mobile.android.activity.LoginActivity;
import com.mirorio.mobile.android.activity.PayStatementsActivity;
import com.mirorio.mobile.android.activity.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7 remember-me and fingerprint login, on a device with a sensor, an enrolled print and a secure lock screen. */
public class FingerprintLoginTest extends AppHarness {

    /**
     * Shadow of the framework fingerprint manager; the tests call authenticationSucceeds or
     * authenticationFails on it to answer the scan the login screen starts.
     */
    private ShadowFingerprintManager sensor;

    @Before
    public void setUpDevice() {
        Application app = RuntimeEnvironment.getApplication();
        // USE_FINGERPRINT is a normal permission: granted at install.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        // Shadow.extract returns the shadow behind the same manager the app gets, so the settings
        // made here reach the app.
        sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        // Storing the company ahead lets every login screen here open straight onto the user name
        // and password.
        storeCompany("ACME1", "Acme Widgets", false);
    }

    /** Logs in from a fresh login screen, with remember-me checked or not. */
    private void logInRemembering(boolean rememberMe) {
        LoginActivity login = launch(LoginActivity.class);
        // A click toggles the box, so it is clicked only when the box disagrees, since an earlier
        // remembered login may have left it checked.
        if (rememberMe != ((CheckBox) login.findViewById(R.id.checkBox)).isChecked()) {
            click(login, R.id.checkBox);
        }
        typeLogin(login, "jdoe", "Passw0rd!");
        follow(login, PayStatementsActivity.class);
    }

    private static LoginActivity relaunch() {
        return follow(launch(SplashActivity.class), LoginActivity.class);
    }

    @Test
    public void rememberedLoginIsCompletedByAFingerprint() {
        assertFalse(launch(LoginActivity.class).findViewById(R.id.fingerprintLoginMessage).isShown());
        logInRemembering(true);
        String stored = prefs("CompanyPref").getString("EncryptedPassword", null);
        assertNotNull(stored);
        // The stored value must not hold the password in plain text.
        assertFalse(stored.contains("Passw0rd!"));

        LoginActivity login = relaunch();
        assertTrue(login.findViewById(R.id.fingerprintLoginMessage).isShown());
        assertEquals("jdoe", text(login, R.id.edtUserName));
        assertEquals("", text(login, R.id.edtPassword));

        // The scan logs in with the decrypted password: a wrong one would leave the login screen up.
        sensor.authenticationSucceeds();
        follow(login, PayStatementsActivity.class);
    }

    @Test
    public void aFailedScanLogsNobodyIn() {
        logInRemembering(true);
        LoginActivity login = relaunch();

        sensor.authenticationFails();
        // Running the looper delivers the failure callback and its toast before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Authentication failed", latestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aLoginWithoutRememberMeForgetsTheStoredPassword() {
        logInRemembering(true);
        logInRemembering(false);
        // Logging in without remember-me removes the stored password, so the next login screen
        // offers no fingerprint and no user name.
        assertNull(prefs("CompanyPref").getString("EncryptedPassword", null));

        LoginActivity login = relaunch();
        assertFalse(login.findViewById(R.id.fingerprintLoginMessage).isShown());
        assertEquals("", text(login, R.id.edtUserName));
    }
}
