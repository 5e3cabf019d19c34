/*
 * Shows the approved time off requests, ordered by employee name. On each resume it reads the
 * selected workspace, shows the indirect filter checkbox only when that workspace may manage
 * indirect time off, and asks APIManager for the requests. The callback filters and sorts them,
 * then hands the list to TimeOffRequestsFragment.populateTimeOffRequests for display. apiManager
 * must be set through setApiManager before the fragment resumes, since loadEmployeesOffToday calls
 * it without a check. The progress dialog is shown only on a checkbox click, so the load from
 * onResume runs without it.
 */
package com.mirorio.mobile.android.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.mirorio.mobile.android.App;
import com.mirorio.mobile.android.R;
import com.mirorio.mobile.android.Workspaces;
import com.mirorio.mobile.android.api.APIManager;
import com.mirorio.mobile.android.api.model.TimeOffRequest;
import com.mirorio.mobile.android.api.model.Workspace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EmployeesOffTodayFragment extends ListFragment {

    /**
     * Rebuilt on each successful response, it holds only approved requests, sorted by name.
     */
    private List<TimeOffRequest> employeesOffList;

    private ProgressDialog pd;
    private CheckBox showIndirectFilter;
    private Workspace selectedWorkspace;
    private TextView emptyListView;

    /**
     * Kept from onCreateView so the callbacks can reach a Context for the toast and the list
     * adapter.
     */
    private LayoutInflater inflater;

    private APIManager apiManager;

    public APIManager getApiManager() {
        return apiManager;
    }

    public void setApiManager(APIManager apiManager) {
        this.apiManager = apiManager;
    }

    /**
     * Sorts by String.compareTo on employee names, which is case-sensitive: "B" sorts before "a"
     * because uppercase letters come before lowercase.
     */
    public class EmployeesOffTodayComparator implements Comparator<TimeOffRequest> {
        @Override
        public int compare(TimeOffRequest left, TimeOffRequest right) {
            return left.getEmployeeName().compareTo(right.getEmployeeName());
        }
    }

    public EmployeesOffTodayFragment () {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        View view = inflater.inflate(R.layout.fragment_listview, container, false);

        TextView requestInstructions = view.findViewById(R.id.textView);
        requestInstructions.setText("View a list of employees who have taken the day off.");

        // One progress dialog per view, reused by every load started from the checkbox.
        pd =  new ProgressDialog(inflater.getContext());
        emptyListView = view.findViewById(R.id.txt_empty_listview);
        showIndirectFilter = view.findViewById(R.id.ckbxIndirectFilter);

        return view;
    }

    @Override public void onStart() {
        super.onStart();

        Answers.getInstance().logContentView(
            new ContentViewEvent()
                .putContentName("Manager Time Off Requests (Employees Off Today)")
                .putContentType("Screen")
        );
    }

    @Override public void onResume() {
        super.onResume();

        // Stored in a field so loadEmployeesOffToday uses the workspace read at this resume.
        selectedWorkspace = Workspaces.getSelectedWorkspace();
        if (selectedWorkspace != null && selectedWorkspace.getMayManageIndirect(Workspaces.EmployeeModules.TimeOff)) {
            showIndirectFilter.setVisibility(View.VISIBLE);
        }
        else {
            showIndirectFilter.setVisibility(View.GONE);
        }

        // Setting the listener again on each resume replaces the old one, so the checkbox keeps a
        // single handler.
        showIndirectFilter.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                pd.setMessage("Loading Employees Off Today...");
                pd.show();
                loadEmployeesOffToday();
            }
        });
        // Loads on every resume, so returning to the screen refreshes the list.
        loadEmployeesOffToday();
    }

    private void loadEmployeesOffToday() {

        // With no selected workspace, nothing is requested and the list keeps its previous
        // contents.
        if (selectedWorkspace == null) {
            return;
        }
        boolean onlyManaged = showIndirectFilter.isChecked();

        // The checkbox state is passed negated: a checked box sends false in that argument.
        apiManager.getTimeOffRequests(selectedWorkspace.getWorkspaceID(), selectedWorkspace.getEmployeeID(),
            selectedWorkspace.isManager(), true, null, !onlyManaged, false, null, null, new Callback<List<TimeOffRequest>>() {
                @Override
                public void onResponse(Call<List<TimeOffRequest>> call, Response<List<TimeOffRequest>> response) {
                    // The response can arrive after the user has left; without a live activity,
                    // the views are not touched.
                    final FragmentActivity activity = getActivity();
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }

                    if (response.isSuccessful()) {
                        employeesOffList = new ArrayList<>();
                        List<TimeOffRequest> items = response.body();
                        if (items != null) {
                            for (TimeOffRequest timeOffRequest: items) {

                                // Only the exact, case-sensitive status "Approved" is kept, and
                                // every other status is dropped.
                                String status = timeOffRequest.getReviewStatus();
                                if (status.equals("Approved")) {
                                    employeesOffList.add(timeOffRequest);
                                }
                            }
                        }

                        // Sort employee off list
                        Collections.sort(employeesOffList, new EmployeesOffTodayComparator());

                        // The list and its empty-state text are updated together on the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An empty result shows the no employees off text above the empty
                                // list.
                                if (employeesOffList.size() > 0) {
                                    emptyListView.setVisibility(View.GONE);
                                }
                                else {
                                    emptyListView.setText(R.string.no_employees_off);
                                    emptyListView.setVisibility(View.VISIBLE);
                                }
                                TimeOffRequestsFragment.populateTimeOffRequests(EmployeesOffTodayFragment.this, employeesOffList, inflater, R.layout.listview_employees_off_today);
                                // Dismisses only a showing dialog while the fragment is attached.
                                // Any exception from dismiss is printed and ignored, so it cannot
                                // escape the runnable.
                                if (pd != null && pd.isShowing() && !isDetached()) {
                                    try {
                                        pd.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    } else {
                        // An unsuccessful HTTP status goes through the failure path with a null
                        // throwable, so the user sees the same toast as for a network error.
                        onFailure(call, null);
                    }
                }

                @Override
                public void onFailure(Call<List<TimeOffRequest>> call, Throwable t) {
                    final FragmentActivity activity = getActivity();
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Logs the error, tells the user the load failed, and leaves the list
                            // as it was.
                            App.logError("Failed to Load Employees Off Today");
                            Toast.makeText(inflater.getContext(), R.string.load_failed_employees_off_today, Toast.LENGTH_SHORT).show();
                            if (pd != null && pd.isShowing() && !isDetached()) {
                                try {
                                    pd.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }
        );
    }
}
