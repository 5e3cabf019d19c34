/*
 * Robolectric tests of clocking in, the clocked-in screen and its lunch, transfer and clock out
 * actions, all reached from the Time Entry item of the left drawer after logging in. The jdoe
 * account starts clocked out and lands on TimeEntryActivity, while the other account lands on
 * TimeEntryActivity2 with a clock-in already open. Each action is checked on screen through the
 * event list that events reads, and on the server through lastEvent, the newest record in
 * timeEntryEvents. The clockedIn and goneForLunch flags in CompanyPref are checked alongside the
 * screen that opens.
 */
package com.mirorio.mobile.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mirorio.mobile.android.activity.PayStatementsActivity;
import com.mirorio.mobile.android.activity.TimeEntryActivity;
import com.mirorio.mobile.android.activity.TimeEntryActivity2;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19 clock in, J20 the clocked-in screen, J21 the menu's time entry routing; travel readings. */
public class TimeEntryTest extends AppHarness {

    @Test
    public void clockInFormShowsTheOptionsAndPostsTheChoices() {
        PayStatementsActivity pay = logIn("ACME1", "Acme Widgets", false, "jdoe", "Passw0rd!", PayStatementsActivity.class);
        TimeEntryActivity form = openTimeEntry(pay, TimeEntryActivity.class);
        // Two rows mean the history has loaded; the list shows the newest event first.
        waitUntil("the event list", () -> events(form).size() == 2);
        assertEquals(Arrays.asList("Clock Out", "Clock In"), events(form));
        assertEquals("Regular", selected(form, R.id.spnTimeCode));
        assertEquals("Assembly", selected(form, R.id.spnProjectCode1));
        assertEquals("Shelbyville Warehouse", selected(form, R.id.spnLocations));
        assertEquals("Team Lead", selected(form, R.id.spnPositions));
        // The time code label is hidden while comments and the travel switch show. The odometer
        // start stays hidden until travel is switched on.
        assertFalse(form.findViewById(R.id.timeEntryTimeCodeLabel).isShown());
        assertTrue(form.findViewById(R.id.commentsTextView).isShown());
        // The custom fields are added as children of customFieldLayout, and child 0 is the first
        // one, identified by its hint.
        EditText jobNumber = (EditText) ((ViewGroup) form.findViewById(R.id.customFieldLayout)).getChildAt(0);
        assertEquals("Job Number", jobNumber.getHint().toString());
        assertTrue(form.findViewById(R.id.travelEntrySwitch).isShown());
        assertFalse(form.findViewById(R.id.odometerStartTextView).isShown());

        ((Spinner) form.findViewById(R.id.spnProjectCode1)).setSelection(1);
        setText(form, R.id.commentsTextView, "Morning shift");
        jobNumber.setText("J-77");
        click(form, R.id.btnClockIn);
        // Clocking in replaces the form with the clocked-in screen.
        TimeEntryActivity2 clockedIn = follow(form, TimeEntryActivity2.class);

        JsonObject in = lastEvent();
        assertEquals("Clock In", in.get("eventType").getAsString());
        assertEquals("REG", in.get("timeCodeID").getAsString());
        assertEquals("SHP", in.get("departmentID").getAsString());
        assertEquals("SHB", in.get("locationID").getAsString());
        assertEquals(2, in.get("positionID").getAsInt());
        assertEquals("J-77", in.getAsJsonArray("customFields").get(0).getAsJsonObject().get("value").getAsString());
        assertEquals("Morning shift", in.get("comments").getAsString());
        assertFalse(in.get("isTravelEntry").getAsBoolean());
        // The new Clock In joins the two loaded events at the top, making three.
        waitUntil("the new event in the list", () -> events(clockedIn).size() == 3);
        assertEquals(Arrays.asList("Clock In", "Clock Out", "Clock In"), events(clockedIn));
        assertEquals("Shipping", text(clockedIn, R.id.txtDepartment));
    }

    @Test
    public void clockedInScreenShowsTheSegmentAndPostsLunchTransferAndClockOut() {
        TimeEntryActivity2 screen = openTimeEntry(logIn("ACME1", "Acme Widgets", false, "asmith", "Passw0rd!",
                PayStatementsActivity.class), TimeEntryActivity2.class);
        // The labels fill in from the open clock-in, so waiting on the time code covers the other
        // labels too.
        waitUntil("the clock-in's labels", () -> text(screen, R.id.txtTimeCode).equals("Regular"));
        assertEquals("Assembly", text(screen, R.id.txtDepartment));
        assertEquals("Springfield Plant", text(screen, R.id.txtLocation));
        assertEquals("Assembler", text(screen, R.id.txtPosition));
        // The custom field row is found by tag. It holds a label ending in a colon and a space,
        // and the field's value.
        View custom = screen.findViewById(R.id.labelLayout).findViewWithTag("CustomFieldRow");
        assertEquals("Job Number: ", ((TextView) custom.findViewWithTag("label")).getText().toString());
        assertEquals("J-1042", ((TextView) custom.findViewWithTag("value")).getText().toString());

        // Starting lunch sets the time code to Lunch, turns the button into End Lunch, and hides
        // clock out until lunch ends.
        click(screen, R.id.btnLunch);
        waitUntil("lunch", () -> text(screen, R.id.txtTimeCode).equals("Lunch"));
        assertEquals("End Lunch", text(screen, R.id.btnLunch));
        assertFalse(screen.findViewById(R.id.btnClockOut).isShown());
        assertEquals("Start Lunch", lastEvent().get("eventType").getAsString());

        click(screen, R.id.btnLunch);
        waitUntil("the end of lunch", () -> text(screen, R.id.txtTimeCode).equals("Regular"));
        assertEquals("Lunch", text(screen, R.id.btnLunch));
        assertTrue(screen.findViewById(R.id.btnClockOut).isShown());
        // The end of lunch is identified on the server by its reason, End Lunch.
        assertEquals("End Lunch", lastEvent().get("reason").getAsString());

        click(screen, R.id.btnTransfer);
        AlertDialog departments = latestDialog();
        // The transfer dialog lists two departments, and item 0 is Shipping, posted as SHP.
        assertEquals(2, departments.getListView().getCount());
        shadowOf(departments).clickOnItem(0);
        // The transfer brings the list to four events.
        waitUntil("the transfer", () -> events(screen).size() == 4);
        assertEquals("Shipping", text(screen, R.id.txtDepartment));
        assertEquals("SHP", lastEvent().get("departmentID").getAsString());
        assertEquals("Transfer", lastEvent().get("reason").getAsString());

        click(screen, R.id.btnClockOut);
        follow(screen, TimeEntryActivity.class);
        assertEquals("Clock Out", lastEvent().get("eventType").getAsString());
        // Clocking out clears clockedIn. The default of true makes a missing key fail as well.
        assertFalse(prefs("CompanyPref").getBoolean("clockedIn", true));
    }

    @Test
    public void timeEntryMenuOpensTheClockedInScreenWhileClockedInOrAtLunch() {
        TimeEntryActivity2 in = openTimeEntry(logIn("ACME1", "Acme Widgets", false, "asmith", "Passw0rd!",
                PayStatementsActivity.class), TimeEntryActivity2.class);
        waitUntil("the clock-in", () -> text(in, R.id.txtTimeCode).equals("Regular"));
        click(in, R.id.btnLunch);
        waitUntil("lunch", () -> text(in, R.id.txtTimeCode).equals("Lunch"));

        // At lunch, the menu leads back to the clocked-in screen, which still shows Lunch, and
        // goneForLunch is set.
        TimeEntryActivity2 atLunch = openTimeEntry(in, TimeEntryActivity2.class);
        assertTrue(prefs("CompanyPref").getBoolean("goneForLunch", false));
        waitUntil("the lunch screen", () -> text(atLunch, R.id.txtTimeCode).equals("Lunch"));
        assertEquals("End Lunch", text(atLunch, R.id.btnLunch));
        click(atLunch, R.id.btnLunch);
        waitUntil("the end of lunch", () -> text(atLunch, R.id.txtTimeCode).equals("Regular"));

        // Once lunch has ended, goneForLunch is false and the menu opens the clocked-in screen
        // again.
        TimeEntryActivity2 back = openTimeEntry(atLunch, TimeEntryActivity2.class);
        assertFalse(prefs("CompanyPref").getBoolean("goneForLunch", true));
        waitUntil("the clocked-in screen", () -> text(back, R.id.txtTimeCode).equals("Regular"));
        click(back, R.id.btnClockOut);
        TimeEntryActivity out = follow(back, TimeEntryActivity.class);
        // Once clocked out, the menu opens the clock-in form.
        openTimeEntry(out, TimeEntryActivity.class);
        assertFalse(prefs("CompanyPref").getBoolean("clockedIn", true));
    }

    @Test
    public void lunchAndClockOutTappedBeforeTheEventsLoadArePosted() {
        TimeEntryActivity2 screen = openTimeEntry(logIn("ACME1", "Acme Widgets", false, "asmith", "Passw0rd!",
                PayStatementsActivity.class), TimeEntryActivity2.class);
        // The buttons are tapped without waiting for the event list, so the waits check the server
        // records instead of the list.
        click(screen, R.id.btnLunch);
        waitUntil("lunch", () -> lastEvent().get("eventType").getAsString().equals("Start Lunch"));
        waitUntil("the lunch screen", () -> text(screen, R.id.btnLunch).equals("End Lunch"));
        click(screen, R.id.btnLunch);
        // Only the end of lunch carries a reason on the newest server event, so its appearance
        // marks that post.
        waitUntil("the end of lunch", () -> lastEvent().has("reason"));

        TimeEntryActivity2 back = openTimeEntry(screen, TimeEntryActivity2.class);
        click(back, R.id.btnClockOut);
        follow(back, TimeEntryActivity.class);
        assertEquals("Clock Out", lastEvent().get("eventType").getAsString());
    }

    @Test
    public void travelEntryNeedsOdometerReadingsAboveTheStart() {
        PayStatementsActivity pay = logIn("ACME1", "Acme Widgets", false, "jdoe", "Passw0rd!", PayStatementsActivity.class);
        TimeEntryActivity form = openTimeEntry(pay, TimeEntryActivity.class);
        waitUntil("the options", () -> events(form).size() == 2);
        ((Switch) form.findViewById(R.id.travelEntrySwitch)).setChecked(true);
        // Switching travel on shows the odometer start prefilled with 0.
        assertEquals("0", text(form, R.id.odometerStartTextView));
        // An empty start reading is refused with a toast, and the form stays open.
        setText(form, R.id.odometerStartTextView, "");
        click(form, R.id.btnClockIn);
        assertEquals("Odometer start must be a number", latestToast());
        setText(form, R.id.odometerStartTextView, "1200");
        click(form, R.id.btnClockIn);
        TimeEntryActivity2 screen = follow(form, TimeEntryActivity2.class);
        assertTrue(lastEvent().get("isTravelEntry").getAsBoolean());
        assertEquals(1200, lastEvent().get("odometerStart").getAsInt());
        waitUntil("the clock-in", () -> events(screen).size() == 3);

        click(screen, R.id.btnTransfer);
        shadowOf(latestDialog()).clickOnItem(0);
        // A transfer during travel asks for the odometer reading. The dialog shows the current
        // start of 1200, and the typed 1250 becomes the next segment's odometerStart.
        submitOdometer("Odometer Start: 1200", "1250");
        waitUntil("the transfer", () -> events(screen).size() == 4);
        assertEquals(1250, lastEvent().get("odometerStart").getAsInt());

        click(screen, R.id.btnClockOut);
        // An end equal to the start, 1250 against 1250, is refused: the toast shows and the newest
        // event is still the transfer.
        submitOdometer("Odometer Start: 1250", "1250");
        assertEquals("Odometer End must be greater than Odometer Start", latestToast());
        assertEquals("Transfer", lastEvent().get("reason").getAsString());
        click(screen, R.id.btnClockOut);
        // 1301 is above 1250, so clock out is posted with odometerEnd 1301 and the form returns.
        submitOdometer("Odometer Start: 1250", "1301");
        follow(screen, TimeEntryActivity.class);
        assertEquals("Clock Out", lastEvent().get("eventType").getAsString());
        assertEquals(1301, lastEvent().get("odometerEnd").getAsInt());
    }

    /** Taps "Time Entry" in the left drawer of the screen and follows the screen it opens. */
    private static <T extends Activity> T openTimeEntry(Activity from, Class<T> expected) {
        // Scans the drawer's adapter for the item equal to Time Entry and clicks it with its own
        // row view, using the position as the id. If nothing matches, the test fails.
        ListView menu = from.findViewById(R.id.left_drawer);
        Adapter items = menu.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if ("Time Entry".equals(items.getItem(i))) {
                menu.performItemClick(items.getView(i, null, menu), i, i);
                return follow(from, expected);
            }
        }
        throw new AssertionError("No Time Entry in the menu");
    }

    private static String selected(Activity activity, int spinner) {
        // The selected item is converted with toString, so the adapter's objects are compared by
        // the text they produce.
        return ((Spinner) activity.findViewById(spinner)).getSelectedItem().toString();
    }

    /** The event column of the screen's event list, top first. */
    private static List<String> events(Activity activity) {
        ListView list = activity.findViewById(R.id.listView);
        List<String> types = new ArrayList<>();
        // A null adapter yields an empty list, so waits can poll before loading. Each row is built
        // through getView with no recycled view, so rows off screen are read too.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            types.add(((TextView) row.findViewById(R.id.txtRowTimeEvent)).getText().toString());
        }
        return types;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types the end reading into the odometer dialog and submits it. */
    private static void submitOdometer(String startLabel, String end) {
        AlertDialog dialog = latestDialog();
        // The label is checked first, so a wrong carried-over start reading fails here.
        assertEquals(startLabel, ((TextView) dialog.findViewById(R.id.odometerStartLabel)).getText().toString());
        ((EditText) dialog.findViewById(R.id.odometerEndTextView)).setText(end);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the positive button posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JsonObject lastEvent() {
        JsonArray all = server.data().getAsJsonArray("timeEntryEvents");
        // The newest event is the last element, so the array must hold at least one event.
        return all.get(all.size() - 1).getAsJsonObject();
    }
}
