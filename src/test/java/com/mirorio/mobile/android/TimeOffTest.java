/*
 * Drives the time off list screen and the request form against the harness's test server, then
 * checks what is shown and what the server stored. Each test seeds or edits `server.data()` before
 * `openTimeOff` logs in, because the screens read that data when they load. The form is filled
 * through `fillForm`, which opens and confirms the real date and time picker dialogs. Stored
 * requests are then counted with `storedRequestsOf`. The helpers that touch views idle the main
 * looper afterwards, so dialogs and selection callbacks have run before the next assertion reads
 * them.
 */
package com.mirorio.mobile.android;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mirorio.mobile.android.activity.PayStatementsActivity;
import com.mirorio.mobile.android.activity.TimeOffActivity;
import com.mirorio.mobile.android.activity.TimeOffActivity2;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J22 time off balances and own requests, J23 request time off. */
public class TimeOffTest extends AppHarness {

    /**
     * Month/day/year pattern the screens use for dates; `shown` formats with it so expected row
     * texts follow the real current date.
     */
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    /**
     * Logs in, opens Time Off from the menu and returns only once the request list has an adapter.
     * Tests can therefore assert rows and balances straight away.
     */
    private TimeOffActivity openTimeOff(String user) {
        PayStatementsActivity pay = logIn("ACME1", "Acme Widgets", false, user, "Passw0rd!", PayStatementsActivity.class);
        TimeOffActivity timeOff = openFromMenu(pay, "Time Off", TimeOffActivity.class);
        waitUntil("the requests", () -> listOf(timeOff).getAdapter() != null);
        return timeOff;
    }

    private static ListView listOf(TimeOffActivity timeOff) {
        return timeOff.findViewById(R.id.listView3);
    }

    /**
     * Today plus `inDays` days in the shown pattern; `shown(-40)` is the date forty days ago, and
     * a negative value gives a past date.
     */
    private static String shown(int inDays) {
        return LocalDate.now().plusDays(inDays).format(SHOWN);
    }

    /**
     * Walks the server's whole `timeOffRequests` array and keeps, in stored order, each entry
     * whose `employeeId` equals the one passed. The list is empty when none match.
     */
    private List<JsonObject> storedRequestsOf(int employeeId) {
        List<JsonObject> found = new ArrayList<>();
        server.data().getAsJsonArray("timeOffRequests").forEach(e -> {
            if (e.getAsJsonObject().get("employeeId").getAsInt() == employeeId) {
                found.add(e.getAsJsonObject());
            }
        });
        return found;
    }

    /**
     * Sends a DOWN and then an UP event at (1,1) with one timestamp, instead of using `click()`.
     * It then idles the main looper so that whatever the view opens is already showing when the
     * caller reads `ShadowDialog.getLatestDialog()`.
     */
    private static void touchUp(TimeOffActivity2 form, int id) {
        long now = SystemClock.uptimeMillis();
        form.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        form.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the picker on the given field, sets the date and presses its positive button; the
     * caller relies on the picker being the most recent dialog.
     */
    private static void pickDate(TimeOffActivity2 form, int id, LocalDate date) {
        touchUp(form, id);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // `DatePickerDialog` months count from 0 while `getMonthValue` counts from 1, so March (3)
        // is passed as 2.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Always targets the start time field; with (9, 30) the form then shows "09:30 AM".
     */
    private static void pickTime(TimeOffActivity2 form, int hour, int minute) {
        touchUp(form, R.id.edtStartTime);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the request form: start and end in that many days, 9:30 AM, the hours. */
    private static void fillForm(TimeOffActivity2 form, int startInDays, int endInDays, String hours) {
        // Both dates are picked before the time and the hours, each through its own dialog, so a
        // failure in one picker stops the fill at that field.
        pickDate(form, R.id.edtStartDate, LocalDate.now().plusDays(startInDays));
        pickDate(form, R.id.edtEndDate, LocalDate.now().plusDays(endInDays));
        pickTime(form, 9, 30);
        setText(form, R.id.edtHours, hours);
    }

    @Test
    public void timeOffShowsTheBalancesAndRequestsOfTheChosenCodeNewestFirst() {
        // Seeds one denied PTO request 40 days back and one pending SICK request 3 days ahead for
        // the first employee, before logging in so the screen loads them.
        storeTimeOffRequest(1001, "PTO", -40, 8, "Denied");
        storeTimeOffRequest(1001, "SICK", 3, 4, "Pending");
        TimeOffActivity timeOff = openTimeOff("jdoe");

        Spinner codes = timeOff.findViewById(R.id.spnTimeOffCode1);
        // The first code is selected on open, and the spinner can be clicked because more than one
        // code exists (compare the last test).
        assertEquals("Paid Time Off - PTO", codes.getSelectedItem());
        assertTrue(codes.isClickable());
        assertTrue(timeOff.findViewById(R.id.availableBalanceSection).isShown());
        // With 80.00 current, the expected 64.00 equals 80 less the 16 approved hours in the first
        // row; the later SICK figures, 40.00 less the 4 pending hours, give 36.00 the same way.
        assertEquals("80.00", text(timeOff, R.id.textCurrBal));
        assertEquals("64.00", text(timeOff, R.id.txtAvailBal));
        // Rows read "date | time | hours | status", newest start date first, and only requests of
        // the selected code appear; the seeded SICK request is absent here.
        assertEquals(Arrays.asList(shown(14) + " | 08:00 AM | 16.0 | Approved", shown(-40) + " | 08:00 AM | 8.0 | Denied"),
                rowTexts(listOf(timeOff)));

        // Idling lets the spinner's selection callback reload the balances and list before they
        // are read.
        codes.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("40.00", text(timeOff, R.id.textCurrBal));
        assertEquals("36.00", text(timeOff, R.id.txtAvailBal));
        assertEquals(Arrays.asList(shown(3) + " | 08:00 AM | 4.0 | Pending"), rowTexts(listOf(timeOff)));
    }

    @Test
    public void requestingTimeOffStoresItAndADuplicateGoesThroughOnceConfirmed() {
        TimeOffActivity timeOff = openTimeOff("asmith");
        click(timeOff, R.id.btnRequestTimeOff);
        TimeOffActivity2 form = follow(timeOff, TimeOffActivity2.class);
        // The form opens with the balances of the code chosen on the list screen, here the first
        // one for the second user.
        assertEquals("56.00", text(form, R.id.textCurrBal2));
        assertEquals("40.00", text(form, R.id.txtAvailBal2));

        // Only the hours are filled, so the submit is refused locally and no activity is started.
        setText(form, R.id.edtHours, "8");
        click(form, R.id.btnTimeOffSubmit);
        assertEquals("Do not leave any field blank", latestToast());
        assertNull(shadowOf(form).getNextStartedActivity());

        // A lone "." fills every field but is not a number, so the format message is shown instead
        // of a submit.
        fillForm(form, 30, 30, ".");
        click(form, R.id.btnTimeOffSubmit);
        assertEquals(form.getString(R.string.invalid_number_format), latestToast());
        setText(form, R.id.edtHours, "8");
        assertEquals(shown(30), text(form, R.id.txtTimeOffSDate2));
        assertEquals("09:30 AM", text(form, R.id.txtTimeOffSTime2));
        click(form, R.id.btnTimeOffSubmit);
        // A valid submit returns to a new list screen, whose list must load again before its first
        // row is read.
        TimeOffActivity listed = follow(form, TimeOffActivity.class);
        assertEquals(form.getString(R.string.time_off_request_submitted), latestToast());
        waitUntil("the requests", () -> listOf(listed).getAdapter() != null);
        assertEquals(shown(30) + " | 09:30 AM | 8.0 | Pending", rowTexts(listOf(listed)).get(0));
        // The 8 new pending hours bring the available balance from 40.00 to 32.00.
        assertEquals("32.00", text(listed, R.id.txtAvailBal));
        // The user had two stored requests (see the last assertion of the next test), so one
        // submit makes three.
        assertEquals(3, storedRequestsOf(1002).size());

        // Back on the form, the same request again.
        click(form, R.id.btnTimeOffSubmit);
        // Waits until the latest dialog contains the message view, which marks the duplicate
        // question as opposed to a picker.
        waitUntil("the duplicate question", () -> ShadowDialog.getLatestDialog().findViewById(R.id.txtDialog) != null);
        Dialog question = ShadowDialog.getLatestDialog();
        assertEquals(form.getString(R.string.duplicate_request), ((TextView) question.findViewById(R.id.txtDialog)).getText().toString());
        // Confirming the duplicate submits it anyway and again leads to the list screen.
        question.findViewById(R.id.btnDialogOK).performClick();
        follow(form, TimeOffActivity.class);
        List<JsonObject> stored = storedRequestsOf(1002);
        assertEquals(4, stored.size());
        // Entries 2 and 3 are the first request and its duplicate, stored with the same start
        // date.
        assertEquals(stored.get(2).get("startDate"), stored.get(3).get("startDate"));
        assertEquals("Pending", stored.get(3).get("reviewStatus").getAsString());
        // The stored start time is an ISO date (the `LocalDate` string) followed by "T09:30:", so
        // it keeps the picked time of day.
        assertTrue(stored.get(3).get("startTime").getAsString().startsWith(LocalDate.now().plusDays(30) + "T09:30:"));
    }

    @Test
    public void theFormKeepsToTheChosenCodeAndShowsTheServersRefusals() {
        TimeOffActivity timeOff = openTimeOff("asmith");
        ((Spinner) timeOff.findViewById(R.id.spnTimeOffCode1)).setSelection(1);
        // Idle so the SICK selection takes effect before the request button passes it to the form.
        shadowOf(Looper.getMainLooper()).idle();
        click(timeOff, R.id.btnRequestTimeOff);
        TimeOffActivity2 form = follow(timeOff, TimeOffActivity2.class);
        assertEquals("Sick Leave - SICK", ((Spinner) form.findViewById(R.id.spnTimeOffCode2)).getSelectedItem());
        assertEquals("24.00", text(form, R.id.textCurrBal2));
        assertEquals("16.00", text(form, R.id.txtAvailBal2));

        // The end date is one day before the start date; the form sends it and waits for the
        // refusal message.
        fillForm(form, 5, 4, "8");
        click(form, R.id.btnTimeOffSubmit);
        // Polls until the toast matches, because the message can arrive after the click returns.
        waitUntil("the refusal", () -> "The end date must be on or after the start date.".equals(latestToast()));

        // Alice was already off sick 20 days ago.
        fillForm(form, -20, -20, "8");
        click(form, R.id.btnTimeOffSubmit);
        waitUntil("the duplicate question", () -> ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogCancel) != null);
        // Cancelling the duplicate question must neither leave the form nor store anything, so the
        // count stays at the two requests from before.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(form).getNextStartedActivity());
        assertEquals(2, storedRequestsOf(1002).size());
    }

    @Test
    public void workspaceSettingsShapeTheTimeOffScreens() {
        // Edits the first workspace in the server data before login, so the screens load with
        // available balances turned off and one code left.
        JsonObject acme = server.data().getAsJsonArray("workspaces").get(0).getAsJsonObject();
        acme.addProperty("showTimeOffAvailableBalance", false);
        JsonArray codes = acme.getAsJsonObject("timeOff").getAsJsonArray("codes");
        // Removing the second code leaves one, which makes both code spinners unclickable.
        codes.remove(1);
        TimeOffActivity timeOff = openTimeOff("jdoe");
        assertEquals("80.00", text(timeOff, R.id.textCurrBal));
        assertFalse(timeOff.findViewById(R.id.availableBalanceSection).isShown());
        // With a single code the spinner is still shown with its balance but cannot be opened.
        assertFalse(timeOff.findViewById(R.id.spnTimeOffCode1).isClickable());
        click(timeOff, R.id.btnRequestTimeOff);
        TimeOffActivity2 form = follow(timeOff, TimeOffActivity2.class);
        assertEquals("80.00", text(form, R.id.textCurrBal2));
        assertFalse(form.findViewById(R.id.availableBalanceSection).isShown());
        assertFalse(form.findViewById(R.id.spnTimeOffCode2).isClickable());

        // `codes` is the same array held in the server data, so removing the last code here takes
        // effect on the next load without re-seeding.
        codes.remove(0);
        TimeOffActivity none = openFromMenu(form, "Time Off", TimeOffActivity.class);
        // With no codes the screen shows its empty message and hides both the request button and
        // the balances.
        waitUntil("the empty message", () -> none.findViewById(R.id.emptyDataSetLabel).isShown());
        assertFalse(none.findViewById(R.id.btnRequestTimeOff).isShown());
        assertFalse(none.findViewById(R.id.balancesLayout).isShown());
    }
}
