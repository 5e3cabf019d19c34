package com.mirorio.mobile.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.mirorio.mobile.android.activity.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import payrollserver.PayrollServer;
import stubkeystore.AndroidKeyStoreProvider;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against a fresh payroll server stand-in on this machine, and
 * joins its screens as Android would: each started activity is launched from its intent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected PayrollServer server;

    @Before
    public void startServer() throws Exception {
        AndroidKeyStoreProvider.install();
        server = PayrollServer.start(0);
        prefs("GSAPI").edit().putString("APIPath", server.getApiPath()).commit();
        Workspaces.clearAll();
        LoginActivity.isLoggedIn = false;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    /** Runs the main looper until the condition holds, while the network calls run. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    protected static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Waits for the activity to start another, checks its type and launches it. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        waitUntil(expected.getSimpleName() + " to start", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        if (!next.getComponent().getClassName().equals(expected.getName())) {
            fail("Started " + next.getComponent().getClassName() + ", expected " + expected.getName()
                    + "; latest toast: " + ShadowToast.getTextOfLatestToast());
        }
        return launch(expected, next);
    }

    /** Stores the picked company as CompanySearchActivity's result would. */
    protected static void storeCompany(String code, String name, boolean migrated) {
        prefs("CompanyPref").edit().putString("CompanyCode", code).putString("CompanyName", name)
                .putBoolean("isMigrated", migrated).commit();
    }

    /** Types the credentials on the login screen and taps Log In. */
    protected static void typeLogin(LoginActivity login, String user, String password) {
        setText(login, R.id.edtUserName, user);
        setText(login, R.id.edtPassword, password);
        click(login, R.id.btnLogin);
    }

    /** Logs in from the login screen and returns the first module that it opens. */
    protected static <T extends Activity> T logIn(String code, String name, boolean migrated, String user,
                                                  String password, Class<T> firstModule) {
        storeCompany(code, name, migrated);
        LoginActivity login = launch(LoginActivity.class);
        typeLogin(login, user, password);
        return follow(login, firstModule);
    }

    /** Taps the view and runs what the tap posts, such as ButterKnife's re-enabling of clicks. */
    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void setText(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        assertNotNull(field);
        field.setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
