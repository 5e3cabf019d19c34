/*
 * Shows an employee's pay statements for the selected workspace. onCreate inflates the layout into
 * the content stub, binds the views and calls refreshPayHistory, which fetches the list of pay
 * records, fills the date spinner and loads the first record. showSelectedPayStatement fetches the
 * detail for selectedPayStubId and renders it through PayHistoryListAdapter as expandable groups
 * of earnings, deductions, taxes and, when not hidden, benefits. A 406 reply instead falls back to
 * downloadSelectedPayStatement, which writes the PDF on a background thread and opens it in an
 * external viewer through a FileProvider URI. payRecords and selectedPayStubId are shared state: a
 * spinner position indexes payRecords to choose the id, and a download uses whichever id was
 * chosen last.
 */
package com.mirorio.mobile.android.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.mirorio.mobile.android.App;
import com.mirorio.mobile.android.Compatibility;
import com.mirorio.mobile.android.MainActivity;
import com.mirorio.mobile.android.R;
import com.mirorio.mobile.android.Storage;
import com.mirorio.mobile.android.Workspaces;
import com.mirorio.mobile.android.api.model.PayRecord;
import com.mirorio.mobile.android.api.model.PayRecordAmount;
import com.mirorio.mobile.android.api.model.PayRecordDetail;
import com.mirorio.mobile.android.api.model.Workspace;
import com.sbstrm.appirater.Appirater;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PayStatementsActivity extends MainActivity {

    /**
     * Index of the group last expanded in the expandable list, or -1 before any expansion;
     * onGroupExpanded reads it to collapse the previously open group.
     */
    private int lastExpandedGroup = -1;
    /**
     * Records from the last successful list fetch, in server order. Spinner labels are built from
     * this same list in order, so a spinner position indexes it directly. It may be null or empty
     * after a reply with no records.
     */
    private List<PayRecord> payRecords;
    /**
     * Id of the record whose detail or PDF is requested next; it stays -1 until a list load or a
     * spinner event picks a record.
     */
    private int selectedPayStubId = -1;

    /**
     * The bound views below are assigned by PayStatementsActivity_ViewBinding when
     * ButterKnife.bind runs in onCreate, and that class's unbind sets them back to null.
     */
    @BindView(R.id.spnPayDates)
    Spinner spnPayDates;

    @BindView(R.id.expandable_list)
    ExpandableListView expandable;

    @BindView(R.id.btnDownload)
    Button downloadButton;

    @BindView(R.id.txtNetTitle)
    TextView netPayTitle;

    @BindView(R.id.txtNetCurrent)
    TextView netPayCurrentTitle;

    @BindView(R.id.txtNetYear)
    TextView netPayYearToDateTitle;

    /**
     * Shown only by showEmptyDataSetMessage, which hides the data views at the same time.
     */
    @BindView(R.id.emptyDataSetLabel)
    TextView emptyDataSetLabel;

    @BindView(R.id.relativeLayout)
    RelativeLayout relativeLayout;

    @BindView(R.id.columnHeaders)
    LinearLayout columnHeaders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content_frame stub, when present, is replaced by the pay_statements layout; this
        // must happen before binding, because the bound views live in that layout.
        ViewStub viewStub = findViewById(R.id.content_frame);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.pay_statements);
            viewStub.inflate();
        }

        // Must follow the inflation above: the binding looks each id up with findRequiredView,
        // which raises an error when a view is missing.
        ButterKnife.bind(this);
        setTitle(R.string.pay_statements);
        // Starts the network load at once; until its callback runs, the views show their layout
        // defaults.
        refreshPayHistory();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logs a content-view analytics event on every start, which includes returning from the
        // PDF viewer.
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("Pay Statements")
                .putContentType("Screen"));
    }

    /**
     * Shows a progress dialog and requests the pay record list for the selected workspace's
     * employee. When records arrive, it fills the spinner and loads the first record's detail; on
     * an empty list, an HTTP error or a network failure, it logs and switches to the empty-state
     * view. Every path dismisses the dialog.
     */
    private void refreshPayHistory() {
        showProgressDialog(getString(R.string.loading_pay_history));

        Workspace workspace = Workspaces.getSelectedWorkspace();

        // With no workspace there is no request to make, so the dialog is dismissed here, because
        // no callback will ever do it.
        if (workspace == null) {
            showEmptyDataSetMessage();
            hideProgressDialog();
            return;
        }

        apiManager.getPayRecords(workspace.getWorkspaceID(), workspace.getEmployeeID(), new Callback<List<PayRecord>>() {
            @Override
            public void onResponse(Call<List<PayRecord>> call, Response<List<PayRecord>> response) {
                hideProgressDialog();

                if (response != null && response.isSuccessful()) {
                    // The body can be null even on a successful reply; the null check in the
                    // runnable sends that case to the empty state.
                    final List<PayRecord> payRecords = response.body();

                    // The field and spinner updates are posted to the UI thread, so they run there
                    // whichever thread delivers the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Stored even when null or empty; onItemSelected and onNothingSelected
                            // then return early instead of indexing it.
                            PayStatementsActivity.this.payRecords = payRecords;
                            if (payRecords != null && payRecords.size() > 0) {
                                List<String> payDates = new ArrayList<>();
                                for (PayRecord payRecord : payRecords) {
                                    // One label per record, in list order, so spinner position N
                                    // corresponds to payRecords.get(N). Each label is the prefix
                                    // followed by the check date as two-digit month, two-digit day
                                    // and four-digit year, separated by slashes.
                                    payDates.add("Pay Date - " + new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(payRecord.getCheckDate()));
                                }

                                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(PayStatementsActivity.this, android.R.layout.simple_spinner_item, payDates);
                                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spnPayDates.setAdapter(dataAdapter);
                                // Picks the first record directly so that its statement loads
                                // right after the list arrives.
                                selectedPayStubId = payRecords.get(0).getPayRecordId();
                                showSelectedPayStatement();
                            } else {
                                App.logError("No Pay Statements");
                                showEmptyDataSetMessage();
                            }
                        }
                    });
                } else {
                    // Logs the HTTP status when a response object exists, and a generic message
                    // otherwise.
                    if (response != null) {
                        App.logError(String.format(Locale.US, "Failed to refresh Pay History with %d", response.code()));
                    } else {
                        App.logError("Failed to refresh Pay History");
                    }
                    showEmptyDataSetMessage();
                }
            }

            @Override
            public void onFailure(Call<List<PayRecord>> call, Throwable t) {
                hideProgressDialog();
                App.logError("Failed to refresh Pay History");
                showEmptyDataSetMessage();
            }
        });
    }

    /**
     * Posted to the UI thread because it is called from network callbacks as well as directly from
     * refreshPayHistory. It hides every data view and the column headers, shows the label, and
     * centers the content of the relative layout.
     */
    private void showEmptyDataSetMessage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                spnPayDates.setVisibility(View.GONE);
                expandable.setVisibility(View.GONE);
                downloadButton.setVisibility(View.GONE);
                netPayTitle.setVisibility(View.GONE);
                netPayCurrentTitle.setVisibility(View.GONE);
                netPayYearToDateTitle.setVisibility(View.GONE);
                columnHeaders.setVisibility(View.GONE);
                emptyDataSetLabel.setVisibility(View.VISIBLE);
                relativeLayout.setGravity(Gravity.CENTER);
            }
        });
    }

    /**
     * Fetches the detail for selectedPayStubId. On success it fills the net-pay header from the
     * net wages total, replaces the list adapter and reveals the download button. A 406 reply
     * switches to a PDF download of the same record, and other failures log and show a toast.
     * Unlike refreshPayHistory, a missing workspace returns silently without showing a dialog.
     */
    private void showSelectedPayStatement() {
        Workspace workspace = Workspaces.getSelectedWorkspace();

        if (workspace == null) {
            return;
        }

        showProgressDialog(getString(R.string.loading_pay_statement));
        apiManager.getPayRecordDetails(workspace.getWorkspaceID(), workspace.getEmployeeID(), selectedPayStubId, new Callback<PayRecordDetail>() {
            @Override
            public void onResponse(Call<PayRecordDetail> call, Response<PayRecordDetail> response) {
                hideProgressDialog();
                if (response != null && response.isSuccessful()) {
                    final PayRecordDetail payRecordDetail = response.body();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null body skips the header and list update, but the download
                            // button is still revealed below.
                            if (payRecordDetail != null) {
                                final PayRecordAmount netWagesTotal = payRecordDetail.getNetWagesTotal();
                                // Without a net wages total, the header keeps the text from the
                                // previous statement or from the layout.
                                if (netWagesTotal != null) {
                                    netPayTitle.setText(netWagesTotal.getName());
                                    netPayCurrentTitle.setText(String.format(getString(R.string.money_format), netWagesTotal.getAmount()));
                                    netPayYearToDateTitle.setText(String.format(getString(R.string.money_format), netWagesTotal.getYearToDate()));
                                }

                                // A new adapter is created for each statement, so group rows and
                                // child rows always read from the detail that was just fetched.
                                PayHistoryListAdapter payHistoryListAdapter = new PayHistoryListAdapter(payRecordDetail);
                                expandable.setAdapter(payHistoryListAdapter);
                            }

                            downloadButton.setVisibility(View.VISIBLE);
                        }
                    });

                } else if (response != null && response.code() == 406) {
                    // A 406 reply from the detail endpoint skips the in-app rendering and instead
                    // fetches and opens the PDF for the same selectedPayStubId.
                    downloadSelectedPayStatement();
                } else {
                    if (response != null) {
                        App.logError(String.format(Locale.US, "Failed to get Pay Statement with %d", response.code()));
                    } else {
                        App.logError("Failed to get Pay Statement");
                    }
                    displayToast(R.string.load_failed_pay_statement);
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                hideProgressDialog();
                App.logError("Failed to get Pay Statement");
                displayToast(R.string.load_failed_pay_statement);
            }
        });
    }

    /**
     * Requests the PDF for selectedPayStubId. It is reached from the download button and from the
     * 406 branch above. The body is written to a file on a new thread so that file I/O runs off
     * the UI thread, and the result is then opened with an ACTION_VIEW intent back on the UI
     * thread. A missing workspace returns silently.
     */
    private void downloadSelectedPayStatement() {
        Workspace workspace = Workspaces.getSelectedWorkspace();
        if (workspace == null)
            return;

        showProgressDialog(R.string.loading_pay_statement);
        apiManager.getPayRecordPdf(workspace.getWorkspaceID(),
                workspace.getEmployeeID(), selectedPayStubId, new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        hideProgressDialog();
                        // Only a successful reply with a body goes on to the file write; every
                        // other reply falls through to the log and toast after this block.
                        if (response.isSuccessful() && response.body() != null) {
                            final ResponseBody responseBody = response.body();

                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    // write the response body to a file
                                    String fileNamePrefix = "Statement_";
                                    // The file name keeps the millisecond timestamp from index 8
                                    // onward. For a 13-digit value ending in 12345, the name is
                                    // Statement_12345.pdf.
                                    String timeInMillis = String.valueOf(System.currentTimeMillis());
                                    timeInMillis = timeInMillis.substring(8);
                                    final String fileName = fileNamePrefix + timeInMillis + ".pdf";
                                    // Storage.writeResponseBodyToFile runs on this worker thread;
                                    // a null return is treated below as a failed write.
                                    final File pdfFile = Storage.writeResponseBodyToFile(PayStatementsActivity.this, responseBody, fileName);

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (pdfFile != null) {
                                                // open the pdf file
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                // The authority string must match a FileProvider
                                                // configured for the app; getUriForFile throws
                                                // IllegalArgumentException for a file outside that
                                                // provider's configured paths.
                                                Uri pdfUri = FileProvider.getUriForFile(PayStatementsActivity.this,
                                                        "com.mirorio.mobile.android", pdfFile);
                                                intent.setDataAndType(pdfUri, "application/pdf");

                                                // setFlags replaces any existing flags, so the read
                                                // grant has to be added afterwards. NO_HISTORY keeps
                                                // the viewer out of the back stack, and the grant
                                                // lets the viewer read the content URI.
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                try {
                                                    startActivity(intent);
                                                    // Counted as a significant event for the rating
                                                    // prompt only after a viewer has actually been
                                                    // launched.
                                                    Appirater.significantEvent(PayStatementsActivity.this);
                                                } catch (ActivityNotFoundException e) {
                                                    Toast toast = Toast.makeText(PayStatementsActivity.this, R.string.missing_pdf_viewer, Toast.LENGTH_LONG);
                                                    toast.show();
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                displayToast(R.string.load_failed_pay_statement);
                                            }
                                        }
                                    });
                                }
                            }).start();
                            // Returns so that the failure log and toast below do not run once the
                            // download has been handed to the worker thread.
                            return;
                        }
                        // Reached for a non-success status, or for a success reply with a null
                        // body.
                        App.logError(String.format(Locale.US, "Failed to download Pay Statement with %d", response.code()));
                        displayToast(R.string.load_failed_pay_statement);
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        App.logError("Failed to download Pay Statement");
                        displayToast(R.string.load_failed_pay_statement);
                        hideProgressDialog();
                    }
                });
    }

    /**
     * Wired to the button by the binding class through a debouncing listener. It checks that
     * external storage is mounted and that the network is connected before downloading; each
     * failed check shows a long toast and stops.
     */
    @OnClick(R.id.btnDownload)
    void onDownloadButtonClick() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, R.string.external_storage_not_mounted, Toast.LENGTH_LONG).show();
            return;
        }

        if (!apiManager.isConnected()) {
            Toast.makeText(this, R.string.connection_warning, Toast.LENGTH_LONG).show();
            return;
        }

        downloadSelectedPayStatement();
    }

    /**
     * Called by the spinner listener in the binding class. The position indexes payRecords because
     * the spinner labels were built from that list in order. When offline, it shows a warning and
     * leaves selectedPayStubId unchanged.
     */
    void onItemSelected(int position) {

        if (payRecords == null || payRecords.isEmpty()) {
            return;
        }

        if (!apiManager.isConnected()) {
            Toast.makeText(this, R.string.connection_warning, Toast.LENGTH_LONG).show();
        } else {
            selectedPayStubId = payRecords.get(position).getPayRecordId();
            showSelectedPayStatement();
        }
    }

    /**
     * With no selection, it falls back to the first record, just as the initial list load does.
     */
    void onNothingSelected() {
        if (payRecords == null || payRecords.isEmpty()) {
            return;
        }
        selectedPayStubId = payRecords.get(0).getPayRecordId();
        showSelectedPayStatement();
    }

    /**
     * Inner class that uses the activity's layout inflater, string resources and expandable view.
     * Group positions are fixed: 0 is earnings, 1 deductions, 2 taxes and 3 benefits. Group rows
     * show a section total, and child rows show that section's line items.
     */
    class PayHistoryListAdapter extends BaseExpandableListAdapter {

        private PayRecordDetail payRecordDetail;
        /**
         * Scratch field that getChildView overwrites on every call with the list for the group
         * being drawn; no value carries meaning between calls.
         */
        private List<PayRecordAmount> selectedPayRecordAmount;

        PayHistoryListAdapter(PayRecordDetail payRecordDetail) {
            this.payRecordDetail = payRecordDetail;
        }

        @Override
        public int getGroupCount() {
            // Benefits is the last group, so hiding it drops only position 3 and the positions of
            // the other groups do not shift.
            return payRecordDetail.isBenefitsHidden() ? 3 : 4;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Positions outside 0 to 3 report zero children.
            int childCount = 0;
            switch (groupPosition) {
                case 0:
                    childCount = payRecordDetail.getEarnings().size();
                    break;

                case 1:
                    childCount = payRecordDetail.getDeductions().size();
                    break;

                case 2:
                    childCount = payRecordDetail.getTaxes().size();
                    break;

                case 3:
                    childCount = payRecordDetail.getBenefits().size();
                    break;

                default:
                    break;
            }

            return childCount;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Group and child objects are not exposed; the row views read payRecordDetail directly
            // by position.
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // The group id is the position. Every child id is 0, which is consistent with
            // hasStableIds returning false.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            // A recycled row is reused when one is passed in; otherwise a new parent row is
            // inflated.
            View v = convertView;
            LayoutInflater infalInflater = getLayoutInflater();
            if (v == null) {
                v = infalInflater.inflate(R.layout.row_parent_list, parent, false);
            }

            TextView txtTitle = v.findViewById(R.id.txtTitleP);
            TextView txtCurrent = v.findViewById(R.id.txtCurrentP);
            TextView txtYearToDate = v.findViewById(R.id.txtYearToDateP);
            LinearLayout linearRow = v.findViewById(R.id.linearRowParent);
            ImageView imgView = v.findViewById(R.id.imgParent);

            // An expanded group gets the lighter blue (23, 143, 217) and arrow2; a collapsed group
            // gets the darker blue (0, 118, 191) and arrow1.
            if (expandable.isGroupExpanded(groupPosition)) {
                linearRow.setBackgroundColor(Color.argb(255, 23, 143, 217));
                imgView.setImageDrawable(Compatibility.getDrawable(PayStatementsActivity.this, R.drawable.arrow2));
            } else {
                linearRow.setBackgroundColor(Color.argb(255, 0, 118, 191));
                imgView.setImageDrawable(Compatibility.getDrawable(PayStatementsActivity.this, R.drawable.arrow1));
            }

            PayRecordAmount payRecordAmount = null;

            switch (groupPosition) {
                case 0:
                    payRecordAmount = payRecordDetail.getGrossWagesTotal();
                    break;

                case 1:
                    payRecordAmount = payRecordDetail.getDeductionsTotal();
                    break;

                case 2:
                    payRecordAmount = payRecordDetail.getTaxesTotal();
                    break;

                case 3:
                    payRecordAmount = payRecordDetail.getBenefitsTotal();
                    break;

                default:
                    break;
            }

            // When the section total is null, the row's text is left unchanged.
            if (payRecordAmount != null) {
                txtTitle.setText(payRecordAmount.getName());
                txtCurrent.setText(String.format(getString(R.string.money_format), payRecordAmount.getAmount()));
                txtYearToDate.setText(String.format(getString(R.string.money_format), payRecordAmount.getYearToDate()));
            }

            return v;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            View v = convertView;

            switch (groupPosition) {
                case 0:
                    selectedPayRecordAmount = payRecordDetail.getEarnings();
                    break;

                case 1:
                    selectedPayRecordAmount = payRecordDetail.getDeductions();
                    break;

                case 2:
                    selectedPayRecordAmount = payRecordDetail.getTaxes();
                    break;

                case 3:
                    selectedPayRecordAmount = payRecordDetail.getBenefits();
                    break;

                default:
                    break;
            }

            if (selectedPayRecordAmount == null) {
                return null;
            }

            LayoutInflater infalInflater = getLayoutInflater();
            if (v == null) {
                v = infalInflater.inflate(R.layout.row_child_list, parent, false);

            }
            TextView txtTitle = v.findViewById(R.id.txtTitle);
            TextView txtCurrent = v.findViewById(R.id.txtCurrent);
            TextView txtYearToDate = v.findViewById(R.id.txtYearToDate);

            // childPosition stays below this list's size, because getChildrenCount reports the
            // size of the same list for the group.
            PayRecordAmount payRecordAmount = selectedPayRecordAmount.get(childPosition);
            if (payRecordAmount != null) {
                txtTitle.setText(payRecordAmount.getName());
                txtCurrent.setText(String.format(getString(R.string.money_format), payRecordAmount.getAmount()));
                txtYearToDate.setText(String.format(getString(R.string.money_format), payRecordAmount.getYearToDate()));
            }

            return v;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Line items are not selectable, so tapping a child row does nothing.
            return false;
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
            // Collapsing leaves lastExpandedGroup unchanged, so expanding that same group again
            // skips the collapse step in onGroupExpanded.
            super.onGroupCollapsed(groupPosition);
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
            // Expanding any group other than the recorded one first collapses the recorded group,
            // so opening a new section closes the previous one.
            if (groupPosition != lastExpandedGroup) {
                expandable.collapseGroup(lastExpandedGroup);
                lastExpandedGroup = groupPosition;
            }
            super.onGroupExpanded(groupPosition);
            lastExpandedGroup = groupPosition;
        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }
}
