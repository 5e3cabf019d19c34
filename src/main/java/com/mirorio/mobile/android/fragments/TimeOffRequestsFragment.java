/*
 * Lists the time off requests that still await review, so a manager can open one. Each resume
 * reads the selected workspace, shows the indirect filter checkbox only when that workspace may
 * manage indirect time off, and loads the requests; a checkbox click loads again. The response is
 * filtered to pending statuses and shown through populateTimeOffRequests, a static helper that
 * EmployeesOffTodayFragment also uses. Tapping a row opens ManagerTimeOffRequestActivity with the
 * request at that position, which relies on the rows keeping the order of pendingRequests.
 * setApiManager must be called before the fragment resumes.
 */
package com.mirorio.mobile.android.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.mirorio.mobile.android.App;
import com.mirorio.mobile.android.R;
import com.mirorio.mobile.android.Workspaces;
import com.mirorio.mobile.android.activity.ManagerTimeOffRequestActivity;
import com.mirorio.mobile.android.api.APIManager;
import com.mirorio.mobile.android.api.model.TimeOffRequest;
import com.mirorio.mobile.android.api.model.Workspace;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TimeOffRequestsFragment extends ListFragment {

    /**
     * Rebuilt on each successful response in response order and not sorted, so its indexes match
     * the list rows.
     */
    private List<TimeOffRequest> pendingRequests;
    private ProgressDialog pd;
    private CheckBox showIndirectFilter;
    private TextView emptyListView;
    /**
     * Kept from onCreateView to give the callbacks and the adapter a Context.
     */
    private LayoutInflater inflater;

    private APIManager apiManager;

    public APIManager getApiManager() {
        return apiManager;
    }

    public void setApiManager(APIManager apiManager) {
        this.apiManager = apiManager;
    }

    public TimeOffRequestsFragment () {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_listview, container, false);

        this.inflater = inflater;

        TextView requestInstructions = view.findViewById(R.id.textView);
        requestInstructions.setText("Click on a row in the table below to see details and approve or deny time off requests.");

        showIndirectFilter = view.findViewById(R.id.ckbxIndirectFilter);
        emptyListView = view.findViewById(R.id.txt_empty_listview);

        return view;
    }

    @Override public void onStart() {
        super.onStart();

        Answers.getInstance().logContentView(
            new ContentViewEvent()
                .putContentName("Manager Time Off Requests (Time Off Requests)")
                .putContentType("Screen")
        );
    }

    @Override public void onResume() {
        super.onResume();

        Workspace selectedWorkspace = Workspaces.getSelectedWorkspace();
        if (selectedWorkspace != null && selectedWorkspace.getMayManageIndirect(Workspaces.EmployeeModules.TimeOff)) {
            showIndirectFilter.setVisibility(View.VISIBLE);
        }
        else {
            showIndirectFilter.setVisibility(View.GONE);
        }

        // Set again on every resume; the new listener replaces the previous one.
        showIndirectFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadTimeOffRequests();
            }
        });

        loadTimeOffRequests();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(getActivity(), ManagerTimeOffRequestActivity.class);
        // The position indexes pendingRequests directly, because populateTimeOffRequests adds one
        // row per request in list order. Passing the object through putExtra requires
        // TimeOffRequest to be Serializable or Parcelable.
        intent.putExtra("timeOffRequest", pendingRequests.get(position));
        startActivity(intent);
    }

    private void loadTimeOffRequests() {
        // Read at the start of each load, so a click uses the state the checkbox has just taken.
        // The negated value is what reaches the API.
        boolean onlyManaged = showIndirectFilter.isChecked();
        // The workspace is read fresh on every load here, so a checkbox click uses the current
        // selection.
        Workspace selectedWorkspace = Workspaces.getSelectedWorkspace();
        if (selectedWorkspace != null) {
            // A new progress dialog is created and shown on every load that makes a request,
            // including the one from onResume.
            pd =  new ProgressDialog(inflater.getContext());

            pd.setMessage("Loading Time Off Requests...");
            pd.show();

            // Manager status comes from Workspaces.getSelectedWorkspaceIsManger rather than from
            // the workspace object.
            apiManager.getTimeOffRequests(selectedWorkspace.getWorkspaceID(), selectedWorkspace.getEmployeeID(),
                Workspaces.getSelectedWorkspaceIsManger(), false, null, !onlyManaged, false, null, null, new Callback<List<TimeOffRequest>>() {
                    @Override public void onResponse(Call<List<TimeOffRequest>> call, Response<List<TimeOffRequest>> response) {
                        final FragmentActivity activity = getActivity();
                        // The fragment may have left its activity by the time the response
                        // arrives; then no view is updated.
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }

                        if (response.isSuccessful()) {
                            pendingRequests = new ArrayList<>();
                            List<TimeOffRequest> items = response.body();
                            if (items != null) {
                                for (TimeOffRequest timeOffRequest: items) {

                                    String status = timeOffRequest.getReviewStatus();
                                    // Statuses are trimmed and compared ignoring case, so "
                                    // pending " and "MGRPENDING" are both kept, while anything
                                    // else, such as "Approved", is left out.
                                    if (status.trim().equalsIgnoreCase("Pending") || status.trim().equalsIgnoreCase("MgrPending")) {
                                        pendingRequests.add(timeOffRequest);
                                    }
                                }
                            }

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // With no pending requests, the empty-state text explains the
                                    // blank list.
                                    if (pendingRequests.size() > 0) {
                                        emptyListView.setVisibility(View.GONE);
                                    }
                                    else {
                                        emptyListView.setText(R.string.no_time_off_requests);
                                        emptyListView.setVisibility(View.VISIBLE);
                                    }
                                    populateTimeOffRequests(TimeOffRequestsFragment.this, pendingRequests, inflater, R.layout.listview_timeoffrequest);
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
                            // An unsuccessful HTTP status is treated as a failure with a null
                            // throwable, so it shows the same toast and dismisses the dialog.
                            onFailure(call, null);
                        }
                    }

                    @Override public void onFailure(Call<List<TimeOffRequest>> call, Throwable t) {
                        final FragmentActivity activity = getActivity();
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                App.logError("Failed to Load Time Off Requests");
                                Toast.makeText(inflater.getContext(), R.string.load_failed_time_off_requests, Toast.LENGTH_SHORT).show();
                                // Dismisses only a showing dialog while the fragment is attached,
                                // and ignores any exception that dismiss throws.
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

    /**
     * Builds one row map per request and binds the rows to the given layout, so any layout passed
     * in must contain the employeeName, dates and hours views. The new adapter replaces the
     * fragment's previous one, so each call redraws the whole list.
     */
    static void populateTimeOffRequests(ListFragment listFragment, List<TimeOffRequest> requests, LayoutInflater inflater, int layout) {
        List<Map<String, ?>> items = new ArrayList<>();

        // Both formats use the device's default locale; a range shows the year only on its end
        // date.
        SimpleDateFormat fullDate = new SimpleDateFormat("MM/dd/yy", Locale.getDefault());
        SimpleDateFormat noYear = new SimpleDateFormat("MM/dd", Locale.getDefault());

        for (TimeOffRequest request : requests) {
            String dates;
            // With an end date, the text is the start as MM/dd, a dash, then the end as MM/dd/yy;
            // without one, it is just the start as MM/dd/yy.
            if (request.getEndDate() != null) {
                dates = noYear.format(request.getStartDate()) + "-" + fullDate.format(request.getEndDate());
            } else {
                dates = fullDate.format(request.getStartDate());
            }

            // Float.toString always writes a decimal point: 8 hours becomes "8.0" and seven and a
            // half becomes "7.5".
            items.add(makeRow(request.getEmployeeName(), dates, Float.toString(request.getTimeOffHours().floatValue())));
        }

        // These keys and the ids in the next array pair up by position: the first key fills
        // employeeName, the second fills dates and the third fills hours. The keys must also match
        // the ones makeRow puts.
        String[] fromColumns = {"employee", "dates", "hours"};
        SimpleAdapter simpleAdapter = new SimpleAdapter(inflater.getContext(), items, layout,
            fromColumns, new int[] {R.id.employeeName, R.id.dates, R.id.hours});
        listFragment.setListAdapter(simpleAdapter);
    }

    /**
     * The `dates` parameter receives the whole formatted date text, a range included.
     */
    private static Map<String, ?> makeRow(String employee, String dates, String hours) {
        // SimpleAdapter reads each value by its key and sets it as the text of the matching view.
        Map<String, Object> item = new HashMap<>();
        item.put("employee", employee);
        item.put("dates", dates);
        item.put("hours", hours);

        return item;
    }
}
