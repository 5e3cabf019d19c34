/*
 * Robolectric UI tests for the manager screens: tasks, reviewing time off requests, the employee
 * list and profile, and clocked-in employees. Most tests log in through the harness as the
 * manager, open a screen from the navigation menu, wait for its list adapter, then drive views
 * with synthetic touches and clicks. They assert on row texts, toasts, dialogs and the JSON the
 * harness server stores. Expected dates are computed from today, so the assertions hold whatever
 * day the tests run. Several tests change server.data() or the CompanyPref preferences before
 * opening a screen, so that the screen reads the changed state when it loads.
 */
package com.mirorio.mobile.android;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mirorio.mobile.android.activity.ClockedInEmployeesActivity;
import com.mirorio.mobile.android.activity.EmployeeProfileActivity;
import com.mirorio.mobile.android.activity.EmployeesActivity;
import com.mirorio.mobile.android.activity.LoginActivity;
import com.mirorio.mobile.android.activity.ManagerTimeOffActivity;
import com.mirorio.mobile.android.activity.ManagerTimeOffRequestActivity;
import com.mirorio.mobile.android.activity.PayStatementsActivity;
import com.mirorio.mobile.android.activity.TasksActivity;
import com.mirorio.mobile.android.activity.TimeOffActivity;
import com.mirorio.mobile.android.fragments.EmployeesOffTodayFragment;
import com.mirorio.mobile.android.fragments.TimeOffRequestsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J24 tasks, J25 manager time off, J26 approve or deny, J27 employees, J28 profile, J29 clocked in. */
public class ManagerScreensTest extends AppHarness {

    /**
     * Guid of the pending request that openAlicesRequest expects first in the manager's list;
     * storedRequest uses it to read the review fields the server kept.
     */
    private static final String ALICES_REQUEST = "7a1e0c52-0001-4c1e-9d00-000000000001";

    /**
     * Passes the manager fixture's company and credentials to the harness login and returns the
     * pay statements screen, where most tests begin their menu navigation.
     */
    private PayStatementsActivity logInAsJohn() {
        return logIn("ACME1", "Acme Widgets", false, "jdoe", "Passw0rd!", PayStatementsActivity.class);
    }

    /** A date that many days from today, as the given pattern shows it. */
    private static String day(int inDays, String pattern) {
        // Builds on LocalDate.now(), so zero gives today and positive offsets give later days; the
        // pattern decides whether the year is shown, with two or four digits.
        return LocalDate.now().plusDays(inDays).format(DateTimeFormatter.ofPattern(pattern));
    }

    /**
     * The adapter being set is taken as the sign that the asynchronous load has delivered rows;
     * the row count is not checked, so callers that need a count wait for it themselves.
     */
    private static ListView filledList(Activity activity, int id) {
        ListView list = activity.findViewById(id);
        waitUntil("the list", () -> list.getAdapter() != null);
        return list;
    }

    private static <T extends Fragment> T page(ManagerTimeOffActivity screen, Class<T> type) {
        // Pager pages are created by the fragment manager on their own schedule, so this first
        // waits until a fragment of the type exists before taking it.
        waitUntil(type.getSimpleName(), () -> screen.getSupportFragmentManager().getFragments().stream().anyMatch(type::isInstance));
        // Takes the first fragment of the type; the Optional is read without a check because the
        // wait above only finishes once a match exists.
        return type.cast(screen.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    private static ListView filledList(ListFragment fragment) {
        // Same idea as the activity overload, but for a ListFragment, whose adapter is read
        // through getListAdapter.
        waitUntil("the list", () -> fragment.getListAdapter() != null);
        return fragment.getListView();
    }

    private static void tapRow(ListView list, int position) {
        // Builds a fresh row view from the adapter instead of using an on-screen child, so any
        // position can be clicked even if it is not laid out; the position doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Idling the main looper runs the work the click posted, such as starting the next
        // activity, before the caller checks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JsonObject storedRequest(String guid) {
        // A linear scan of the stored requests by guid; the first match is returned.
        for (JsonElement e : server.data().getAsJsonArray("timeOffRequests")) {
            if (guid.equals(e.getAsJsonObject().get("guid").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        // An AssertionError makes a missing request fail the test with its guid in the message,
        // rather than with a null later on.
        throw new AssertionError("No request " + guid);
    }

    /** Opens Alice Smith's pending request from the manager's time off requests. */
    private ManagerTimeOffRequestActivity openAlicesRequest(ManagerTimeOffActivity screen) {
        ListView requests = filledList(page(screen, TimeOffRequestsFragment.class));
        // Checking the first row before tapping means a change in list order fails here instead of
        // quietly opening another employee's request.
        assertTrue(rowTexts(requests).get(0).startsWith("Alice Smith | "));
        tapRow(requests, 0);
        return follow(screen, ManagerTimeOffRequestActivity.class);
    }

    /** Others off near Alice's request (today+7, Springfield, Assembly): Dana and Carlos report to John, Evan to Carlos. */
    private void storeOthersOffNearAlicesRequest() {
        // The day offsets 8, 9 and 10 are the ones offRow later uses, so each stored request
        // appears as a single-day row in the nearby list.
        storeTimeOffRequest(1004, "PTO", 8, 8, "Approved");  // Dana Lee: Shelbyville, Shipping
        storeTimeOffRequest(1005, "PTO", 9, 8, "Approved");  // Evan Park: Shelbyville, Assembly, indirect
        storeTimeOffRequest(1003, "PTO", 10, 8, "Pending");  // Carlos Rivera: Springfield, Shipping
    }

    private static String offRow(String name, int inDays, String status) {
        // Matches the nearby list's format, where the separator after the start date is "- " with
        // a space; the manager's request list uses "-" without one. Example: offRow for 8 days out
        // gives name, the start as MM/dd, "- ", the same day as MM/dd/yy, then the status.
        return name + " | " + day(inDays, "MM/dd") + "- " + day(inDays, "MM/dd/yy") + " | " + status;
    }

    /**
     * Sends down, move and up 10 ms apart at y 20, starting at x 300; a distance of -200 goes
     * through x 300, 200 and 100, which is a left swipe, and a positive distance swipes right.
     */
    private static void swipe(View row, float distance) {
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 20, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300 + distance / 2, 20, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300 + distance, 20, 0));
        // The idle lets handlers and animations that the gesture posted run, so visibility checks
        // afterwards see the settled state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A down and an up at the same point, 50 ms apart and with no move, so the row reads it as a
     * tap rather than a swipe.
     */
    private static void tap(View row) {
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 30, 20, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 30, 20, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tasksListTheTasksOpenATimeOffRequestAndDeleteASwipedTask() {
        TasksActivity tasks = openFromMenu(logInAsJohn(), "Tasks", TasksActivity.class);
        // Expected order: the two plain messages first, then the two time off tasks, each with its
        // dates formatted from today.
        ListView list = filledList(tasks, R.id.taskList);
        assertEquals(Arrays.asList(
                "Please review the updated employee handbook Visit portal.example to review this.",
                "Timesheets for your team are due Friday Visit portal.example to review this.",
                "Time off request from Alice Smith for " + day(7, "MM/dd/yyyy") + " - " + day(8, "MM/dd/yyyy")
                        + " Click here to review it.",
                "Time off request from Evan Park for " + day(2, "MM/dd/yyyy") + " Click here to review it."),
                rowTexts(list));

        // Child 2 is the first time off task; getChildAt indexes laid-out children, which matches
        // adapter positions only while the list is scrolled to the top.
        tap(list.getChildAt(2));
        ManagerTimeOffRequestActivity request = follow(tasks, ManagerTimeOffRequestActivity.class);
        assertEquals("Name: Alice Smith", text(request, R.id.request_name));

        View handbook = list.getChildAt(0);
        // A left swipe of 200 pixels is what reveals the row's delete button.
        swipe(handbook, -200);
        View delete = handbook.findViewById(R.id.deleteTaskButton);
        assertTrue(delete.isShown());
        delete.performClick();
        // After the delete the list is reloaded, so the test waits for the count to drop from four
        // to three.
        waitUntil("the reloaded tasks", () -> list.getAdapter().getCount() == 3);
        assertTrue(rowTexts(list).get(0).startsWith("Timesheets for your team"));
        // Checking the server's messages shows the delete reached the server and did not only
        // remove the row from the view.
        assertFalse(server.data().getAsJsonArray("messages").toString().contains("handbook"));
    }

    @Test
    public void managerTimeOffShowsPendingRequestsAndEmployeesOffToday() {
        ManagerTimeOffActivity screen = openFromMenu(logInAsJohn(), "Time Off Requests", ManagerTimeOffActivity.class);
        TabLayout tabs = screen.findViewById(R.id.tabs);
        assertEquals("Time Off Requests", tabs.getTabAt(0).getText());
        assertEquals("Employees Off Today", tabs.getTabAt(1).getText());
        // The pager must use TimeOffPagerAdapter, which supplies the two tabs checked above.
        assertTrue(((ViewPager) screen.findViewById(R.id.pager)).getAdapter() instanceof TimeOffPagerAdapter);

        TimeOffRequestsFragment requests = page(screen, TimeOffRequestsFragment.class);
        ListView list = filledList(requests);
        CheckBox indirect = requests.getView().findViewById(R.id.ckbxIndirectFilter);
        assertTrue(indirect.isShown());
        // Turning on the indirect filter adds indirect reports' requests; two rows are expected
        // once it is on.
        indirect.performClick();
        waitUntil("indirect requests", () -> list.getAdapter().getCount() == 2);
        // Rows are ordered by start date, the request 2 days out before the one 7 days out; the
        // two-day request shows 16.0 hours against 8.0 for the one-day request.
        assertEquals(Arrays.asList("Evan Park | " + day(2, "MM/dd") + "-" + day(2, "MM/dd/yy") + " | 8.0",
                "Alice Smith | " + day(7, "MM/dd") + "-" + day(8, "MM/dd/yy") + " | 16.0"), rowTexts(list));
        tapRow(list, 1);
        ManagerTimeOffRequestActivity request = follow(screen, ManagerTimeOffRequestActivity.class);
        assertEquals("Name: Alice Smith", text(request, R.id.request_name));

        tabs.getTabAt(1).select();
        // Selecting a tab posts the pager change, so the looper is idled before the current item
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.pager)).getCurrentItem());
        ListView off = filledList(page(screen, EmployeesOffTodayFragment.class));
        // Only employee 1004 has a request for today in the fixture data.
        assertEquals(Collections.singletonList("Dana Lee | " + day(0, "MM/dd") + "-" + day(0, "MM/dd/yy") + " | 8.0"),
                rowTexts(off));
    }

    @Test
    public void backFromTheLoginAfterLoggingOutLeavesNoSpinnerOnTheRequests() {
        PayStatementsActivity pay = logInAsJohn();
        ListView menu = pay.findViewById(R.id.left_drawer);
        // Taps the drawer item directly rather than using openFromMenu, so that the started intent
        // can be built into an ActivityController whose lifecycle this test drives by hand.
        tapRow(menu, rowTexts(menu).indexOf("Time Off Requests"));
        ActivityController<ManagerTimeOffActivity> screen =
                Robolectric.buildActivity(ManagerTimeOffActivity.class, shadowOf(pay).getNextStartedActivity()).setup();
        filledList(page(screen.get(), TimeOffRequestsFragment.class));
        // A dialog was shown while the requests loaded; this checks it is hidden once the list is
        // filled.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        click(screen.get(), R.id.logoutView);
        follow(screen.get(), LoginActivity.class);
        // Back on the login screen brings the requests to the front again, with no workspace.
        screen.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void approvingARequestStoresItWithTheCommentsForTheEmployeeToSee() {
        storeOthersOffNearAlicesRequest();
        ManagerTimeOffActivity screen = openFromMenu(logInAsJohn(), "Time Off Requests", ManagerTimeOffActivity.class);
        ManagerTimeOffRequestActivity request = openAlicesRequest(screen);
        // The request screen shows the range as MM/dd, then "- ", then MM/dd/yy.
        assertEquals("Date: " + day(7, "MM/dd") + "- " + day(8, "MM/dd/yy"), text(request, R.id.request_date));
        assertEquals("Type: Paid Time Off - PTO", text(request, R.id.request_type));
        assertEquals("Total Hours: 16.0", text(request, R.id.request_hours));
        assertEquals("Available PTO Balance: 40.0", text(request, R.id.request_available_pto));

        // All four filters start checked: nobody else in Alice's department and location is approved off.
        waitUntil("the nearby list", () -> text(request, R.id.txt_empty_listview).equals(request.getString(R.string.no_employees_pto_within_7_days)));
        ListView near = request.findViewById(R.id.listview_employeesOffWithin7Days);
        // Each click unchecks one filter; the test waits for a new adapter object rather than a
        // count, because a reload can leave the count unchanged.
        for (int id : new int[] {R.id.filter_department, R.id.filter_location, R.id.filter_direct_subordinates, R.id.filter_approved_only}) {
            ListAdapter before = near.getAdapter();
            click(request, id);
            waitUntil("the list to reload", () -> near.getAdapter() != before);
        }
        // With all four filters off, all three stored requests appear, including the pending one.
        assertEquals(3, near.getAdapter().getCount());
        assertEquals(Arrays.asList(offRow("Dana Lee", 8, "Approved"), offRow("Evan Park", 9, "Approved"),
                offRow("Carlos Rivera", 10, "Pending")), rowTexts(near));
        // Filter choices persist in CompanyPref; the default of true in getBoolean means this
        // passes only if false was actually stored.
        assertFalse(prefs("CompanyPref").getBoolean("FilterDepartment", true));

        setText(request, R.id.timeOffComments, "Have a good trip");
        click(request, R.id.btnApprove);
        // Approving closes the screen only after the server replies, so the test waits for
        // finishing before it reads the toast and stored fields.
        waitUntil("the screen to close", request::isFinishing);
        assertEquals("Approved time off request.", latestToast());
        assertEquals("Approved", storedRequest(ALICES_REQUEST).get("reviewStatus").getAsString());
        assertEquals("Have a good trip", storedRequest(ALICES_REQUEST).get("reviewComments").getAsString());

        // Logs out and back in as the requester to see the approved status and hours from the
        // employee's own time off list.
        click(screen, R.id.logoutView);
        LoginActivity login = follow(screen, LoginActivity.class);
        typeLogin(login, "asmith", "Passw0rd!");
        TimeOffActivity alices = openFromMenu(follow(login, PayStatementsActivity.class), "Time Off", TimeOffActivity.class);
        ListView own = filledList(alices, R.id.listView3);
        assertEquals(day(7, "MM/dd/yyyy") + " | 09:00 AM | 16.0 | Approved", rowTexts(own).get(0));
    }

    @Test
    public void employeesAreListedByLastNameAndFoundByNameOrNativeId() {
        EmployeesActivity employees = openFromMenu(logInAsJohn(), "Employees", EmployeesActivity.class);
        ListView list = filledList(employees, R.id.employeeList);
        // Sorted by last name: Lee, Rivera, Smith.
        assertEquals(Arrays.asList("Dana Lee", "Carlos Rivera", "Alice Smith"), rowTexts(list));

        // Search matches regardless of case, so "SMI" finds Smith.
        setText(employees, R.id.searchEmployee, "SMI");
        assertEquals(Collections.singletonList("Alice Smith"), rowTexts(list));
        // The search also matches the employee's ID shown on the profile, ignoring case: "e1004"
        // finds E1004.
        setText(employees, R.id.searchEmployee, "e1004");
        assertEquals(Collections.singletonList("Dana Lee"), rowTexts(list));

        // Row 0 of the filtered list is the single match, not the first row of the full list.
        tapRow(list, 0);
        EmployeeProfileActivity profile = follow(employees, EmployeeProfileActivity.class);
        // A non-empty hire date is taken as the sign that the profile has loaded.
        waitUntil("the profile", () -> text(profile, R.id.employeeHireDate).length() > 0);
        assertEquals("Dana Lee", text(profile, R.id.employeeName));
        assertEquals("E1004", text(profile, R.id.employeeID));
    }

    @Test
    public void employeeProfileShowsTheEmployeesDetailsAndPicture() {
        EmployeesActivity employees = openFromMenu(logInAsJohn(), "Employees", EmployeesActivity.class);
        // Row 0 of the unfiltered list is employee 1004, first by last name.
        tapRow(filledList(employees, R.id.employeeList), 0);
        EmployeeProfileActivity profile = follow(employees, EmployeeProfileActivity.class);
        waitUntil("the profile", () -> text(profile, R.id.employeeHireDate).length() > 0);
        assertEquals("Jan 11, 2021", text(profile, R.id.employeeHireDate));
        assertEquals("Shelbyville Warehouse", text(profile, R.id.employeeWorkLocation));
        assertEquals("Shipping", text(profile, R.id.employeeDepartment));
        assertEquals("Assembler", text(profile, R.id.employeePosition));
        assertEquals("John Doe", text(profile, R.id.employeeSupervisor));
        assertEquals("May 30, 1995", text(profile, R.id.employeeBirthDate));
        assertEquals("5 Harbor Road\nShelbyville, IL 62565", text(profile, R.id.employeeAddress));
        assertEquals("dlee@acme-widgets.example", text(profile, R.id.employeeEmail));
        assertEquals("217-555-0131", text(profile, R.id.employeePhone));
        assertEquals("Sam Lee", text(profile, R.id.employeeEmergencyName));
        assertEquals("217-555-0132", text(profile, R.id.employeeEmergencyPhone));

        ImageView picture = profile.findViewById(R.id.image_emp_photo);
        waitUntil("the picture", () -> picture.getDrawable() instanceof BitmapDrawable);
        // Compares one pixel with a fixed colour, so a placeholder drawable that is not the
        // fetched picture fails.
        assertEquals(Color.parseColor("#27AE60"), ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(10, 10));
    }

    @Test
    public void aProfileTheServerRefusesIsToldAndLeavesNoLoadingDialog() {
        EmployeesActivity employees = openFromMenu(logInAsJohn(), "Employees", EmployeesActivity.class);
        ListView list = filledList(employees, R.id.employeeList);
        // Dana Lee, first in the list, has moved to a manager in another company since it loaded
        for (JsonElement e : server.data().getAsJsonArray("employees")) {
            if (e.getAsJsonObject().get("employeeID").getAsInt() == 1004) {
                e.getAsJsonObject().addProperty("managerID", 2001);
            }
        }
        tapRow(list, 0);
        follow(employees, EmployeeProfileActivity.class);
        waitUntil("the refusal", () -> "Unable to load information.".equals(latestToast()));
        // The loading dialog shown for the profile must be hidden after the refusal.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void employeeScreensRestoredWithoutAWorkspaceShowNoLoadingDialog() {
        // the app came back on these screens after a restart: logged in, no workspaces loaded
        prefs("CompanyPref").edit().putBoolean("isLoggedIn", true).commit();
        // assertNull means no dialog was ever created, which is stricter than one that was shown
        // and then hidden.
        launch(EmployeesActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
        launch(ClockedInEmployeesActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** The last clock-in of an employee as the list shows it: the time today, else the day and time. */
    private String lastClockIn(int employeeId) {
        // Keeps the latest Clock In event for the employee; the employee must have at least one,
        // because a null date cannot be formatted.
        Date latest = null;
        for (JsonElement e : server.data().getAsJsonArray("timeEntryEvents")) {
            JsonObject event = e.getAsJsonObject();
            // eventTime is parsed as an ISO-8601 instant.
            Date time = Date.from(Instant.parse(event.get("eventTime").getAsString()));
            if (event.get("employeeID").getAsInt() == employeeId && "Clock In".equals(event.get("eventType").getAsString())
                    && (latest == null || time.after(latest))) {
                latest = time;
            }
        }
        // Compares calendar days in the default time zone and locale, as the list does.
        SimpleDateFormat day = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
        boolean today = day.format(new Date()).equals(day.format(latest));
        // A clock-in today shows only the time; an earlier one shows the month and day, a line
        // break, then the time.
        return new SimpleDateFormat(today ? "h:mm a" : "MMM dd\nh:mm a", Locale.getDefault()).format(latest);
    }

    @Test
    public void clockedInEmployeesShowTheirLastClockInAndIndirectReportsOnRequest() {
        ClockedInEmployeesActivity clockedIn = openFromMenu(logInAsJohn(), "Clocked In Employees", ClockedInEmployeesActivity.class);
        ListView list = filledList(clockedIn, R.id.employeeList);
        // Two direct reports are clocked in, each row ending with the entry type, REG or Lunch.
        assertEquals(Arrays.asList("Alice Smith | " + lastClockIn(1002) + " | REG", "Dana Lee | " + lastClockIn(1004) + " | Lunch"),
                rowTexts(list));

        CheckBox indirect = clockedIn.findViewById(R.id.ckbxIndirectFilter);
        assertTrue(indirect.isShown());
        // The indirect filter adds employee 1005, who is listed first.
        indirect.performClick();
        waitUntil("indirect reports", () -> list.getAdapter().getCount() == 3);
        assertEquals("Evan Park | " + lastClockIn(1005) + " | REG", rowTexts(list).get(0));
    }

    @Test
    public void aTaskThatIsNoTimeOffRequestPointsToThePortalAndSwipingRightHidesDelete() {
        TasksActivity tasks = openFromMenu(logInAsJohn(), "Tasks", TasksActivity.class);
        ListView list = filledList(tasks, R.id.taskList);
        // Child 1 is a plain message, not a time off request.
        View timesheets = list.getChildAt(1);
        tap(timesheets);
        assertEquals("Please visit portal.example to take action on this task", latestToast());
        // A plain message starts no activity; it only shows the toast above.
        assertNull(shadowOf(tasks).getNextStartedActivity());

        View delete = timesheets.findViewById(R.id.deleteTaskButton);
        // The left swipe shows the delete button and the right swipe of the same length hides it
        // again.
        swipe(timesheets, -200);
        assertTrue(delete.isShown());
        swipe(timesheets, 200);
        assertFalse(delete.isShown());
    }

    @Test
    public void employeesOffTodayAreTheApprovedRequestsSortedByName() {
        // Employee 1004 is already off today in the fixture; the pending request stored here must
        // not appear.
        storeTimeOffRequest(1003, "PTO", 0, 8, "Approved");  // Carlos Rivera
        storeTimeOffRequest(1002, "PTO", 0, 8, "Pending");   // Alice Smith
        ManagerTimeOffActivity screen = openFromMenu(logInAsJohn(), "Time Off Requests", ManagerTimeOffActivity.class);
        ListView off = filledList(page(screen, EmployeesOffTodayFragment.class));
        String today = day(0, "MM/dd") + "-" + day(0, "MM/dd/yy");
        // Ordered by name as displayed: Carlos before Dana, although by last name Lee comes before
        // Rivera.
        assertEquals(Arrays.asList("Carlos Rivera | " + today + " | 8.0", "Dana Lee | " + today + " | 8.0"), rowTexts(off));
    }

    @Test
    public void eachFilterNarrowsWhoElseIsOffNearTheRequest() {
        storeOthersOffNearAlicesRequest();
        // All filters are stored as off before the screen opens, so the list starts with all three
        // requests.
        prefs("CompanyPref").edit().putBoolean("FilterDepartment", false).putBoolean("FilterLocation", false)
                .putBoolean("FilterDirectSubordinates", false).putBoolean("FilterApprovedOnly", false).commit();
        ManagerTimeOffActivity screen = openFromMenu(logInAsJohn(), "Time Off Requests", ManagerTimeOffActivity.class);
        ManagerTimeOffRequestActivity request = openAlicesRequest(screen);
        ListView near = request.findViewById(R.id.listview_employeesOffWithin7Days);
        waitUntil("everyone off nearby", () -> near.getAdapter() != null && near.getAdapter().getCount() == 3);

        String dana = offRow("Dana Lee", 8, "Approved");
        String evan = offRow("Evan Park", 9, "Approved");
        String carlos = offRow("Carlos Rivera", 10, "Pending");
        int[] filters = {R.id.filter_department, R.id.filter_location, R.id.filter_direct_subordinates, R.id.filter_approved_only};
        // The rows expected with only that filter on: department keeps 1005 (same department),
        // location keeps 1003 (same location), direct keeps 1004 and 1003, approved keeps 1004 and
        // 1005.
        String[][] shown = {{evan}, {carlos}, {dana, carlos}, {dana, evan}};
        for (int i = 0; i < filters.length; i++) {
            click(request, filters[i]);
            List<String> expected = Arrays.asList(shown[i]);
            waitUntil("the list under filter " + i, () -> near.getAdapter().getCount() == expected.size());
            assertEquals(expected, rowTexts(near));
            // Clicks the filter again to turn it off and waits for all three rows, so that each
            // filter is tested on its own.
            click(request, filters[i]);
            waitUntil("everyone again", () -> near.getAdapter().getCount() == 3);
        }
    }

    @Test
    public void denyingLeavesAtOnceAndAnAlreadyReviewedRequestStaysOpenWithTheServersReason() {
        ManagerTimeOffActivity screen = openFromMenu(logInAsJohn(), "Time Off Requests", ManagerTimeOffActivity.class);
        ManagerTimeOffRequestActivity request = openAlicesRequest(screen);
        setText(request, R.id.timeOffComments, "Inventory week");
        click(request, R.id.btnDeny);
        // Checked without waiting: denying closes the screen before the server replies, unlike
        // approving.
        assertTrue(request.isFinishing());
        waitUntil("the decision", () -> "Denied time off request.".equals(latestToast()));
        assertEquals("Denied", storedRequest(ALICES_REQUEST).get("reviewStatus").getAsString());
        assertEquals("Inventory week", storedRequest(ALICES_REQUEST).get("reviewComments").getAsString());

        // The list was not reloaded, so the request is still there to approve.
        ManagerTimeOffRequestActivity again = openAlicesRequest(screen);
        click(again, R.id.btnApprove);
        // The server refuses a second review of the request; the screen stays open and the stored
        // status stays Denied.
        waitUntil("the refusal", () -> "This request was already denied.".equals(latestToast()));
        assertFalse(again.isFinishing());
        assertEquals("Denied", storedRequest(ALICES_REQUEST).get("reviewStatus").getAsString());
    }

    @Test
    public void indirectReportsFollowTheRightsOfEachManagerModule() {
        // Takes the first employee in the fixture as the manager and withdraws the indirect right
        // from the first of its manager modules only.
        JsonObject john = server.data().getAsJsonArray("employees").get(0).getAsJsonObject();
        john.getAsJsonArray("managerModules").get(0).getAsJsonObject().addProperty("mayViewIndirectSubordinates", false);
        storeOthersOffNearAlicesRequest();
        prefs("CompanyPref").edit().putBoolean("FilterDepartment", false).putBoolean("FilterLocation", false)
                .putBoolean("FilterDirectSubordinates", false).putBoolean("FilterApprovedOnly", false).commit();

        ManagerTimeOffActivity screen = openFromMenu(logInAsJohn(), "Time Off Requests", ManagerTimeOffActivity.class);
        // Without that right the indirect checkbox on the requests page is hidden.
        assertFalse(page(screen, TimeOffRequestsFragment.class).getView().findViewById(R.id.ckbxIndirectFilter).isShown());
        ManagerTimeOffRequestActivity request = openAlicesRequest(screen);
        // The direct subordinates filter is hidden too, and employee 1005, an indirect report, is
        // left out even with every filter off.
        assertFalse(request.findViewById(R.id.lay_direct_subordinates).isShown());
        ListView near = request.findViewById(R.id.listview_employeesOffWithin7Days);
        waitUntil("the nearby list", () -> near.getAdapter() != null);
        assertEquals(Arrays.asList(offRow("Dana Lee", 8, "Approved"), offRow("Carlos Rivera", 10, "Pending")), rowTexts(near));

        // Time entry keeps its own right to see indirect reports.
        ClockedInEmployeesActivity clockedIn = openFromMenu(screen, "Clocked In Employees", ClockedInEmployeesActivity.class);
        // The clocked-in screen still shows its indirect checkbox, because only the first module
        // lost the right.
        assertTrue(clockedIn.findViewById(R.id.ckbxIndirectFilter).isShown());
    }
}
