/*
 * Lists the employees of the selected workspace and lets the user filter them and open one.
 * onCreate fetches the list once; jsonToList parses it into allEmployees, which is then sorted by
 * last name and shown by populateList. Typing in the search box rebuilds
 * currentlyDisplayedEmployees from allEmployees and redisplays it. A tap opens
 * EmployeeProfileActivity with the tapped employee's IDs and name. The tap handler indexes
 * currentlyDisplayedEmployees by list position, so that field must always hold the list last
 * passed to populateList.
 */
package com.mirorio.mobile.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.SearchEvent;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.mirorio.mobile.android.App;
import com.mirorio.mobile.android.MainActivity;
import com.mirorio.mobile.android.R;
import com.mirorio.mobile.android.Workspaces;
import com.mirorio.mobile.android.api.APIManager;
import com.mirorio.mobile.android.api.SuperclassFieldExclusion;
import com.mirorio.mobile.android.api.model.EmployeeFull;
import com.mirorio.mobile.android.api.model.Workspace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

public class EmployeesActivity extends MainActivity {
    private ListView employeeListView;
    private EditText edtSearchEmployee;

    /**
     * allEmployees is the full sorted result and is never filtered; currentlyDisplayedEmployees is
     * what the list view shows, and after a load it is the same list object.
     */
    private List<EmployeeFull> allEmployees;
    private List<EmployeeFull> currentlyDisplayedEmployees;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewStub stub = findViewById(R.id.content_frame);
        if (stub != null) {
            stub.setLayoutResource(R.layout.activity_employees);
            stub.inflate();
        }

        setTitle("Employees");
        employeeListView = findViewById(R.id.employeeList);
        edtSearchEmployee = findViewById(R.id.searchEmployee);

        // Empty lists until the response arrives, so a search or tap before then finds nothing.
        allEmployees = new ArrayList<>();
        currentlyDisplayedEmployees = new ArrayList<>();

        Workspace selectedWorkspace = Workspaces.getSelectedWorkspace();
        if (selectedWorkspace != null) {
            showProgressDialog("Please wait...");
            apiManager.getEmployees(selectedWorkspace.getWorkspaceID(), selectedWorkspace.getEmployeeID(), new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    App.logError("Failed to load Employees");

                    displayToast("Failed to load. Please try again later.", Toast.LENGTH_LONG);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful()) {
                        JsonArray array = APIManager.responseToJsonArray(response);
                        jsonToList(array, EmployeeFull[].class);

                        // Re-sorts by last name after jsonToList's natural-order sort;
                        // Collections.sort is stable, so employees who share a last name keep
                        // their natural order. Because currentlyDisplayedEmployees points at the
                        // same list, it is reordered too, and list positions stay aligned with the
                        // rows.
                        Collections.sort(allEmployees, new Comparator<EmployeeFull>() {
                            @Override
                            public int compare(EmployeeFull first, EmployeeFull second) {
                                return first.getLastName().compareTo(second.getLastName());
                            }
                        });

                        // Adapter changes must happen on the UI thread, so hiding the dialog and
                        // filling the list are posted there together.
                        runOnUiThread(() -> {
                            hideProgressDialog();

                            populateList(allEmployees);
                        });
                    } else {
                        App.logError(String.format(Locale.US, "Failed to Load Employees with %d", response.code()));
                        response.close();

                        String message = "Employees failed to load.";

                        // The HTTP reason phrase is appended only when it is non-blank; a 500 with
                        // reason "Internal Server Error" shows "Employees failed to load.
                        // (Internal Server Error)".
                        if (response.message() != null && !response.message().trim().equals(""))
                            message = "Employees failed to load. (" + response.message() + ")";

                        displayToast(message, Toast.LENGTH_LONG);
                    }
                }
            });
        }

        employeeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                Intent intEmpprof = new Intent(getApplicationContext(), EmployeeProfileActivity.class);
                // position comes from the adapter built from currentlyDisplayedEmployees, so it
                // points at the same employee even while a filter is active.
                intEmpprof.putExtra("EmployeeID", currentlyDisplayedEmployees.get(position).getEmployeeID());
                intEmpprof.putExtra("EmployeeNativeID", currentlyDisplayedEmployees.get(position).getNativeID());
                intEmpprof.putExtra("EmployeeName", currentlyDisplayedEmployees.get(position).getFullName());
                startActivity(intEmpprof);
            }
        });

        edtSearchEmployee.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change filters the full list afresh, so deleting characters widens the
                // results again; an empty query matches everyone, because every string contains
                // the empty string.
                String searchString = edtSearchEmployee.getText().toString().toLowerCase();

                // Every edit, including each keystroke, logs a search event with the current
                // query.
                Answers.getInstance().logSearch(new SearchEvent()
                        .putQuery(searchString)
                        .putCustomAttribute("SearchType", "EmployeeName")
                );

                currentlyDisplayedEmployees = new ArrayList<>();

                for (EmployeeFull employeeFull : allEmployees) {
                    // Matching is case-insensitive on the "first last" name or on the native ID;
                    // the query "smi" matches "John Smith".
                    String fullName = employeeFull.getFirstName() + " " + employeeFull.getLastName();
                    String nativeID = employeeFull.getNativeID().toLowerCase();

                    if (fullName.toLowerCase().contains(searchString) || nativeID.contains(searchString))
                        currentlyDisplayedEmployees.add(employeeFull);
                }

                populateList(currentlyDisplayedEmployees);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("Manager Employees")
                .putContentType("Screen")
        );
    }

    /**
     * Parses the array with its own Gson, using the same exclusion strategy and timestamp pattern
     * as the profile screen, then sorts it by EmployeeFull's natural order. Arrays.asList gives a
     * fixed-size list backed by the array: sorting in place works, but adding or removing elements
     * throws.
     */
    private void jsonToList(JsonArray array, Class<EmployeeFull[]> c) {
        allEmployees = Arrays.asList(new GsonBuilder()
                .addDeserializationExclusionStrategy(new SuperclassFieldExclusion())
                .addSerializationExclusionStrategy(new SuperclassFieldExclusion())
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
                .create()
                .fromJson(array, c));
        Collections.sort(allEmployees);

        currentlyDisplayedEmployees = allEmployees;
    }

    /**
     * Rebuilds the adapter from scratch on each call, with one map per employee whose "part1"
     * entry holds the "first last" name, bound to each row's employeeName view; row order equals
     * the order of the list passed in.
     */
    private void populateList(List<EmployeeFull> employees) {
        List<Map<String, ?>> items = new ArrayList<Map<String, ?>>();
        for (EmployeeFull employeesFull : employees)
            items.add(makeRow(employeesFull.getFirstName() + " " + employeesFull.getLastName()));

        String[] fields = new String[]{"part1"};
        // control id's that correspond to the fields
        int[] idViews = new int[]{R.id.employeeName};

        SimpleAdapter simpleAdapter = new SimpleAdapter(this, items, R.layout.listview_employees, fields, idViews);
        employeeListView.setAdapter(simpleAdapter);
    }

    /**
     * Wraps one name under the "part1" key, which populateList maps to the row's text view.
     */
    private Map<String, ?> makeRow(String employeeName) {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("part1", employeeName);
        return item;
    }
}
