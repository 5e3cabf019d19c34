/*
 * Drives the clock-in screen. Each resume checks the login flag, starts a one-second clock thread
 * and loads time entry options from the API. Those options fill four spinners (time code,
 * department, location, position), show or hide the optional sections and build the custom fields.
 * The recent events are loaded only after the options load succeeds, and if the first event is a
 * clock-in or lunch start the screen hands off to TimeEntryActivity2. The spinner listeners turn
 * each chosen description back into an identifier in shared fields. The clock-in button reads
 * those fields to build and post a ClockInEvent. The static options object and key lists are the
 * lookup tables that the listeners and the loader share.
 */
package com.mirorio.mobile.android.activity;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mirorio.mobile.android.App;
import com.mirorio.mobile.android.MainActivity;
import com.mirorio.mobile.android.NoDefaultSpinner;
import com.mirorio.mobile.android.R;
import com.mirorio.mobile.android.Workspaces;
import com.mirorio.mobile.android.api.APIManager;
import com.mirorio.mobile.android.api.model.ClockInEvent;
import com.mirorio.mobile.android.api.model.EntryCustomField;
import com.mirorio.mobile.android.api.model.IdAndDescription;
import com.mirorio.mobile.android.api.model.TimeEntryEvent;
import com.mirorio.mobile.android.api.model.TimeEntryEventCustomFieldValue;
import com.mirorio.mobile.android.api.model.TimeEntryOptions;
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
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Uses companyPref, apiManager, showProgressDialog, hideProgressDialog and displayToast without
 * declaring them, so they come from MainActivity.
 */
public class TimeEntryActivity extends MainActivity {
    /**
     * Each spinner has a label view placed over it that stays visible while the spinner's selected
     * text is empty.
     */
    private NoDefaultSpinner spnTimeCode, spnProjectCode, spnLocations, spnPositions;
    private ArrayAdapter<String> timeCodeArrayAdapter, departmentArrayAdapter, locationArrayAdapter, positionArrayAdapter;
    /**
     * These hold the descriptions in the same order as their adapters, so spinner position i maps
     * to keys.get(i). They are static, so onCreate recreates them to avoid carrying entries from
     * an earlier instance.
     */
    static ArrayList<String> departmentKeys, locationKeys, positionKeys;
    private static ArrayList<String> timeCodeKeys;
    private CustomBaseAdapter timeEntryModelArrayAdapter;
    private SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
    /**
     * A new thread is created on every onResume and interrupted in onPause, so at most one clock
     * thread should be running while the screen is visible.
     */
    private Thread timeUpdateThread;
    /**
     * The description fields hold the text shown in each spinner. The id fields are looked up from
     * those descriptions and are null when no option matches.
     */
    private String TimeCode, ProjectCode, locationId, locationDesc, positionID, positionDesc;
    private String timeCodeId, departmentId;
    private TextView txtCurrTime, timeEntryTimeCodeLabel, timeEntryDepartmentLabel,
                     timeEntryLocationLabel, timeEntryPositionLabel;
    /**
     * Replaced by a fixed-size Arrays.asList view on each successful events load; the list adapter
     * shares the same list object.
     */
    private List<TimeEntryEvent> timeEntryEvents;
    private EditText commentsTextView;
    /**
     * Each generated EditText carries its field label as its tag, and clock-in pairs that label
     * with the typed text.
     */
    private List<EditText> customFields;
    private Switch travelEntryCheckbox;
    private EditText odometerStart;
    /**
     * Static, so the value from the last successful options load in this process survives into a
     * new instance; before any load it is false.
     */
    static boolean hasLunchOption;
    static boolean hasTransferOption;
    /**
     * Replaced by the parsed server response in refreshTimeEntryOptions; the spinner listeners
     * look identifiers up in it.
     */
    static TimeEntryOptions timeEntryOptions;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Placeholder options with empty time code and department lists, so listeners that fire
        // before the first load can still read those lists.
        timeEntryOptions = new TimeEntryOptions();
        timeEntryOptions.setDepartments(new ArrayList<IdAndDescription>());
        timeEntryOptions.setTimeCodes(new ArrayList<IdAndDescription>());
        timeEntryOptions.setHasLunchOption(false);
        timeEntryOptions.setHasTransferOption(false);

        // Cleared here because static lists would otherwise keep descriptions from a previous
        // instance of this screen.
        timeCodeKeys = new ArrayList<>();
        departmentKeys = new ArrayList<>();
        locationKeys = new ArrayList<>();
        positionKeys = new ArrayList<>();
        timeEntryEvents = new ArrayList<>();

        // Swaps the time_entry layout into the shared content frame; every findViewById below
        // depends on this inflation having happened first.
        ViewStub stub = findViewById(R.id.content_frame);
        stub.setLayoutResource(R.layout.time_entry);
        stub.inflate();

        setTitle("Time Entry");
        // Sets UTC on this parser once, at creation, rather than leaving the device zone.
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        spnTimeCode = findViewById(R.id.spnTimeCode);
        spnProjectCode = findViewById(R.id.spnProjectCode1);
        spnLocations = findViewById(R.id.spnLocations);
        spnPositions = findViewById(R.id.spnPositions);

        Button btnClockIn = findViewById(R.id.btnClockIn);
        ListView listView = findViewById(R.id.listView);
        txtCurrTime = findViewById(R.id.txtCurrentTime);
        TextView txtTimeZoneInfo = findViewById(R.id.txtTimeZoneInfo);
        timeEntryTimeCodeLabel = findViewById(R.id.timeEntryTimeCodeLabel);
        timeEntryDepartmentLabel = findViewById(R.id.timeEntryDepartmentLabel);
        timeEntryLocationLabel = findViewById(R.id.timeEntryLocationLabel);
        timeEntryPositionLabel = findViewById(R.id.timeEntryPositionLabel);
        commentsTextView = findViewById(R.id.commentsTextView);
        customFields = new ArrayList<>();
        travelEntryCheckbox = findViewById(R.id.travelEntrySwitch);
        odometerStart = findViewById(R.id.odometerStartTextView);

        TimeZone tz = TimeZone.getDefault();

        // Shows the device's default time zone name so the user knows which zone the live clock
        // uses.
        txtTimeZoneInfo.setText(tz.getDisplayName());
        // Stores the static lunch flag as it stands now, which is the previous load's value or
        // false, not the value from the load that onResume starts.
        SharedPreferences.Editor editor = companyPref.edit();
        editor.putBoolean("HasLunchOption", hasLunchOption);
        editor.apply();

        // Tapping the overlay label opens its spinner, so the label works as the spinner's
        // placeholder prompt.
        timeEntryTimeCodeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spnTimeCode.performClick();
            }
        });

        timeEntryDepartmentLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spnProjectCode.performClick();
            }
        });

        timeEntryLocationLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spnLocations.performClick();
            }
        });

        timeEntryPositionLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spnPositions.performClick();
            }
        });


        // Each adapter starts empty and is filled in refreshTimeEntryOptions once the server
        // options arrive.
        timeCodeArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
        timeCodeArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnTimeCode.setAdapter(timeCodeArrayAdapter);
        spnTimeCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Maps position to description to identifier. With keys ["Regular","Overtime"] and
                // i = 1, desc is "Overtime" and timeCodeId becomes the identifier of the option
                // with that description. If the position is out of range, timeCodeId keeps its
                // previous value.
                List<IdAndDescription> timeCodes = timeEntryOptions.getTimeCodes();
                if (!timeCodeKeys.isEmpty() && i >= 0 && i < timeCodeKeys.size()) {
                    String desc = timeCodeKeys.get(i);
                    int idx = IdAndDescription.indexOfIdWithDescription(desc, timeCodes);
                    if (idx >= 0) {
                        timeCodeId = timeCodes.get(idx).getIdentifier();
                    } else {
                        timeCodeId = null;
                    }
                }
                // The description is also saved under the "TimeCode" preference key on every
                // selection.
                TimeCode = spnTimeCode.getSelectedItem().toString();
                // The overlay label shows only while the selected text is empty and is hidden
                // otherwise.
                if (TimeCode == null || TimeCode.equals("")) {
                    timeEntryTimeCodeLabel.setVisibility(View.VISIBLE);
                } else {
                    timeEntryTimeCodeLabel.setVisibility(View.INVISIBLE);
                }

                SharedPreferences.Editor editor = companyPref.edit();
                editor.putString("TimeCode", TimeCode);
                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        departmentArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
        departmentArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnProjectCode.setAdapter(departmentArrayAdapter);
        spnProjectCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same position-to-identifier lookup as for time codes, using the department list
                // and departmentKeys.
                List<IdAndDescription> departments = timeEntryOptions.getDepartments();
                if (!departmentKeys.isEmpty() && position >= 0 && position < departmentKeys.size()) {
                    String desc = departmentKeys.get(position);
                    int idx = IdAndDescription.indexOfIdWithDescription(desc, departments);
                    if (idx >= 0) {
                        departmentId = departments.get(idx).getIdentifier();
                    } else {
                        departmentId = null;
                    }
                }
                // Saved under the "ProjectCode" preference key.
                ProjectCode = spnProjectCode.getSelectedItem().toString();
                if (ProjectCode == null || ProjectCode.equals("")) {
                    timeEntryDepartmentLabel.setVisibility(View.VISIBLE);
                } else {
                    timeEntryDepartmentLabel.setVisibility(View.INVISIBLE);
                }

                SharedPreferences.Editor editor = companyPref.edit();
                editor.putString("ProjectCode", ProjectCode);
                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        locationArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
        locationArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnLocations.setAdapter(locationArrayAdapter);
        spnLocations.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same lookup against the locations from the last parsed options.
                List<IdAndDescription> locations = timeEntryOptions.getLocations();
                if (!locationKeys.isEmpty() && position >= 0 && position < locationKeys.size()) {
                    String desc = locationKeys.get(position);
                    int idx = IdAndDescription.indexOfIdWithDescription(desc, locations);
                    if (idx >= 0) {
                        locationId = locations.get(idx).getIdentifier();
                    } else {
                        locationId = null;
                    }
                }
                // Saved under the "LocationDesc" preference key.
                locationDesc = spnLocations.getSelectedItem().toString();
                if (locationDesc == null || locationDesc.equals("")) {
                    timeEntryLocationLabel.setVisibility(View.VISIBLE);
                } else {
                    timeEntryLocationLabel.setVisibility(View.INVISIBLE);
                }

                SharedPreferences.Editor editor = companyPref.edit();
                editor.putString("LocationDesc", locationDesc);
                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        positionArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
        positionArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnPositions.setAdapter(positionArrayAdapter);
        spnPositions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same lookup against the positions from the last parsed options.
                List<IdAndDescription> positions = timeEntryOptions.getPositions();
                if (!positionKeys.isEmpty() && position >= 0 && position < positionKeys.size()) {
                    String desc = positionKeys.get(position);
                    int idx = IdAndDescription.indexOfIdWithDescription(desc, positions);
                    if (idx >= 0) {
                        positionID = positions.get(idx).getIdentifier();
                    } else {
                        positionID = null;
                    }
                }
                positionDesc = spnPositions.getSelectedItem().toString();
                if (positionDesc == null || positionDesc.equals("")) {
                    timeEntryPositionLabel.setVisibility(View.VISIBLE);
                } else {
                    timeEntryPositionLabel.setVisibility(View.INVISIBLE);
                }

                SharedPreferences.Editor editor = companyPref.edit();
                // Saved under the key spelled exactly "PositionDEsc"; anything reading it back
                // must use that spelling.
                editor.putString("PositionDEsc", positionDesc);
                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        // Starts with no rows; refreshTimeEntryEvents later swaps in the loaded events.
        timeEntryModelArrayAdapter = new CustomBaseAdapter(new ArrayList<TimeEntryEvent>());
        listView.setFastScrollEnabled(true);

        listView.setAdapter(timeEntryModelArrayAdapter);

        btnClockIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only the time code is required; department, location and position ids may be
                // null and are sent as they are.
                if (timeCodeId == null || timeCodeId.isEmpty()) {
                    Toast.makeText(TimeEntryActivity.this, "Please select Time Code", Toast.LENGTH_LONG).show();
                } else {
                    // Check Odometer Reading
                    if (travelEntryCheckbox.isChecked()) {
                        try {
                            // The parse only validates the input; the text is sent unchanged.
                            // Empty text, "12a" or a value beyond the int range throws
                            // NumberFormatException and stops the clock-in.
                            Integer.parseInt(odometerStart.getText().toString());
                        } catch (RuntimeException e) {
                            Toast.makeText(TimeEntryActivity.this, "Odometer start must be a number", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // Logged before the connection check, so the event is counted even when
                    // nothing is posted.
                    Answers.getInstance().logCustom(new CustomEvent("Time Entry Clock In"));
                    Workspace selectedWorkspace = Workspaces.getSelectedWorkspace();
                    // Clock-in needs both a connection and a selected workspace; otherwise only a
                    // warning is shown and no progress dialog is opened.
                    if (!apiManager.isConnected() || selectedWorkspace == null) {
                        Toast.makeText(TimeEntryActivity.this, R.string.connection_warning, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Both network callbacks below hide this dialog, whatever the outcome.
                    showProgressDialog("Clocking In...");
                    ClockInEvent clockInEvent = new ClockInEvent();
                    clockInEvent.setTimeCodeID(timeCodeId);
                    clockInEvent.setDepartmentID(departmentId);
                    clockInEvent.setLocationID(locationId);
                    clockInEvent.setPostitionID(positionID);
                    clockInEvent.setComments(commentsTextView.getText().toString());

                    List<TimeEntryEventCustomFieldValue> timeEntryEventCustomFieldValues = new ArrayList<>();
                    for (EditText editText : customFields) {
                        // The tag set during field building is the field label, so each value is
                        // sent as a label and text pair, including empty text.
                        timeEntryEventCustomFieldValues.add(new TimeEntryEventCustomFieldValue((String) editText.getTag(), editText.getText().toString()));
                    }

                    clockInEvent.setCustomFieldValues(timeEntryEventCustomFieldValues.toArray(new TimeEntryEventCustomFieldValue[0]));

                    // The odometer text is sent only for travel entries; otherwise it is
                    // explicitly null.
                    if(travelEntryCheckbox.isChecked()){
                        clockInEvent.setTravelEntry(true);
                        clockInEvent.setOdometerStart(odometerStart.getText().toString());
                    }
                    else{
                        clockInEvent.setTravelEntry(false);
                        clockInEvent.setOdometerStart(null);
                    }

                    // OkHttp runs these callbacks off the main thread, which is why the UI work
                    // below is posted through runOnUiThread.
                    apiManager.postClockInEvent(clockInEvent, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            hideProgressDialog();
                            displayToast("Transfer Failed.");
                            App.logError("Failed to transfer department");
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            hideProgressDialog();
                            // Captured as final so the Runnable posted to the UI thread can read
                            // it.
                            final boolean successful = response.isSuccessful();
                            if (!successful) {
                                App.logError(String.format(Locale.US, "Failed to transfer department with %d", response.code()));
                            }
                            // The body is parsed even on failure so the server's error message can
                            // be shown in the toast.
                            JsonObject json = APIManager.responseToJsonObject(response);
                            final String errorMessage = APIManager.errorMessageFromResponse(json);
                            TimeEntryActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!successful) {
                                        Toast.makeText(TimeEntryActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                                    } else {
                                        // Records a significant event with Appirater before moving
                                        // on.
                                        Appirater.significantEvent(TimeEntryActivity.this);
                                        // Passes the time code and department as descriptions but
                                        // the location and position as identifiers, along with the
                                        // two option flags.
                                        Intent actIntent = new Intent(TimeEntryActivity.this, TimeEntryActivity2.class);
                                        actIntent.putExtra("TimeCode", TimeCode);
                                        actIntent.putExtra("ProjectCode", ProjectCode);
                                        actIntent.putExtra("LocationID", locationId);
                                        actIntent.putExtra("PositionID", positionID);
                                        actIntent.putExtra("HasLunchOption", hasLunchOption);
                                        actIntent.putExtra("HasTransferOption", hasTransferOption);

                                        startActivity(actIntent);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });

        travelEntryCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Either way the odometer text resets to "0", so a hidden field still holds a
                // value that parses as a number.
                odometerStart.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
                odometerStart.setText("0");
            }
        });
    }

    /**
     * Called from network callbacks, so the view changes are posted to the UI thread. It hides the
     * entry form, the table and the event list, then centres the empty-data label.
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

    @Override
    protected void onStart() {
        super.onStart();

        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("Time Entry First")
                .putContentType("Screen")
        );
    }

    @Override
    protected void onResume() {
        // A missing or false isLoggedIn flag logs out instead of loading data, and no clock thread
        // is started.
        if (!companyPref.getBoolean("isLoggedIn", false)) {
            Workspaces.logout(this, companyPref);
        } else {
            // Paired with the interrupt in onPause. Without that interrupt the previous thread
            // would keep posting updates after the screen leaves.
            Runnable runnable = new CountDownRunner();
            timeUpdateThread = new Thread(runnable);
            timeUpdateThread.start();

            RefreshRemoteData();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Interrupting wakes the thread from sleep. The catch in CountDownRunner restores the
        // flag, and the loop condition then ends the thread.
        if (timeUpdateThread != null) {
            timeUpdateThread.interrupt();
        }
        super.onPause();
    }

    private void updateTime() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // For 3:07 in the afternoon, "h:mm aa" gives "3:07 PM", shown as "3:07 P.M.".
                    // The replace only changes text that is literally "AM" or "PM".
                    String currentTime = DateFormat.format("h:mm aa", new java.util.Date().getTime()).toString();
                    txtCurrTime.setText(currentTime.replace("AM", "A.M.").replace("PM", "P.M."));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Refreshes the clock label about once per second until its thread is interrupted.
     */
    class CountDownRunner implements Runnable {
        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    updateTime();
                    Thread.sleep(1000); // Pause of 1 Second
                } catch (InterruptedException e) {
                    // Thread.sleep clears the interrupt flag when it throws, so it is set again
                    // here; otherwise the while condition would never see it.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Without a connection only a warning is shown, and spinners and events keep what they already
     * had.
     */
    private void RefreshRemoteData() {
        if (apiManager.isConnected()) {
            refreshTimeEntryOptions();
        } else {
            Toast.makeText(TimeEntryActivity.this, R.string.connection_warning, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads options, rebuilds every spinner and section, and only on success chains into
     * refreshTimeEntryEvents, so events always load after options.
     */
    private void refreshTimeEntryOptions() {
        showProgressDialog("Loading Time Entry Options...");

        apiManager.getTimeEntryOptions(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideProgressDialog();
                App.logError("Failed to get time entry options");
                // A network failure replaces the whole entry form with the empty-data message.
                showEmptyDataSetMessage();
            }

            @Override
            public void onResponse(Call call, Response response) {
                hideProgressDialog();
                final boolean successful = response.isSuccessful();
                if (!successful) {
                    showEmptyDataSetMessage();
                    App.logError(String.format(Locale.US, "Failed to get time entry options with %d", response.code()));
                }
                JsonObject json = APIManager.responseToJsonObject(response);
                // The body is parsed and stored in the static options even for an unsuccessful
                // response; the UI step below reads it only on success.
                TimeEntryActivity.timeEntryOptions = APIManager.gson.fromJson(json, TimeEntryOptions.class);
                TimeEntryActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!successful) {
                            showEmptyDataSetMessage();
                            App.logError("Failed to get time entry options");
                        } else {
                            // Each list follows the same steps: rebuild the keys from the
                            // descriptions, reload and reattach the adapter, then select the
                            // default. The default id is looked up in the options, its description
                            // found, and that description's position in the keys selected. For
                            // example, default id "7" at options index 2 with description "Shop"
                            // selects the index of "Shop" in the keys.
                            List<IdAndDescription> timeCodes = timeEntryOptions.getTimeCodes();
                            timeCodeKeys.clear();
                            if (timeEntryOptions != null && timeCodes != null) {
                                timeCodeKeys.addAll(IdAndDescription.allDescriptions(timeCodes));
                            }
                            if (timeCodeKeys != null) {
                                timeCodeArrayAdapter.clear();
                                timeCodeArrayAdapter.addAll(timeCodeKeys);
                                timeCodeArrayAdapter.notifyDataSetChanged();
                            }
                            spnTimeCode.setAdapter(timeCodeArrayAdapter);
                            String defaultTimeCodeId = timeEntryOptions.getDefaultTimeCodeId();
                            if (defaultTimeCodeId != null && !defaultTimeCodeId.isEmpty()) {
                                int index = IdAndDescription.indexOfId(defaultTimeCodeId, timeCodes);
                                if (index >= 0 && timeCodes != null) {
                                    String desc = timeCodes.get(index).getDescription();
                                    index = timeCodeKeys.indexOf(desc);
                                    if (index >= 0) {
                                        spnTimeCode.setSelection(index);
                                    }
                                }
                            }
                            // A single time code is selected automatically. With none at all, the
                            // empty message is shown and the method returns, so departments,
                            // locations, positions, flags, custom fields and events are not
                            // loaded.
                            if (timeCodes != null && timeCodes.size() == 1) {
                                spnTimeCode.setSelection(0);
                            } else if (timeCodes == null || timeCodes.size() < 1) {
                                showEmptyDataSetMessage();
                                return;
                            }


                            // Departments use the same steps, but an empty or missing list is
                            // allowed and leaves the spinner empty.
                            List<IdAndDescription> departments = timeEntryOptions.getDepartments();
                            departmentKeys.clear();
                            if (timeEntryOptions != null && departments != null) {
                                departmentKeys.addAll(IdAndDescription.allDescriptions(departments));
                            }
                            if (departmentKeys != null) {
                                departmentArrayAdapter.clear();
                                departmentArrayAdapter.addAll(departmentKeys);
                                departmentArrayAdapter.notifyDataSetChanged();
                            }
                            spnProjectCode.setAdapter(departmentArrayAdapter);

                            String defaultDepartmentId = timeEntryOptions.getDefaultDepartmentId();
                            if (defaultDepartmentId != null && !defaultDepartmentId.isEmpty()) {
                                int index = IdAndDescription.indexOfId(defaultDepartmentId, departments);
                                if (index >= 0 && departments != null) {
                                    String desc = departments.get(index).getDescription();
                                    if (desc != null) {
                                        index = departmentKeys.indexOf(desc);
                                        if (index >= 0) {
                                            spnProjectCode.setSelection(index);
                                        }
                                    }
                                }
                            }

                            // A single department is selected even when a default id was given.
                            if (departments != null && departments.size() == 1) {
                                spnProjectCode.setSelection(0);
                            }


                            // Same steps for locations; a single entry is selected automatically.
                            List<IdAndDescription> locations = timeEntryOptions.getLocations();
                            locationKeys.clear();
                            if (timeEntryOptions != null && locations != null) {
                                locationKeys.addAll(IdAndDescription.allDescriptions(locations));
                            }
                            if (locationKeys != null) {
                                locationArrayAdapter.clear();
                                locationArrayAdapter.addAll(locationKeys);
                                locationArrayAdapter.notifyDataSetChanged();
                            }
                            spnLocations.setAdapter(locationArrayAdapter);

                            String defaultLocationId = timeEntryOptions.getDefaultLocationId();
                            if (defaultLocationId != null && !defaultLocationId.isEmpty()) {
                                int index = IdAndDescription.indexOfId(defaultLocationId, locations);
                                if (index >= 0 && locations != null) {
                                    String desc = locations.get(index).getDescription();
                                    if (desc != null) {
                                        index = locationKeys.indexOf(desc);
                                        if (index >= 0) {
                                            spnLocations.setSelection(index);
                                        }
                                    }
                                }
                            }

                            if (locations != null && locations.size() == 1) {
                                spnLocations.setSelection(0);
                            }


                            // Same steps for positions; a single entry is selected automatically.
                            List<IdAndDescription> positions = timeEntryOptions.getPositions();
                            positionKeys.clear();
                            if (timeEntryOptions != null && positions != null) {
                                positionKeys.addAll(IdAndDescription.allDescriptions(positions));
                            }
                            if (positionKeys != null) {
                                positionArrayAdapter.clear();
                                positionArrayAdapter.addAll(positionKeys);
                                positionArrayAdapter.notifyDataSetChanged();
                            }
                            spnPositions.setAdapter(positionArrayAdapter);

                            String defaultPositionId = timeEntryOptions.getDefaultPositionId();
                            if (defaultPositionId != null && !defaultPositionId.isEmpty()) {
                                int index = IdAndDescription.indexOfId(defaultPositionId, positions);
                                if (index >= 0 && positions != null) {
                                    String desc = positions.get(index).getDescription();
                                    if (desc != null) {
                                        index = positionKeys.indexOf(desc);
                                        if (index >= 0) {
                                            spnPositions.setSelection(index);
                                        }
                                    }
                                }
                            }

                            if (positions != null && positions.size() == 1) {
                                spnPositions.setSelection(0);
                            }

                            // Reset first so the static flags fall back to false when the options
                            // are missing.
                            hasLunchOption = false;
                            hasTransferOption = false;
                            if (timeEntryOptions != null) {
                                hasLunchOption = timeEntryOptions.getHasLunchOption();
                                hasTransferOption = timeEntryOptions.getHasTransferOption();
                            }

                            // GONE removes the section from layout entirely, so hidden sections
                            // take no space.
                            if (TimeEntryActivity.timeEntryOptions.getShowDepartment()) {
                                findViewById(R.id.departmentLayout).setVisibility(View.VISIBLE);
                            } else {
                                findViewById(R.id.departmentLayout).setVisibility(View.GONE);
                            }

                            if (TimeEntryActivity.timeEntryOptions.getShowLocation()) {
                                findViewById(R.id.locationLayout).setVisibility(View.VISIBLE);
                            } else {
                                findViewById(R.id.locationLayout).setVisibility(View.GONE);
                            }

                            if (TimeEntryActivity.timeEntryOptions.getShowPosition()) {
                                findViewById(R.id.positionLayout).setVisibility(View.VISIBLE);
                            } else {
                                findViewById(R.id.positionLayout).setVisibility(View.GONE);
                            }

                            if (TimeEntryActivity.timeEntryOptions.getEnableTimeClockComments()) {
                                findViewById(R.id.commentLayout).setVisibility(View.VISIBLE);
                            } else {
                                findViewById(R.id.commentLayout).setVisibility(View.GONE);
                            }

                            // Unchecking fires the switch listener only when the state actually
                            // changes, so the odometer visibility is also set explicitly below for
                            // the case where it was already unchecked.
                            travelEntryCheckbox.setChecked(false);
                            if (TimeEntryActivity.timeEntryOptions.getAllowTravelEntry()) {
                                findViewById(R.id.travelEntryLayout).setVisibility(View.VISIBLE);
                                odometerStart.setVisibility(travelEntryCheckbox.isChecked() ? View.VISIBLE : View.INVISIBLE);
                            } else {
                                findViewById(R.id.travelEntryLayout).setVisibility(View.GONE);
                            }

                            // Rebuilds the fields on every load. The layout and the customFields
                            // list are both cleared first so the sent values match the fields on
                            // screen.
                            if (TimeEntryActivity.timeEntryOptions.getCustomFields() != null && TimeEntryActivity.timeEntryOptions.getCustomFields().size() > 0) {
                                LinearLayout linearLayout = findViewById(R.id.customFieldLayout);
                                linearLayout.setVisibility(View.VISIBLE);
                                linearLayout.removeAllViewsInLayout();
                                customFields.clear();

                                for (EntryCustomField customField: TimeEntryActivity.timeEntryOptions.getCustomFields()) {
                                    // Add textField to layout
                                    View customFieldView = LayoutInflater.from(TimeEntryActivity.this).inflate(R.layout.time_entry_customfield_layout, null);
                                    EditText editText = customFieldView.findViewWithTag("textField");
                                    // Detach the field from its inflated parent so it can be added here
                                    LinearLayout parentLayout = (LinearLayout)editText.getParent();
                                    parentLayout.removeView(editText);

                                    // generateViewId exists only from API 17. On older devices
                                    // every generated field keeps the id it was inflated with.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                        editText.setId(View.generateViewId());
                                    }
                                    editText.setHint(customField.getLabel());
                                    editText.setTag(customField.getLabel()); // Purpose is to save the field label to tag so we can match the value on clock in
                                    customFields.add(editText);
                                    linearLayout.addView(editText);
                                }
                            } else {
                                findViewById(R.id.customFieldLayout).setVisibility(View.GONE);
                                // Fields of an earlier load are no longer shown, so clock in must
                                // not send them.
                                customFields.clear();
                            }

                            // Events load only after the options and all their dependent views are
                            // in place.
                            refreshTimeEntryEvents();
                        }
                    }
                });
            }
        });
    }


    /**
     * Loads the recent events into the list and uses the first one to decide whether the user is
     * already clocked in.
     */
    private void refreshTimeEntryEvents() {
        showProgressDialog("Loading Time Entry Events...");

        apiManager.getTimeEntryEvents(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideProgressDialog();
                displayToast("Failed to get time entry events.");
                App.logError("Failed to get time entry events");
            }

            @Override
            public void onResponse(Call call, Response response) {
                hideProgressDialog();
                final boolean successful = response.isSuccessful();
                if (!successful) {
                    App.logError(String.format(Locale.US, "Failed to get time entry events with %d", response.code()));
                }
                // The body is read once as a JsonElement, and both the event array and any error
                // message are taken from it.
                JsonElement element = APIManager.responseToJsonElement(response);
                JsonArray jsonArray = APIManager.jsonElementToArray(element);
                final String errorMessage = APIManager.errorMessageFromJsonElement(element);
                final TimeEntryEvent[] events = APIManager.gson.fromJson(jsonArray, TimeEntryEvent[].class);

                TimeEntryActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!successful) {
                            // Shows the server's error message; the list keeps the rows it already
                            // had.
                            Toast.makeText(TimeEntryActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                        } else {
                            timeEntryEvents = Arrays.asList(events);
                            timeEntryModelArrayAdapter.timeEntries = timeEntryEvents;
                            timeEntryModelArrayAdapter.notifyDataSetChanged();

                            TimeEntryEvent latestEvent = null;
                            // The first element is treated as the latest event.
                            if (timeEntryEvents.size() > 0)
                                latestEvent = timeEntryEvents.get(0);

                            if (latestEvent != null) {
                                // A latest event of "Start Lunch" marks the user as clocked in and
                                // at lunch. "Clock In" marks clocked in and not at lunch. Any
                                // other type leaves the user on this screen.
                                if (latestEvent.getEventType().equals("Start Lunch")) {
                                    SharedPreferences.Editor editor = companyPref.edit();
                                    editor.putBoolean("clockedIn", true);
                                    editor.putBoolean("goneForLunch", true);
                                    editor.apply();

                                    Intent intent = new Intent(TimeEntryActivity.this, TimeEntryActivity2.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    // finish() removes this screen, so going back from
                                    // TimeEntryActivity2 does not return here.
                                    startActivity(intent);
                                    finish();
                                } else
                                if (latestEvent.getEventType().equals("Clock In")) {
                                    SharedPreferences.Editor editor = companyPref.edit();
                                    editor.putBoolean("clockedIn", true);
                                    editor.putBoolean("goneForLunch", false);
                                    editor.apply();

                                    Intent intent = new Intent(TimeEntryActivity.this, TimeEntryActivity2.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows each event as a date, a time and an event type, reusing row views the ListView passes
     * back.
     */
    class CustomBaseAdapter extends BaseAdapter {
        List<TimeEntryEvent> timeEntries;

        CustomBaseAdapter(List<TimeEntryEvent> timeEntries) {
            // A null list becomes an empty one, so getCount never has to handle null.
            this.timeEntries = timeEntries == null ? new ArrayList<TimeEntryEvent>() : timeEntries;
        }

        @Override
        public int getCount() {
            return timeEntries.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns null rather than throwing for a position past the end.
            return timeEntries.size() > i ? timeEntries.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            // The position is the id, so ids are stable only while the list is not replaced.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = getLayoutInflater();

            // A recycled row is reused as is. Its text views are overwritten below only when the
            // event's time converts.
            View rowView = view == null ? inflater.inflate(R.layout.row_time_entry, viewGroup, false) : view;

            TextView txtRowTimeDate = rowView.findViewById(R.id.txtRowTimeDate);
            TextView txtRowTimeTime = rowView.findViewById(R.id.txtRowTimeTime);
            TextView txtRowTimeEvent = rowView.findViewById(R.id.txtRowTimeEvent);

            TimeEntryEvent model = timeEntries.size() > i ? timeEntries.get(i) : null;
            if (model != null) {
                // The time is formatted in the device zone, that text is parsed as UTC, and the
                // result is formatted in the device zone again. With the device at UTC-5 and an
                // event at 14:00 UTC, expected gives 09:00, actual reads that as 09:00 UTC, and
                // the row shows 04:00 AM.
                SimpleDateFormat expected = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                expected.setTimeZone(TimeZone.getDefault());
                SimpleDateFormat actual = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                actual.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    // A parse failure is caught below, and a recycled row then keeps the texts of
                    // the event it showed earlier.
                    Date date = actual.parse(expected.format(model.getEventTime()));
                    if (date != null) {
                        SimpleDateFormat rowDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                        rowDateFormat.setTimeZone(TimeZone.getDefault());
                        txtRowTimeDate.setText(rowDateFormat.format(date));

                        SimpleDateFormat rowTimeFormat = new SimpleDateFormat("hh:mm aa", Locale.US);
                        rowTimeFormat.setTimeZone(TimeZone.getDefault());
                        txtRowTimeTime.setText(rowTimeFormat.format(date));

                        // The event type is set only after the date and time convert, inside the
                        // same success branch.
                        txtRowTimeEvent.setText(model.getEventType());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return rowView;
        }
    }
}
