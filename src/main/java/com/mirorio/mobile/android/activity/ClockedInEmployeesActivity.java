/*
 * Shows a manager the employees currently clocked in for the selected workspace, sorted and listed
 * with name, clock-in time and time code. onCreate inflates the layout, shows the indirect-reports
 * checkbox only when the workspace allows managing indirect time entry, then loads the list. Each
 * load, including every checkbox click, calls the API with the current showIndirect flag, parses
 * the JSON array with Gson into the employees field and builds the ListView adapter on the UI
 * thread.
 */
package com.mirorio.mobile.android.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.mirorio.mobile.android.App;
import com.mirorio.mobile.android.MainActivity;
import com.mirorio.mobile.android.R;
import com.mirorio.mobile.android.Workspaces;
import com.mirorio.mobile.android.api.APIManager;
import com.mirorio.mobile.android.api.SuperclassFieldExclusion;
import com.mirorio.mobile.android.api.model.ClockedInEmployee;
import com.mirorio.mobile.android.api.model.Workspace;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

public class ClockedInEmployeesActivity extends MainActivity {
    private ListView employeeListView;
    /**
     * Replaced with an empty list at the start of each load and then with the parsed response, so
     * a failed load leaves nothing from the previous one in the field.
     */
    private List<ClockedInEmployee> employees;
    private CheckBox showIndirectFilter;

    /**
     * Sent with every request; changed only by the checkbox.
     */
    private boolean showIndirect = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stub exists only until it is inflated, hence the null check.
        ViewStub stub = findViewById(R.id.content_frame);
        if (stub != null){
            // Inflate and set the layout for the view
            stub.setLayoutResource(R.layout.activity_clocked_in_employees);
            stub.inflate();
        }
        setTitle("Clocked In Employees");
        employeeListView = findViewById(R.id.employeeList);
        showIndirectFilter = findViewById(R.id.ckbxIndirectFilter);
        Workspace workspace = Workspaces.getSelectedWorkspace();
        // Without a selected workspace the checkbox stays hidden, and showIndirect then stays
        // false.
        if (workspace != null && workspace.getMayManageIndirect(Workspaces.EmployeeModules.TimeEntry)) {
            showIndirectFilter.setVisibility(View.VISIBLE);
        } else {
            showIndirectFilter.setVisibility(View.GONE);
        }
        showIndirectFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click handler reads the checkbox state after it has toggled, then reloads
                // from the server rather than filtering locally.
                showIndirect = showIndirectFilter.isChecked();
                Answers.getInstance().logCustom(new CustomEvent("ClockInEmployeesShowIndirect")
                        .putCustomAttribute("ShowIndirect", String.valueOf(showIndirect)));
                loadClockedInEmployees();
            }
        });
        loadClockedInEmployees();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("Manager Clocked In Employees")
                .putContentType("Screen"));
    }

    private void loadClockedInEmployees() {
        employees = new ArrayList<>();
        Workspace workspace = Workspaces.getSelectedWorkspace();
        // With no selected workspace nothing is requested and the list is left as it was.
        if(workspace != null) {
            showProgressDialog("Loading Clocked In Employees...");
            apiManager.getEmployees(workspace.getWorkspaceID(), workspace.getEmployeeID(), true, showIndirect, false, new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    App.logError("Failed to Clocked In Employees");
                    ClockedInEmployeesActivity.this.displayToast(R.string.failed_to_load);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful()) {
                        JsonArray clockedInEmployees = APIManager.responseToJsonArray(response);
                        jsonToList(clockedInEmployees, ClockedInEmployee[].class);
                        // Adapter work touches views, so it is posted to the UI thread from the
                        // network callback.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                                populateList(employees);
                            }
                        });
                    } else {
                        App.logError(String.format(Locale.US, "Failed to Clocked In Employees with %d", response.code()));
                        // The body is not read on this path, so the response is closed explicitly.
                        response.close();
                        ClockedInEmployeesActivity.this.displayToast(R.string.failed_to_load);
                    }
                }
            });
        }
    }
    /**
     * SuperclassFieldExclusion is applied to both directions of the Gson instance.
     */
    private void jsonToList(JsonArray jsonArray, Class<ClockedInEmployee[]> employeeArrayClass){
        Gson gson = new GsonBuilder()
                .addDeserializationExclusionStrategy(new SuperclassFieldExclusion())
                .addSerializationExclusionStrategy(new SuperclassFieldExclusion())
                .create();
        // Arrays.asList gives a fixed-size list backed by the array; sorting it in populateList
        // works because set is supported, but add or remove would throw.
        employees = Arrays.asList(gson.fromJson(jsonArray, employeeArrayClass));
    }
    /**
     * Sorts the given list in place with ClockedInEmployeeComparator, so the field is reordered as
     * well.
     */
    private void populateList(List<ClockedInEmployee> employeeArrayList){
        List<Map<String, ?>> employeeList = new ArrayList<>();
        Collections.sort(employeeArrayList, new ClockedInEmployee.ClockedInEmployeeComparator());
        for (ClockedInEmployee employee: employeeArrayList) {
            employeeList.add(makeRow(employee.getFullName(), getClockedInTime(employee.getLastClockIn()), employee.getTimeCodeID()));
        }

        // Keys "part1", "part2" and "part3" bind to name, clock-in text and time code in that
        // order; the two arrays must stay aligned.
        SimpleAdapter adapter = new SimpleAdapter(this,
                employeeList,
                R.layout.listview_clocked_in_employees,
                new String[] { "part1", "part2", "part3" },
                new int[] { R.id.employeeName, R.id.clockedIn, R.id.timeCode });

        employeeListView.setAdapter(adapter);
    }

    private Map<String, ?> makeRow(String employeeName, String clockedIn, String timeCode) {
        Map<String, Object> item = new HashMap<>();

        item.put("part1", employeeName);
        item.put("part2", clockedIn);
        item.put("part3", timeCode);
        return item;
    }

    /**
     * Days are compared by formatting both times as "MMM dd, yyyy" in the default locale and time
     * zone; a match today shows only the time, such as "9:05 AM", and any other day shows month
     * and day above the time on two lines.
     */
    private String getClockedInTime(Date clockInTime) {
        DateFormat df = new SimpleDateFormat("MMM dd, yyyy",  Locale.getDefault());
        if (df.format(Calendar.getInstance().getTime()).equals(df.format(clockInTime))) {
            df = new SimpleDateFormat("h:mm a",  Locale.getDefault());
        } else {
            df = new SimpleDateFormat("MMM dd\nh:mm a",  Locale.getDefault());
        }
        return df.format(clockInTime);
    }
}
