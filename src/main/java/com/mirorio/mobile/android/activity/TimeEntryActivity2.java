/*
 * Runs the screen for an employee who is already clocked in: it shows a live clock, the list of
 * recent time entry events and the details of the current work segment, and it lets the user clock
 * out, start or end lunch, or transfer to another department. On creation it loads the time entry
 * options first and loads the events only after they arrive, because each event's ids are shown by
 * looking them up in those options. Every action posts to the API through OkHttp callbacks, which
 * run off the UI thread, so view changes are sent back with runOnUiThread. The lunch and clock-in
 * states are kept in companyPref. When the segment's element 0 event is a travel entry, an
 * odometer dialog must be completed before the action is posted, and the reading from that dialog
 * is passed on to the posting method.
 */
package com.mirorio.mobile.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mirorio.mobile.android.App;
import com.mirorio.mobile.android.MainActivity;
import com.mirorio.mobile.android.R;
import com.mirorio.mobile.android.Workspaces;
import com.mirorio.mobile.android.api.APIManager;
import com.mirorio.mobile.android.api.model.ClockOutEvent;
import com.mirorio.mobile.android.api.model.IdAndDescription;
import com.mirorio.mobile.android.api.model.TimeEntryEvent;
import com.mirorio.mobile.android.api.model.TimeEntryEventCustomFieldValue;
import com.mirorio.mobile.android.api.model.TimeEntryOptions;
import com.mirorio.mobile.android.api.model.TimeEntryTransferEvent;
import com.mirorio.mobile.android.api.model.Workspace;
import com.sbstrm.appirater.Appirater;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Subclass of MainActivity, which supplies apiManager, companyPref and the progress dialog and
 * toast helpers used throughout, since none of these are declared here; this screen's layout is
 * inflated into the parent's content_frame stub.
 */
public class TimeEntryActivity2 extends MainActivity {
    private SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

    private ListView listView;
    private Button btnTransfer, btnLunch, btnClockOut;
    private TextView txtTimeCode, txtProjectCode, txtLocationDesc, txtPositionDesc, txtCurrTime;
    private EditText commentsTextView;

    /**
     * selectedTimeCode holds the time code of the latest event (its identifier, or the raw "Lunch"
     * id) and is sent with every transfer; selectedDeptDesc holds the current department's
     * description and is left out of the transfer choices.
     */
    private String selectedTimeCode, selectedDeptDesc;

    /**
     * Replaced on each event load by a fixed-size Arrays.asList view; element 0 is read as the
     * latest event everywhere. It starts empty so the isEmpty checks in the click handlers work
     * before the first load.
     */
    private List<TimeEntryEvent> timeEntryEvents;
    /**
     * Starts as a placeholder and is replaced only when options load successfully; the event
     * display, the button visibility and the transfer lookups all read it.
     */
    private TimeEntryOptions timeEntryOptions;
    /**
     * A new clock thread is created on every resume; only the latest one is kept here for onPause
     * to interrupt.
     */
    private Thread timeThread;
    private Dialog transferDialog;
    /**
     * Stays null until the first event load, so the lunch callbacks check it before calling
     * notifyDataSetChanged.
     */
    private CustomBaseAdapter adapter;
    /**
     * Descriptions of every department from the loaded options. The transfer button is shown only
     * when there are more than one: with [A, B] the size is 2 and the button is visible, while
     * with [A] alone there is nowhere to move to and it is hidden.
     */
    private ArrayList<String> departmentKeys;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // inflate replaces the stub with time_entry_2, so it can run only once, and the
        // findViewById calls below find their views only after it.
        ViewStub stub = findViewById(R.id.content_frame);
        stub.setLayoutResource(R.layout.time_entry_2);
        stub.inflate();
        setTitle("Time Entry");

        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        txtTimeCode = findViewById(R.id.txtTimeCode);
        txtProjectCode = findViewById(R.id.txtDepartment);
        txtLocationDesc = findViewById(R.id.txtLocation);
        txtPositionDesc = findViewById(R.id.txtPosition);
        TextView txtTimeZoneInfo = findViewById(R.id.txtTimeZoneInfo);
        btnLunch = findViewById(R.id.btnLunch);
        btnClockOut = findViewById(R.id.btnClockOut);
        btnTransfer = findViewById(R.id.btnTransfer);

        listView = findViewById(R.id.listView);
        txtCurrTime = findViewById(R.id.txtCurrentTime2);
        commentsTextView = findViewById(R.id.commentsTextView);


        // Empty strings rather than null, so the equals check in the transfer handler and the
        // transfer request both work before any event has loaded.
        selectedTimeCode = "";
        selectedDeptDesc = "";

        txtTimeZoneInfo.setText(TimeZone.getDefault().getDisplayName());

        // Placeholder options with empty lists and both features off, so buttons tapped before the
        // server answers find no departments and do nothing.
        timeEntryOptions = new TimeEntryOptions();
        timeEntryOptions.setDepartments(new ArrayList<>());
        timeEntryOptions.setTimeCodes(new ArrayList<>());
        timeEntryOptions.setHasLunchOption(false);
        timeEntryOptions.setHasTransferOption(false);

        departmentKeys = new ArrayList<>();
        timeEntryEvents = new ArrayList<>();
        // Starts the chain of loads, options and then events, each with its own progress dialog.
        refreshTimeEntryOptions();

        btnClockOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Element 0 is treated as the event that started the current work segment. Travel
                // entries need an end reading before clocking out; with no event loaded yet, none
                // is asked for.
                TimeEntryEvent startingEvent = timeEntryEvents.isEmpty() ? null : timeEntryEvents.get(0);
                if (startingEvent != null && startingEvent.isTravelEntry()) {
                    TimeEntryActivity2.this.createOdometerEndDialogForClockOut(startingEvent.getOdometerStart())
                            .show();
                } else {
                    TimeEntryActivity2.this.postClockOutEvent(null);
                }
            }
        });

        // A single button that toggles between starting and ending lunch, depending on the stored
        // goneForLunch flag.
        btnLunch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Workspace workspace = Workspaces.getSelectedWorkspace();
                if (apiManager.isConnected() && workspace != null) {
                    // The flag is written only when a start or end lunch request succeeds, so a
                    // failed call leaves the button in its current mode.
                    if (companyPref.getBoolean("goneForLunch", false)) {
                        Answers.getInstance().logCustom(new CustomEvent("Time Entry Lunch End"));

                        showProgressDialog("Ending Lunch...");
                        apiManager.postEndLunchEvent(new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                hideProgressDialog();
                                displayToast("Failed to end lunch, please try again.");
                                App.logError("Failed to end lunch");
                            }

                            @Override
                            public void onResponse(Call call, final Response response) {
                                hideProgressDialog();
                                final boolean successful = response.isSuccessful();
                                if (!successful) {
                                    App.logError(String.format(Locale.US, "Failed to end lunch with %d", response.code()));
                                }

                                JsonObject json = APIManager.responseToJsonObject(response);
                                final String errorMessage = APIManager.errorMessageFromResponse(json);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!successful) {
                                            Toast.makeText(TimeEntryActivity2.this, errorMessage, Toast.LENGTH_LONG)
                                                    .show();
                                        } else {
                                            // Applies the same rule as the options load: transfer
                                            // is offered only if the option is enabled and at
                                            // least two departments exist.
                                            btnTransfer.setVisibility(
                                                    timeEntryOptions.getHasTransferOption() && departmentKeys.size() > 1 ? View.VISIBLE : View.GONE
                                            );

                                            Appirater.significantEvent(TimeEntryActivity2.this);

                                            btnLunch.setText("Lunch");
                                            btnClockOut.setVisibility(View.VISIBLE);
                                            btnLunch.setBackgroundResource(R.drawable.button_bg2x);

                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                            }

                                            SharedPreferences.Editor prefEdit = companyPref.edit();
                                            prefEdit.putBoolean("goneForLunch", false);
                                            prefEdit.apply();
                                        }
                                        // Runs after both success and failure, so the list shows
                                        // the server's state either way.
                                        RefreshRemoteData();
                                    }
                                });
                            }
                        });

                    } else {
                        // Going to lunch closes a travel segment in the same way clocking out
                        // does, so it asks for an end reading first.
                        TimeEntryEvent startingEvent = timeEntryEvents.isEmpty() ? null : timeEntryEvents.get(0);
                        if (startingEvent != null && startingEvent.isTravelEntry()) {
                            TimeEntryActivity2.this.createOdometerEndDialogForGoingToLunch(startingEvent.getOdometerStart())
                                    .show();
                        } else {
                            postGoingToLunchEvent(null);
                        }
                    }
                } else {
                    // Shown when there is no connection or no workspace is selected; nothing is
                    // posted.
                    Toast.makeText(TimeEntryActivity2.this, R.string.connection_warning, Toast.LENGTH_LONG).show();
                }
            }
        });

        btnTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field into a local and returns early if it is null, so the handler
                // never works on missing options.
                TimeEntryOptions options = timeEntryOptions;
                if (options == null) {
                    return;
                }

                List<IdAndDescription> departments = options.getDepartments();

                // With the placeholder options the list is empty and the tap has no effect.
                if (departments.size() > 0) {
                    Answers.getInstance().logCustom(new CustomEvent("Time Entry Department Transfer"));

                    // Leaves out the current department: with departments A, B and C and B
                    // current, the dialog offers A and C. While selectedDeptDesc is still empty,
                    // every department is offered.
                    ArrayList<String> items = new ArrayList<>();
                    for (IdAndDescription department : departments) {
                        if (!department.getDescription().equals(selectedDeptDesc)) {
                            items.add(department.getDescription());
                        }
                    }

                    // Kept in a field; the list dialog dismisses itself when an item is picked.
                    transferDialog = createDepartmentDialog(items);
                    transferDialog.show();
                }
            }
        });
    }

    /**
     * Called directly by the clock-out button with null, or by the odometer dialog with a reading
     * it has already checked.
     */
    private void postClockOutEvent(String odometerEnd) {
        Workspace workspace = Workspaces.getSelectedWorkspace();
        if (!apiManager.isConnected() || workspace == null) {
            Toast.makeText(TimeEntryActivity2.this, R.string.connection_warning, Toast.LENGTH_LONG).show();
            return;
        }

        Answers.getInstance().logCustom(new CustomEvent("Time Entry Clock Out"));

        showProgressDialog("Clocking Out...");

        ClockOutEvent clockOutEvent = new ClockOutEvent();
        // The comments box is sent with the request whether or not its layout is currently
        // visible.
        clockOutEvent.setComments(commentsTextView.getText().toString());
        try {
            // Integer.parseInt(null) throws NumberFormatException, so a call without a reading
            // sends a null odometer end.
            clockOutEvent.setOdometerEnd(Integer.parseInt(odometerEnd));
        } catch (NumberFormatException ignored) {
            clockOutEvent.setOdometerEnd(null);
        }

        apiManager.postClockOutEvent(clockOutEvent, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideProgressDialog();
                displayToast("Failed to clock out, please try again.");
                App.logError("Failed to clock out");
            }

            @Override
            public void onResponse(Call call, final Response response) {
                hideProgressDialog();
                final boolean successful = response.isSuccessful();
                if (!successful) {
                    App.logError(String.format(Locale.US, "Failed to clock out with %d", response.code()));
                }

                JsonObject json = APIManager.responseToJsonObject(response);
                final String errorMessage = APIManager.errorMessageFromResponse(json);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!successful) {
                            Toast.makeText(TimeEntryActivity2.this, errorMessage, Toast.LENGTH_LONG).show();
                        } else {
                            Appirater.significantEvent(TimeEntryActivity2.this);
                            // On success the clockedIn flag is cleared and the first time entry
                            // screen is opened.
                            SharedPreferences.Editor prefEdit = companyPref.edit();
                            prefEdit.putBoolean("clockedIn", false);
                            prefEdit.apply();

                            Intent intent = new Intent(TimeEntryActivity2.this, TimeEntryActivity.class);
                            startActivity(intent);
                        }
                    }
                });
            }
        });
    }

    /**
     * The odometerStart argument is the end reading typed in the travel dialog: the reading that
     * closes the old segment opens the new one. For example, with a start of 1200 and 1250
     * entered, the transfer is sent with an odometer start of 1250.
     */
    private void postTransferEvent(String departmentDescription, String odometerStart) {

        TimeEntryTransferEvent transferEvent = new TimeEntryTransferEvent();
        transferEvent.setEventTime(new Date());
        transferEvent.setEventType("Transfer");

        // Sends the current time code, so the new segment keeps the time code of the latest event.
        transferEvent.setTimeCodeID(selectedTimeCode);
        List<IdAndDescription> departments = timeEntryOptions.getDepartments();
        // The description was picked from a list built from these same departments, so it is
        // mapped back to a position and the id at that position in allIds is used.
        int departmentIndex = IdAndDescription.indexOfIdWithDescription(departmentDescription, departments);
        List<String> departmentIds = IdAndDescription.allIds(departments);
        transferEvent.setDepartmentID(departmentIds.get(departmentIndex));

        try {
            transferEvent.setOdometerStart(Integer.parseInt(odometerStart));
        } catch (NumberFormatException ignored) {
            transferEvent.setOdometerStart(null);
        }

        // The transfer request and its UI updates are handled in transferToDepartment.
        transferToDepartment(transferEvent, departmentDescription);

    }

    /**
     * This method does no connectivity check of its own; the lunch button checks connectivity
     * before it calls it directly. Unlike clock out, it sends no comments.
     */
    private void postGoingToLunchEvent(String odometerEnd) {
        Answers.getInstance().logCustom(new CustomEvent("Time Entry Lunch Start"));

        showProgressDialog("Starting Lunch...");

        ClockOutEvent clockOutEvent = new ClockOutEvent();
        try {
            // With no reading, parsing fails and the empty catch leaves the odometer end unset on
            // the event.
            clockOutEvent.setOdometerEnd(Integer.parseInt(odometerEnd));
        } catch (NumberFormatException ignored) {

        }
        apiManager.postStartLunchEvent(clockOutEvent, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideProgressDialog();
                displayToast("Failed to start lunch, please try again.");
                App.logError("Failed to start lunch");
            }

            @Override
            public void onResponse(Call call, final Response response) {
                hideProgressDialog();
                final boolean successful = response.isSuccessful();
                if (!successful) {
                    App.logError(String.format(Locale.US, "Failed to start lunch with %d", response.code()));
                }

                JsonObject json = APIManager.responseToJsonObject(response);
                final String errorMessage = APIManager.errorMessageFromResponse(json);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!successful) {
                            Toast.makeText(TimeEntryActivity2.this, errorMessage, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Appirater.significantEvent(TimeEntryActivity2.this);

                            // While the user is at lunch, clock out and transfer are hidden; on a
                            // reload, refreshTimeEntryOptions restores the same state from the
                            // stored flag.
                            btnClockOut.setVisibility(View.GONE);
                            btnTransfer.setVisibility(View.GONE);
                            btnLunch.setText("End Lunch");
                            btnLunch.setBackgroundResource(R.drawable.checkout_btnbg);

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                            SharedPreferences.Editor prefEdit = companyPref.edit();
                            prefEdit.putBoolean("goneForLunch", true);
                            prefEdit.apply();

                            // The list is refreshed only after a successful start; on failure the
                            // screen stays unchanged.
                            RefreshRemoteData();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // fabric event for analytics
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("Time Entry Second")
                .putContentType("Screen")
        );
    }

    /**
     * A user who is not logged in is logged out instead of having a clock started; the check runs
     * before super.onResume.
     */
    @Override
    protected void onResume() {
        if (!companyPref.getBoolean("isLoggedIn", false)) {
            Workspaces.logout(this, companyPref);
        } else {
            Runnable runnable = new CountDownRunner();
            // A fresh thread is needed on each resume because the one from the previous resume was
            // interrupted in onPause and has ended its loop.
            timeThread = new Thread(runnable);
            timeThread.start();

        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (timeThread != null) {
            // Interrupting makes CountDownRunner leave its loop, so the clock stops updating while
            // the screen is paused.
            timeThread.interrupt();
        }
        super.onPause();
    }

    /**
     * Called from OkHttp callback threads, so it posts to the UI thread. It hides the entry form,
     * the table and the list, and shows the centred empty-set label.
     */
    private void showEmptyDataSetMessage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.dataEntryLayout).setVisibility(View.GONE);
                findViewById(R.id.tableLayout).setVisibility(View.GONE);
                findViewById(R.id.listView).setVisibility(View.GONE);
                findViewById(R.id.emptyDataSetLabel).setVisibility(View.VISIBLE);
                LinearLayout layout = findViewById(R.id.layout);
                layout.setGravity(Gravity.CENTER);
            }
        });
    }

    /**
     * Loads the options that control which rows and buttons appear and that map event ids to
     * descriptions; on success it goes on to load the events.
     */
    private void refreshTimeEntryOptions() {
        showProgressDialog("Loading Time Entry Options...");

        apiManager.getTimeEntryOptions(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideProgressDialog();
                App.logError("Failed to get time entry options");
                showEmptyDataSetMessage();
            }

            @Override
            public void onResponse(Call call, final Response response) {
                hideProgressDialog();
                final boolean successful = response.isSuccessful();
                if (!successful) {
                    showEmptyDataSetMessage();
                    App.logError(String.format(Locale.US, "Failed to get time entry options with %d", response.code()));
                }

                JsonObject json = APIManager.responseToJsonObject(response);
                // Parsing runs on the callback thread for every response, but the result is used
                // only when the response was successful.
                final TimeEntryOptions options = APIManager.gson.fromJson(json, TimeEntryOptions.class);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!successful) {
                            showEmptyDataSetMessage();
                            App.logError("Failed to get time entry options");
                        } else {
                            // Replaced only here, on the UI thread and on success, so a failed
                            // load keeps the placeholder options the buttons read.
                            timeEntryOptions = options;
                            List<IdAndDescription> departments = timeEntryOptions.getDepartments();
                            // Cleared and refilled rather than replaced, so later reads of
                            // departmentKeys always see the latest department set.
                            departmentKeys.clear();
                            if (timeEntryOptions != null && departments != null) {
                                departmentKeys.addAll(IdAndDescription.allDescriptions(departments));
                            }

                            // The department, location and position rows each follow their own
                            // show flag in the options.
                            if (timeEntryOptions != null && timeEntryOptions.getShowDepartment()) {
                                findViewById(R.id.departmentLine).setVisibility(View.VISIBLE);
                            } else {
                                findViewById(R.id.departmentLine).setVisibility(View.GONE);
                            }

                            if (timeEntryOptions != null && timeEntryOptions.getShowLocation()) {
                                findViewById(R.id.locationLine).setVisibility(View.VISIBLE);
                            } else {
                                findViewById(R.id.locationLine).setVisibility(View.GONE);
                            }

                            if (timeEntryOptions != null && timeEntryOptions.getShowPosition()) {
                                findViewById(R.id.PositionLine).setVisibility(View.VISIBLE);
                            } else {
                                findViewById(R.id.PositionLine).setVisibility(View.GONE);
                            }

                            // The comments box appears only when the options enable time clock
                            // comments.
                            if (timeEntryOptions.getEnableTimeClockComments()) {
                                findViewById(R.id.commentLayout).setVisibility(View.VISIBLE);
                            } else {
                                findViewById(R.id.commentLayout).setVisibility(View.GONE);
                            }

                            if (timeEntryOptions.getHasTransferOption() && departmentKeys.size() > 1) {
                                findViewById(R.id.transferLayout).setVisibility(View.VISIBLE);
                            } else {
                                findViewById(R.id.transferLayout).setVisibility(View.GONE);
                            }

                            // The stored lunch flag wins over the options: while at lunch,
                            // transfer and clock out stay hidden whatever the options allow.
                            if (companyPref.getBoolean("goneForLunch", false)) {
                                btnTransfer.setVisibility(View.GONE);
                                btnClockOut.setVisibility(View.GONE);
                                btnLunch.setText("End Lunch");
                                btnLunch.setBackgroundResource(R.drawable.checkout_btnbg);
                            } else {
                                btnTransfer.setVisibility(
                                        timeEntryOptions.getHasTransferOption() && departmentKeys.size() > 1 ? View.VISIBLE : View.GONE
                                );
                                btnClockOut.setVisibility(View.VISIBLE);
                                btnLunch.setText("Lunch");
                                btnLunch.setBackgroundResource(R.drawable.button_bg2x);
                            }

                            // Events are loaded only after the options have been set, since the
                            // lookups in RefreshRemoteData need the options' lists.
                            RefreshRemoteData();
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads the event list and redraws the list view and the current-segment details from the
     * newest event. It needs timeEntryOptions to be loaded.
     */
    private void RefreshRemoteData() {
        if (!apiManager.isConnected()) {
            displayToast(R.string.connection_warning);
            return;
        }

        showProgressDialog("Loading...");
        apiManager.getTimeEntryEvents(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideProgressDialog();
                displayToast("Failed to get time entry events.");
                App.logError("Failed to get time entry events");
            }

            @Override
            public void onResponse(Call call, Response response) {
                hideProgressDialog();
                if (!response.isSuccessful()) {
                    App.logError(String.format(Locale.US, "Failed to get time entry events with %d", response.code()));
                }

                // Parsing is attempted even when the response was not successful; only the status
                // code is logged for that case.
                JsonArray json = APIManager.responseToJsonArray(response);
                TimeEntryEvent[] events = APIManager.gson.fromJson(json, TimeEntryEvent[].class);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timeEntryEvents = Arrays.asList(events);
                        // A new adapter is built for each load instead of updating the old one.
                        adapter = new CustomBaseAdapter(timeEntryEvents);
                        listView.setAdapter(adapter);

                        // The lunch button is hidden here when the options have no lunch feature;
                        // this method never makes it visible again.
                        if (!timeEntryOptions.getHasLunchOption()) {
                            btnLunch.setVisibility(View.GONE);
                        }

                        String timeCodeId = null;
                        String departmentId = null;
                        String locationId = null;
                        Integer positionId = null;
                        List<TimeEntryEventCustomFieldValue> customFields = null;

                        // Element 0 supplies every id shown below. With no events, all the ids
                        // stay null and every field ends up blank.
                        if (timeEntryEvents.size() > 0) {
                            TimeEntryEvent lastEvent = timeEntryEvents.get(0);
                            timeCodeId = lastEvent.getTimeCodeID();
                            departmentId = lastEvent.getDepartmentID();
                            locationId = lastEvent.getLocationID();
                            positionId = lastEvent.getPositionID();
                            customFields = lastEvent.getCustomFields();
                        }

                        String timeCodeDescription = IdAndDescription.descriptionFromId(timeCodeId, timeEntryOptions.getTimeCodes());
                        if (timeCodeDescription == null || timeCodeId.equalsIgnoreCase("Lunch")) {
                            txtTimeCode.setText("");
                            selectedTimeCode = "";
                        } else {
                            txtTimeCode.setText(timeCodeDescription);
                            selectedTimeCode = timeCodeDescription;
                        }

                        // This block sets the final time code text and value. For the id "lunch",
                        // in any case, both become "lunch". For the id "TC1" with the description
                        // "Regular", the text shows "Regular" while selectedTimeCode holds "TC1",
                        // the identifier that transfers send. An id that is not found blanks both.
                        if (timeCodeId != null && timeCodeId.equalsIgnoreCase("Lunch")) {
                            txtTimeCode.setText(timeCodeId);
                            selectedTimeCode = txtTimeCode.getText().toString();
                        } else {
                            List<IdAndDescription> timeCodes = timeEntryOptions.getTimeCodes();
                            int timeCodeIndex = IdAndDescription.indexOfId(timeCodeId, timeCodes);
                            if (timeCodeIndex >= 0) {
                                txtTimeCode.setText(timeCodes.get(timeCodeIndex).getDescription());
                                selectedTimeCode = timeCodes.get(timeCodeIndex).getIdentifier();
                            } else {
                                txtTimeCode.setText("");
                                selectedTimeCode = "";
                            }
                        }

                        List<IdAndDescription> departments = timeEntryOptions.getDepartments();
                        // selectedDeptDesc is set from the same match, so the transfer dialog
                        // leaves out this department.
                        int departmentIndex = IdAndDescription.indexOfId(departmentId, departments);
                        if (departmentIndex >= 0) {
                            txtProjectCode.setText(departments.get(departmentIndex).getDescription());
                            selectedDeptDesc = departments.get(departmentIndex).getDescription();
                        } else {
                            txtProjectCode.setText("");
                            selectedDeptDesc = "";
                        }

                        List<IdAndDescription> locations = timeEntryOptions.getLocations();
                        int locationIndex = IdAndDescription.indexOfId(locationId, locations);
                        if (locationIndex >= 0) {
                            txtLocationDesc.setText(locations.get(locationIndex).getDescription());
                        } else {
                            txtLocationDesc.setText("");
                        }

                        List<IdAndDescription> positions = timeEntryOptions.getPositions();
                        // The position id is an Integer and is turned into a string so it can be
                        // matched against the string ids: 7 becomes "7". A null id stays null and
                        // leaves the text blank.
                        int positionIndex = IdAndDescription.indexOfId(positionId != null ? positionId.toString() : null, positions);
                        if (positionIndex >= 0) {
                            txtPositionDesc.setText(positions.get(positionIndex).getDescription());
                        } else {
                            txtPositionDesc.setText("");
                        }

                        LinearLayout labelLayout = findViewById(R.id.labelLayout);
                        // findViewWithTag returns one matching view at a time, so the loop removes
                        // rows until none are left; without it, every refresh would add another
                        // set of custom field rows.
                        View customFieldRow = labelLayout.findViewWithTag("CustomFieldRow");
                        while (customFieldRow != null) {
                            labelLayout.removeView(customFieldRow);
                            customFieldRow = labelLayout.findViewWithTag("CustomFieldRow");
                        }

                        if (customFields != null) {
                            for (TimeEntryEventCustomFieldValue customField : customFields) {
                                LinearLayout customFieldLabelLayout = (LinearLayout) LayoutInflater.from(TimeEntryActivity2.this)
                                        .inflate(R.layout.time_entry_customfieldlabel_layout, labelLayout, false);

                                TextView labelTextView = customFieldLabelLayout.findViewWithTag("label");
                                TextView valueTextView = customFieldLabelLayout.findViewWithTag("value");

                                // This tag is what lets the next refresh find and remove the row.
                                customFieldLabelLayout.setTag("CustomFieldRow");
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    // generateViewId exists only from API 17, so on older devices
                                    // the row keeps its inflated id.
                                    customFieldLabelLayout.setId(View.generateViewId());
                                }
                                // Each custom field of the latest event becomes a "Label: value"
                                // row under the fixed labels.
                                labelTextView.setText(customField.getLabel() + ": ");
                                valueTextView.setText(customField.getValue());

                                labelLayout.addView(customFieldLabelLayout);
                            }
                        }


                    }
                });
            }
        });
    }

    /**
     * Builds the list of departments the user can transfer to. The items array is copied from
     * transferableOptions in the same order, so the index from a click picks the matching
     * description.
     */
    private Dialog createDepartmentDialog(final ArrayList<String> transferableOptions) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        CharSequence[] items = transferableOptions.toArray(new CharSequence[transferableOptions.size()]);

        builder.setTitle("Transfer Departments")
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final String department = transferableOptions.get(which);

                        TimeEntryEvent startingEvent = timeEntryEvents.isEmpty() ? null : timeEntryEvents.get(0);
                        if (startingEvent != null && startingEvent.isTravelEntry()) {
                            // The list dialog is closed before the odometer dialog opens, so only
                            // one dialog is on screen at a time.
                            dialog.dismiss();
                            TimeEntryActivity2.this.createOdometerEndDialogForDeptTransfer(startingEvent.getOdometerStart(), department)
                                    .show();
                        } else {
                            // For a segment that is not travel, the transfer is posted at once
                            // with no odometer reading.
                            postTransferEvent(department, null);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });

        return builder.create();
    }

    /**
     * Each wrapper passes a fixed flag combination: a department transfer sets forDeptTransfer,
     * going to lunch sets forGoingToLunch, and clock out sets neither.
     */
    private Dialog createOdometerEndDialogForDeptTransfer(Integer odometerStart, String targetDepartment) {
        return createOdometerEndDialog(odometerStart, true, targetDepartment, false);
    }

    private Dialog createOdometerEndDialogForGoingToLunch(Integer odometerStart) {
        return createOdometerEndDialog(odometerStart, false, null, true);
    }

    private Dialog createOdometerEndDialogForClockOut(Integer odometerStart) {
        return createOdometerEndDialog(odometerStart, false, null, false);
    }

    /**
     * Asks for the odometer end reading of a travel segment, checks it against the start, and
     * sends the action chosen by the flags. forDeptTransfer is checked before forGoingToLunch.
     * odometerStart must not be null, because the label and the comparison both read its value.
     */
    private Dialog createOdometerEndDialog(final Integer odometerStart,
                                           final boolean forDeptTransfer,
                                           final String targetDepartment,
                                           final boolean forGoingToLunch) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent, because the dialog itself gives the view its place.
        View view = inflater.inflate(R.layout.dialog_odometerbox, null);

        final EditText odometerEndField = view.findViewById(R.id.odometerEndTextView);
        TextView odometerStartLabel = view.findViewById(R.id.odometerStartLabel);
        odometerStartLabel.setText("Odometer Start: " + odometerStart.toString());

        builder.setTitle("Travel Entry")
                .setView(view)
                .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // With a start of 1200, the entry "1200" is rejected because it is not
                            // greater than the start, "1250" passes, and "abc" fails to parse.
                            // Returning does not keep the dialog open, since AlertDialog buttons
                            // dismiss it, so the user must start the action again from its button.
                            int odometerEnd = Integer.parseInt(odometerEndField.getText().toString());
                            if (odometerEnd <= odometerStart) {
                                displayToast("Odometer End must be greater than Odometer Start");
                                return;
                            }
                        } catch (RuntimeException ignored) {
                            displayToast("Odometer End must be a number");
                            return;
                        }

                        if (forDeptTransfer) {
                            // The checked text is passed on as a string and parsed again by the
                            // method that posts the request.
                            postTransferEvent(targetDepartment, odometerEndField.getText().toString());
                        } else if (forGoingToLunch) {
                            postGoingToLunchEvent(odometerEndField.getText().toString());
                        } else {
                            postClockOutEvent(odometerEndField.getText().toString());
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });

        return builder.create();
    }

    /**
     * Posts the transfer. On success it shows the new department at once and reloads the events;
     * on failure it shows a message built from the server's reply.
     */
    private void transferToDepartment(TimeEntryTransferEvent transferEvent, final String departmentDescription) {
        showProgressDialog("Transferring Department...");

        apiManager.postTimeEntryTransfer(transferEvent, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideProgressDialog();
                displayToast("Transfer Failed.");
                App.logError("Failed to transfer departments");
            }

            @Override
            public void onResponse(Call call, Response response) {
                hideProgressDialog();
                if (response.isSuccessful()) {
                    // The body is not read on success, so the response is closed here to release
                    // it.
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Set before the refresh so the label changes right away; the refresh
                            // then works the value out again from the newest event.
                            selectedDeptDesc = departmentDescription;
                            txtProjectCode.setText(selectedDeptDesc);
                            RefreshRemoteData();
                        }
                    });
                } else {
                    App.logError(String.format(Locale.US, "Failed to transfer departments with %d", response.code()));

                    JsonObject json = APIManager.responseToJsonObject(response);
                    String errorMessage = APIManager.errorMessageFromResponse(json);

                    final String displayMessage;
                    // A server error "Not allowed" with the HTTP message "Forbidden" is shown as
                    // "Not allowed (Forbidden)". Without the HTTP message, only the error is
                    // shown; with no error at all, "Transfer Failed." is shown.
                    if (errorMessage != null && !errorMessage.isEmpty()) {
                        if (response.message() != null && !response.message().trim().equals("")) {
                            displayMessage = errorMessage + " (" + response.message() + ")";
                        } else {
                            displayMessage = errorMessage;
                        }
                    } else {
                        displayMessage = "Transfer Failed.";
                    }
                    displayToast(displayMessage);
                }
            }
        });
    }

    /**
     * Adapter for the event list, one row per event in list order; it is rebuilt on each load.
     */
    class CustomBaseAdapter extends BaseAdapter {
        List<TimeEntryEvent> timeEntryEvents;

        CustomBaseAdapter(List<TimeEntryEvent> timeEntryEvents) {
            // A null list becomes an empty one, so getCount returns 0 instead of throwing.
            this.timeEntryEvents = timeEntryEvents != null ? timeEntryEvents : new ArrayList<TimeEntryEvent>();
        }

        @Override
        public int getCount() {
            return timeEntryEvents.size();
        }

        @Override
        public Object getItem(int i) {
            return timeEntryEvents.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position is used as the id; the adapter has no stable ids of its own.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // The activity's inflater is used, which is available because this is an inner class.
            LayoutInflater inflater = getLayoutInflater();

            // Reuses a recycled row when the list view offers one, and inflates a new row only
            // when it does not.
            if (view == null) {
                view = inflater.inflate(R.layout.row_time_entry, viewGroup, false);
            }

            TextView txtRowTimeDate = view.findViewById(R.id.txtRowTimeDate);
            TextView txtRowTimeTime = view.findViewById(R.id.txtRowTimeTime);
            TextView txtRowTimeEvent = view.findViewById(R.id.txtRowTimeEvent);

            // Bounds check on the position; a row with a null event is returned unchanged.
            if (i >= 0 && i < timeEntryEvents.size()) {
                TimeEntryEvent clockEntryEvent = timeEntryEvents.get(i);
                if (clockEntryEvent != null) {
                    SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                    localFormat.setTimeZone(TimeZone.getDefault());

                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

                    try {
                        // The Date's clock reading in the device zone is read back as if it were
                        // UTC and then shown in the device zone. On a UTC-5 device, a Date whose
                        // local reading is 14:00 is shown as 09:00 AM.
                        Date eventTime = formatter.parse(localFormat.format(clockEntryEvent.getEventTime()));
                        formatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                        formatter.setTimeZone(TimeZone.getDefault());
                        String date = formatter.format(eventTime);
                        txtRowTimeDate.setText(date);

                        formatter = new SimpleDateFormat("hh:mm aa", Locale.US);
                        formatter.setTimeZone(TimeZone.getDefault());

                        String time = formatter.format(eventTime);

                        txtRowTimeTime.setText(time);

                        String event = clockEntryEvent.getEventType();
                        txtRowTimeEvent.setText(event);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return view;
        }
    }

    /**
     * Runs on the thread started in onResume and updates the clock text once a second until the
     * thread is interrupted.
     */
    class CountDownRunner implements Runnable {
        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    TimeEntryActivity2.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Produces a time such as "3:07 PM" and rewrites the marker,
                                // giving "3:07 P.M."; this works only where the marker comes out
                                // as AM or PM.
                                txtCurrTime.setText(DateFormat.format("h:mm aa",
                                        new Date().getTime()).toString().replace("AM", "A.M.").replace("PM", "P.M."));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    // The one-second sleep sets the update rate; an interrupt during the sleep
                    // ends it early with InterruptedException.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Sleep clears the interrupt flag when it throws, so the flag is set again
                    // here to let the while condition see it and end the loop.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                }
            }
        }
    }
}
