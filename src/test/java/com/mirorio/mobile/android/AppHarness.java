package com.mirorio.mobile.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;
import com.mirorio.mobile.android.activity.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
    public void stopServer() throws Exception {
        server.stop();
        // FileProvider caches its roots in a static map that outlives the test, whose folders
        // differ per test: cleared here, the next test's FileProvider takes that test's folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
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

    /** Taps the row with that text in the screen's left drawer and launches the screen it opens. */
    protected static <T extends Activity> T openFromMenu(Activity from, String row, Class<T> expected) {
        ListView menu = from.findViewById(R.id.left_drawer);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (row.equals(menu.getAdapter().getItem(i))) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                return follow(from, expected);
            }
        }
        throw new AssertionError("No " + row + " row in the menu");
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

    /** The texts the spinner offers, in order. */
    protected static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            items.add(spinner.getItemAtPosition(i).toString());
        }
        return items;
    }

    /** Stores a one-day time off request from 8:00 AM that many days from today, as if made earlier. */
    protected void storeTimeOffRequest(int employeeId, String code, int inDays, double hours, String status) {
        String day = LocalDate.now().plusDays(inDays) + "T08:00:00";
        JsonObject r = new JsonObject();
        r.addProperty("guid", "test-" + employeeId + "-" + code + inDays);
        r.addProperty("employeeId", employeeId);
        r.addProperty("timeOffCode", code);
        r.addProperty("startDate", day);
        r.addProperty("startTime", day);
        r.addProperty("endDate", day);
        r.addProperty("timeOffHours", hours);
        r.addProperty("reviewStatus", status);
        server.data().getAsJsonArray("timeOffRequests").add(r);
    }

    /** Each row of the list as its adapter draws it: the texts of its shown views, joined by " | ". */
    protected static List<String> rowTexts(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(list.getAdapter().getView(i, null, list), texts);
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
