/*
 * Robolectric tests of three things: the launch path from SplashActivity, the internal menu
 * reached by tapping the login banner and entering a PIN, and the endpoint picker that stores the
 * API path under APIPath in the GSAPI preferences. Each test seeds state with harness helpers such
 * as storeCompany and drives views directly. Navigation is checked through follow and the shadow
 * activity's queue of started intents.
 */
package com.mirorio.mobile.android;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mirorio.mobile.android.activity.CompanySearchActivity;
import com.mirorio.mobile.android.activity.EndpointPicker;
import com.mirorio.mobile.android.activity.ImpersonationActivity;
import com.mirorio.mobile.android.activity.LoginActivity;
import com.mirorio.mobile.android.activity.MirorioInternalActivity;
import com.mirorio.mobile.android.activity.PINEntry;
import com.mirorio.mobile.android.activity.SplashActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 launch, J8 hidden internal menu, J9 endpoint picker. */
public class StartAndInternalMenuTest extends AppHarness {

    @Test
    public void launchOpensLoginAndCompanySearchWhenNoCompanyIsStored() {
        SplashActivity splash = launch(SplashActivity.class);
        // Splash finishes itself once it has handed off to login.
        assertTrue(splash.isFinishing());
        LoginActivity login = follow(splash, LoginActivity.class);
        // With no company stored, login asks for one with request code 1. The peek leaves the
        // intent queued, so follow still finds the company search.
        assertEquals(1, shadowOf(login).peekNextStartedActivityForResult().requestCode);
        follow(login, CompanySearchActivity.class);
    }

    @Test
    public void launchWithStoredCompanyShowsItsLoginScreen() {
        storeCompany("ACME1", "Acme Widgets", false);
        LoginActivity login = follow(launch(SplashActivity.class), LoginActivity.class);
        assertEquals("Acme Widgets", text(login, R.id.txtCompanyName));
        assertTrue(login.findViewById(R.id.edtUserName).isShown());
        assertTrue(login.findViewById(R.id.edtPassword).isShown());
        // With a company stored, login starts nothing further.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void fifteenTapsOnTheBannerOpenTheInternalMenuBehindItsPin() {
        storeCompany("ACME1", "Acme Widgets", false);
        LoginActivity login = launch(LoginActivity.class);
        setText(login, R.id.edtUserName, "Green Machine");
        View banner = login.findViewById(R.id.banner_login);
        // Each pass sends a down and an up event at the same uptime at point 1,1, which the banner
        // receives as one tap; fifteen passes are needed.
        for (int i = 0; i < 15; i++) {
            long now = SystemClock.uptimeMillis();
            banner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            banner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        PINEntry pin = follow(login, PINEntry.class);

        // A wrong PIN shows the wrong toast and starts nothing.
        setText(pin, R.id.pinTextEdit, "1234");
        click(pin, R.id.goButton);
        assertEquals(pin.getString(R.string.wrong), latestToast());
        assertNull(shadowOf(pin).getNextStartedActivity());

        setText(pin, R.id.pinTextEdit, "8675309");
        click(pin, R.id.goButton);
        MirorioInternalActivity menu = follow(pin, MirorioInternalActivity.class);
        // The internal menu stays in place after each button, so both buttons are clicked on the
        // same activity.
        click(menu, R.id.changeEndpointButton);
        follow(menu, EndpointPicker.class);
        click(menu, R.id.impersonateUserButton);
        follow(menu, ImpersonationActivity.class);
    }

    @Test
    public void endpointPickerStoresEachPresetAndTheCustomSubdomain() {
        storeCompany("ACME1", "Acme Widgets", false);
        // buttons and paths are parallel arrays: pressing buttons[i] must store paths[i] and then
        // return to login.
        int[] buttons = {R.id.productionButton, R.id.developmentButton, R.id.sandboxButton, R.id.stagingButton};
        String[] paths = {"https://www.payroll-api.example/api/", "https://www.payroll-api.example/apitest/",
                "https://sandbox.payroll-api.example/api/", "https://staging.payroll-api.example/api/"};
        for (int i = 0; i < buttons.length; i++) {
            EndpointPicker picker = launch(EndpointPicker.class);
            click(picker, buttons[i]);
            assertEquals(paths[i], prefs("GSAPI").getString("APIPath", null));
            follow(picker, LoginActivity.class);
        }

        // Pressing Custom with no subdomain is refused with a toast, starts nothing, and keeps the
        // last preset, staging, stored.
        EndpointPicker picker = launch(EndpointPicker.class);
        click(picker, R.id.customEndpointButton);
        assertEquals(picker.getString(R.string.enter_subdomain), latestToast());
        assertEquals(paths[3], prefs("GSAPI").getString("APIPath", null));
        assertNull(shadowOf(picker).getNextStartedActivity());

        // The typed subdomain replaces the host prefix of the preset URLs.
        setText(picker, R.id.customEndpointEditText, "qa");
        click(picker, R.id.customEndpointButton);
        assertEquals("https://qa.payroll-api.example/api/", prefs("GSAPI").getString("APIPath", null));
        follow(picker, LoginActivity.class);
    }
}
