/*
 * Shows one employee's time off request to a manager, lets the manager approve or deny it with a
 * comment, and lists other time off requests from the request's start date. onCreate inflates the
 * layout, wires the four filter checkboxes and the two buttons, restores the filters from
 * companyPref, then reads the request from the launching Intent. Loading the request fills the
 * labels and starts a fetch of the other requests, and every filter click saves its state and
 * repeats that fetch. Approve and Deny write a review status and comments into the shared
 * selectedTimeOffRequest and send it with patchTimeOffRequests. Network callbacks post their UI
 * changes back with runOnUiThread.
 */
package com.mirorio.mobile.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.mirorio.mobile.android.App;
import com.mirorio.mobile.android.MainActivity;
import com.mirorio.mobile.android.R;
import com.mirorio.mobile.android.Workspaces;
import com.mirorio.mobile.android.api.APIManager;
import com.mirorio.mobile.android.api.model.TimeOffRequest;
import com.mirorio.mobile.android.api.model.Workspace;
import com.sbstrm.appirater.Appirater;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

/**
 * Relies on MainActivity for companyPref, apiManager and the progress dialog and toast helpers
 * used below.
 */
public class ManagerTimeOffRequestActivity extends MainActivity {

    /**
     * The request under review, read from the Intent extra "timeOffRequest". Approve and Deny
     * change its status and comments in place before sending it, and the list code uses its GUID,
     * start date and employee ID.
     */
    private TimeOffRequest selectedTimeOffRequest;
    /**
     * Last list returned by the fetch. It is replaced on each successful response and read
     * afterwards on the UI thread.
     */
    private List<TimeOffRequest> employeesOffList;

    /**
     * Each filter's checked state is saved under its own companyPref key and sent with every
     * fetch.
     */
    private CheckBox departmentFilter;
    private CheckBox locationFilter;
    private CheckBox directSubordinateFilter;
    private CheckBox approvedOnlyFilter;
    /**
     * Row holding the direct-subordinates checkbox. It is hidden when the workspace may not manage
     * indirect reports for time off.
     */
    private LinearLayout directSubordinatesLayout;

    private ListView employeesOffWithin7Days;
    /**
     * Shows "Loading..." during a fetch, and the no-employees text when the list comes back empty.
     */
    private TextView emptyListView;

    private TextView requestEmployeeName;
    private TextView requestDate;
    private TextView requestType;
    private TextView requestHours;
    private TextView requestAvailablePTO;

    /**
     * Prefilled with the request's existing review comments, and sent back as its review comments
     * on approve or deny.
     */
    private EditText timeOffComments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen's layout is inflated into the content_frame stub. When no stub is found,
        // nothing is inflated here.
        ViewStub stub = findViewById(R.id.content_frame);
        if (stub != null) {
            stub.setLayoutResource(R.layout.activity_manager_timeoffrequest);
            stub.inflate();
        }

        setTitle("Time Off Request");

        //UI elements
        departmentFilter = findViewById(R.id.filter_department);
        locationFilter = findViewById(R.id.filter_location);
        directSubordinateFilter = findViewById(R.id.filter_direct_subordinates);
        approvedOnlyFilter = findViewById(R.id.filter_approved_only);

        requestEmployeeName = findViewById(R.id.request_name);
        requestDate = findViewById(R.id.request_date);
        requestType = findViewById(R.id.request_type);
        requestHours = findViewById(R.id.request_hours);
        requestAvailablePTO = findViewById(R.id.request_available_pto);
        emptyListView = findViewById(R.id.txt_empty_listview);

        directSubordinatesLayout = findViewById(R.id.lay_direct_subordinates);

        employeesOffWithin7Days = findViewById(R.id.listview_employeesOffWithin7Days);

        timeOffComments = findViewById(R.id.timeOffComments);

        final Button approveButton = findViewById(R.id.btnApprove);
        final Button denyButton = findViewById(R.id.btnDeny);

        //Events
        departmentFilter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = companyPref.edit();
                editor.putBoolean("FilterDepartment", departmentFilter.isChecked());
                editor.apply();

                getTimeOffRequestsWithin7Days();

                Answers.getInstance().logCustom(new CustomEvent("TimeOffRequestDetailsCheckbox")
                        .putCustomAttribute("MyDeptOnly", String.valueOf(departmentFilter.isChecked())));
            }
        });

        locationFilter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = companyPref.edit();
                editor.putBoolean("FilterLocation", locationFilter.isChecked());
                editor.apply();

                getTimeOffRequestsWithin7Days();

                Answers.getInstance().logCustom(new CustomEvent("TimeOffRequestDetailsCheckbox")
                        .putCustomAttribute("MyLocationOnly", String.valueOf(locationFilter.isChecked())));
            }
        });

        directSubordinateFilter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = companyPref.edit();
                editor.putBoolean("FilterDirectSubordinates", directSubordinateFilter.isChecked());
                editor.apply();

                getTimeOffRequestsWithin7Days();

                Answers.getInstance().logCustom(new CustomEvent("TimeOffRequestDetailsCheckbox")
                        .putCustomAttribute("ShowIndirect", String.valueOf(!directSubordinateFilter.isChecked())));
            }
        });

        approvedOnlyFilter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = companyPref.edit();
                editor.putBoolean("FilterApprovedOnly", approvedOnlyFilter.isChecked());
                editor.apply();

                getTimeOffRequestsWithin7Days();

                Answers.getInstance().logCustom(new CustomEvent("TimeOffRequestDetailsCheckbox")
                        .putCustomAttribute("OnlyApproved", String.valueOf(approvedOnlyFilter.isChecked())));
            }
        });

        // Approve sends the request marked "Approved" and leaves the screen only after the server
        // accepts it.
        approveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Answers.getInstance().logCustom(new CustomEvent("Approved Time Off Request"));

                final ManagerTimeOffRequestActivity activity = ManagerTimeOffRequestActivity.this;
                // Nothing is sent without a loaded request or a selected workspace. In that case
                // the click only logs the Answers event.
                if (selectedTimeOffRequest != null) {
                    // The shared request object is changed before the call. After a failed save it
                    // stays marked Approved in memory, with the typed comments.
                    selectedTimeOffRequest.setReviewStatus("Approved");
                    selectedTimeOffRequest.setReviewComments(timeOffComments.getText().toString());

                    Workspace workspace = Workspaces.getSelectedWorkspace();
                    if (workspace != null) {
                        activity.showProgressDialog(R.string.saving);

                        // The request is patched by its GUID under the workspace's ID and employee
                        // ID, with the whole modified object as payload.
                        activity.apiManager.patchTimeOffRequests(workspace.getWorkspaceID(), workspace.getEmployeeID(),
                                selectedTimeOffRequest.getGuid(), selectedTimeOffRequest,
                                new okhttp3.Callback() {
                                    @Override
                                    public void onFailure(okhttp3.Call call, IOException e) {
                                        // okhttp calls onFailure when no response arrived, such as
                                        // on a network error. Its callbacks run off the UI thread,
                                        // so the toast is posted with runOnUiThread.
                                        App.logError("Failed to approve time off request");

                                        activity.hideProgressDialog();

                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(activity, "Unable to save time off request.", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onResponse(Call call, final okhttp3.Response response) {
                                        activity.hideProgressDialog();

                                        final String toastMsg;

                                        if (response.isSuccessful()) {
                                            toastMsg = "Approved time off request.";
                                        } else {
                                            toastMsg = "Failed to approved time off request. Please try again later.";
                                        }

                                        // The error message is read from the body for every
                                        // response, including 2xx ones. A non-null message turns
                                        // even a 2xx reply into a failure below.
                                        final String errorMsg = APIManager.errorMessageFromResponseBody(response.body());

                                        if (!response.isSuccessful()) {
                                            App.logError(String.format(Locale.US, "Failed to approve time off " +
                                                    "request with %d", response.code()));
                                        }

                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Only a 2xx reply with no error message in its
                                                // body counts as approved. A failure shows the
                                                // body's message, or else the "Failed to approved"
                                                // text.
                                                if (response.isSuccessful() && errorMsg == null) {
                                                    Appirater.significantEvent(activity);

                                                    Toast.makeText(activity, toastMsg, Toast.LENGTH_SHORT).show();

                                                    // The screen is left only on approval. On a
                                                    // failure the manager stays on the screen to retry.
                                                    onBackPressed();
                                                } else {
                                                    // Shows the server's message when one was parsed.
                                                    // For example, a 500 reply with no parsed message
                                                    // shows the retry text held in toastMsg.
                                                    activity.displayToast(errorMsg != null ? errorMsg : toastMsg, Toast.LENGTH_LONG);
                                                }
                                            }
                                        });
                                    }
                                });
                    }
                }
            }
        });

        // Deny sends the request marked "Denied" and closes the screen without waiting for the
        // reply.
        denyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Answers.getInstance().logCustom(new CustomEvent("Denied Time Off Request"));

                final ManagerTimeOffRequestActivity activity = ManagerTimeOffRequestActivity.this;
                // The same guard as Approve applies, but the screen still closes at the end even
                // when nothing was sent.
                if (selectedTimeOffRequest != null) {
                    selectedTimeOffRequest.setReviewStatus("Denied");
                    selectedTimeOffRequest.setReviewComments(timeOffComments.getText().toString());

                    Workspace workspace = Workspaces.getSelectedWorkspace();
                    if (workspace != null) {
                        activity.showProgressDialog("Saving...");

                        activity.apiManager.patchTimeOffRequests(workspace.getWorkspaceID(), workspace.getEmployeeID(),
                                selectedTimeOffRequest.getGuid(), selectedTimeOffRequest,
                                new okhttp3.Callback() {
                                    @Override
                                    public void onFailure(okhttp3.Call call, IOException e) {
                                        activity.hideProgressDialog();

                                        App.logError("Failed to approve TOR");

                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(activity, "Unable to save time off request.", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onResponse(Call call, final okhttp3.Response response) {
                                        activity.hideProgressDialog();
                                        // Denial reads nothing from the body, so the response is
                                        // closed at once. isSuccessful and code only need the
                                        // status line, which stays available after close.
                                        response.close();
                                        if (response.isSuccessful()) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(activity, "Denied time off request.", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        } else {
                                            App.logError(String.format(Locale.US, "Failed to deny TOR with %d",
                                                    response.code()));

                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(activity, "Failed to deny time off request. Please try again later.", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                });
                    }
                }

                // This runs after the click handling whether or not a request was sent. So the
                // screen closes on every Deny click, and the outcome is reported only by the
                // toasts above.
                onBackPressed();
            }
        });

        //Load data
        loadTimeOffPreferences();

        // Filters are restored first so that the fetch started by loadTimeOffRequest already uses
        // the saved checkbox states.
        loadTimeOffRequest();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logged on every start, so returning to the screen counts as another view.
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("Manager Time Off Request Details")
                .putContentType("Screen"));
    }

    /**
     * Reads the request from the Intent, fills the detail labels and comment box, then starts the
     * fetch.
     */
    private void loadTimeOffRequest() {
        Intent intent = getIntent();
        if (intent != null) {
            selectedTimeOffRequest = intent.getParcelableExtra("timeOffRequest");

            // A missing extra ends the screen. The return also skips the fetch, which reads fields
            // of selectedTimeOffRequest.
            if (selectedTimeOffRequest == null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        App.logError("Missing Time Off Request for Manager");

                        Toast.makeText(ManagerTimeOffRequestActivity.this, "Invalid time off request.", Toast.LENGTH_LONG).show();
                        onBackPressed();
                    }
                });
                return;
            }

            Date startDate = selectedTimeOffRequest.getStartDate();
            Date endDate = selectedTimeOffRequest.getEndDate();

            // The list shows the start as month/day and the end with a two-digit year, in the
            // device locale.
            SimpleDateFormat fullDateFormatter = new SimpleDateFormat("MM/dd/yy", Locale.getDefault());
            SimpleDateFormat monthOnlyFormat = new SimpleDateFormat("MM/dd", Locale.getDefault());

            String date = startDate != null ? fullDateFormatter.format(startDate) : "";

            String name = "";
            if (selectedTimeOffRequest.getEmployeeName() != null) {
                name = selectedTimeOffRequest.getEmployeeName();
            }

            String dates;
            if (startDate != null && endDate != null) {
                // With both dates the label is the start month/day, then "- ", then the full end
                // date. With only a start date, only the full start date shows. With no start date
                // the label is empty.
                dates = monthOnlyFormat.format(startDate) + "- " + fullDateFormatter.format(endDate);
            } else {
                dates = date;
            }

            String type;
            // The code is appended only when a friendly name exists. With no friendly name "???"
            // shows, even if a code is present.
            if (selectedTimeOffRequest.getTimeOffCodeFriendlyName() != null && selectedTimeOffRequest.getTimeOffCode() != null) {
                type = selectedTimeOffRequest.getTimeOffCodeFriendlyName() + " - " + selectedTimeOffRequest.getTimeOffCode();
            } else if (selectedTimeOffRequest.getTimeOffCodeFriendlyName() != null) {
                type = selectedTimeOffRequest.getTimeOffCodeFriendlyName();
            } else {
                type = "???";
            }

            String hours = "";
            if (selectedTimeOffRequest.getTimeOffHours() != null) {
                // Float.toString keeps the decimal, so a value of 8 hours shows as "8.0". A null
                // value leaves the label blank after its prefix.
                hours = Float.toString(selectedTimeOffRequest.getTimeOffHours());
            }

            String availablePTO = "";
            if (selectedTimeOffRequest.getAvailableBalance() != null) {
                availablePTO = Float.toString(selectedTimeOffRequest.getAvailableBalance());
            }

            String comments = "";
            // Only non-empty existing comments are copied, so the manager starts with either the
            // earlier review text or an empty box.
            if (selectedTimeOffRequest.getReviewComments() != null && !selectedTimeOffRequest.getReviewComments().isEmpty()) {
                comments = selectedTimeOffRequest.getReviewComments();
            }

            //Labels
            String employeeName = "Name: " + name;
            String employeeDate = "Date: " + dates;
            String employeeType = "Type: " + type;
            String employeeHours = "Total Hours: " + hours;
            String employeeAvailablePTO = "Available PTO Balance: " + availablePTO;

            //Update labels
            requestEmployeeName.setText(employeeName);
            requestDate.setText(employeeDate);
            requestType.setText(employeeType);
            requestHours.setText(employeeHours);
            requestAvailablePTO.setText(employeeAvailablePTO);
            timeOffComments.setText(comments);
        }

        getTimeOffRequestsWithin7Days();
    }

    /**
     * Get Time Off Requests within 7 days from the request
     */
    private void getTimeOffRequestsWithin7Days() {
        final ManagerTimeOffRequestActivity activity = ManagerTimeOffRequestActivity.this;

        // When its box is checked, the location parameter and the department parameter each
        // receive the request's employee ID. Otherwise they stay null.
        Integer locationId = null;
        Integer departmentId = null;
        if (locationFilter.isChecked()) locationId = selectedTimeOffRequest.getEmployeeID();
        if (departmentFilter.isChecked()) departmentId = selectedTimeOffRequest.getEmployeeID();

        // With no start date on the request, the search starts from the current time.
        Date startDate = new Date();
        if (selectedTimeOffRequest.getStartDate() != null) {
            startDate = selectedTimeOffRequest.getStartDate();
        }

        Workspace workspace = Workspaces.getSelectedWorkspace();
        // Without a selected workspace no fetch is made, and the list keeps whatever it showed
        // before.
        if (workspace != null) {
            emptyListView.setVisibility(View.VISIBLE);
            emptyListView.setText("Loading...");

            // The manager flag, the literal false and the two checkbox states are passed by
            // position, so their order must match APIManager.getTimeOffRequests.
            activity.apiManager.getTimeOffRequests(workspace.getWorkspaceID(), workspace.getEmployeeID(),
                    workspace.isManager(), false, startDate, directSubordinateFilter.isChecked(), approvedOnlyFilter.isChecked(),
                    locationId, departmentId, new retrofit2.Callback<List<TimeOffRequest>>() {
                        @Override
                        public void onResponse(retrofit2.Call<List<TimeOffRequest>> call,
                                               final retrofit2.Response<List<TimeOffRequest>> response) {

                            // A non-2xx reply only logs and toasts. The list, employeesOffList and
                            // the "Loading..." text are left as they are.
                            if (!response.isSuccessful()) {
                                App.logError(String.format(Locale.US, "Failed to get time off requests with %d",
                                        response.code()));

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, R.string.load_failed_time_off_requests, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                return;
                            }

                            // Assigned on the callback thread and read inside the runnable below.
                            employeesOffList = response.body();

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The empty check counts every returned request, including the
                                    // one under review that populateEmployeesOffWithin7DaysView
                                    // later drops.
                                    if (employeesOffList.size() > 0) {
                                        emptyListView.setVisibility(View.GONE);
                                    } else {
                                        emptyListView.setText(R.string.no_employees_pto_within_7_days);
                                        emptyListView.setVisibility(View.VISIBLE);
                                    }

                                    populateEmployeesOffWithin7DaysView(employeesOffList);
                                }
                            });
                        }

                        @Override
                        public void onFailure(retrofit2.Call<List<TimeOffRequest>> call, Throwable t) {
                            // Retrofit calls onFailure when no response arrived or the body could
                            // not be converted. The previous list stays on screen.
                            App.logError("Failed to get time off requests");

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, R.string.load_failed_time_off_requests, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                    });
        }
    }

    /**
     * Restores the filter checkboxes from companyPref. Every filter defaults to checked when no
     * value was saved. setChecked does not fire the click listeners, so restoring neither rewrites
     * preferences nor fetches.
     */
    private void loadTimeOffPreferences() {
        departmentFilter.setChecked(companyPref.getBoolean("FilterDepartment", true));
        locationFilter.setChecked(companyPref.getBoolean("FilterLocation", true));

        Workspace workspace = Workspaces.getSelectedWorkspace();
        // Without indirect-management rights for TimeOff, the direct-subordinates row is hidden
        // and the box is forced checked. Fetches then always send true for it and the saved value
        // is ignored.
        if ((workspace != null) && workspace.getMayManageIndirect(Workspaces.EmployeeModules.TimeOff)) {
            directSubordinateFilter.setChecked(companyPref.getBoolean("FilterDirectSubordinates", true));
        } else {
            directSubordinatesLayout.setVisibility(View.GONE);
            directSubordinateFilter.setChecked(true);
        }

        approvedOnlyFilter.setChecked(companyPref.getBoolean("FilterApprovedOnly", true));
    }

    /**
     * Turns the fetched requests into SimpleAdapter rows and replaces the list's adapter on each
     * call.
     */
    private void populateEmployeesOffWithin7DaysView(List<TimeOffRequest> timeOffRequests) {
        List<Map<String, ?>> listViewLabels = new ArrayList<>();

        SimpleDateFormat fullDateFormatter = new SimpleDateFormat("MM/dd/yy", Locale.getDefault());
        SimpleDateFormat monthOnlyFormat = new SimpleDateFormat("MM/dd", Locale.getDefault());

        // Rows are matched by GUID, so the request under review is left out even when the server
        // returns it.
        String GUID = selectedTimeOffRequest.getGuid();

        for (TimeOffRequest timeOffRequest : timeOffRequests) {

            //Filter out the original request
            if (!timeOffRequest.getGuid().equals(GUID)) {

                String date;
                // The end date decides the format. The start date is formatted in both branches.
                if (timeOffRequest.getEndDate() != null) {
                    date = monthOnlyFormat.format(timeOffRequest.getStartDate()) + "- " + fullDateFormatter.format(timeOffRequest.getEndDate());
                } else {
                    date = fullDateFormatter.format(timeOffRequest.getStartDate());
                }

                // The third value is the review status. It is stored under the "hours" key and so
                // shows in the R.id.hours view.
                listViewLabels.add(makeRow(timeOffRequest.getEmployeeName(), date, timeOffRequest.getReviewStatus()));
            }
        }

        // Keys in from and the view IDs pair up by position, and the keys must match those written
        // by makeRow.
        String[] from = {"name", "dates", "hours"};
        employeesOffWithin7Days.setAdapter(new SimpleAdapter(this, listViewLabels, R.layout.listview_employees_off_today, from,
                new int[]{R.id.employeeName, R.id.dates, R.id.hours}));
    }

    /**
     * Builds one row map for SimpleAdapter. A null argument is stored as null under its key.
     */
    private Map<String, ?> makeRow(String name, String date, String hours) {
        Map<String, String> row = new HashMap<>();

        row.put("name", name);
        row.put("dates", date);
        row.put("hours", hours);

        return row;
    }
}
