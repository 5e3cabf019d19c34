/*
 * Collects and submits a time-off request for the selected workspace's employee. onCreate inflates
 * the form into the content stub, binds its views and fills the code spinner from the cached
 * time-off balances. Selecting a spinner item records the code and shows its balances, and
 * touching the read-only date and time fields opens pickers that write into the three Calendar
 * fields and their labels. Submitting validates the labels and hours, then postTimeOffRequest
 * sends the request; a duplicate-request error opens a confirmation dialog that resends it with
 * duplicates accepted, and success opens TimeOffActivity.
 */
package com.mirorio.mobile.android.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemSelected;
import butterknife.OnTouch;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.mirorio.mobile.android.App;
import com.mirorio.mobile.android.MainActivity;
import com.mirorio.mobile.android.R;
import com.mirorio.mobile.android.Workspaces;
import com.mirorio.mobile.android.api.APIManager;
import com.mirorio.mobile.android.api.model.TimeOffBalance;
import com.mirorio.mobile.android.api.model.TimeOffOptions;
import com.mirorio.mobile.android.api.model.TimeOffRequest;
import com.mirorio.mobile.android.api.model.Workspace;
import com.sbstrm.appirater.Appirater;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TimeOffActivity2 extends MainActivity {

    @BindView(R.id.spnTimeOffCode2) Spinner spnTimeOffCode;
    @BindView(R.id.availableBalanceSection) View availableBalanceSection;
    @BindView(R.id.currentBalanceSection) LinearLayout currentBalanceSection;
    @BindView(R.id.edtStartDate) EditText edtStartDate;
    @BindView(R.id.txtTimeOffSDate2) TextView txtStartDate;
    @BindView(R.id.edtEndDate) EditText edtEndDate;
    @BindView(R.id.txtTimeOffEDate2) TextView txtEndDate;
    @BindView(R.id.edtStartTime) EditText edtStartTime;
    @BindView(R.id.txtTimeOffSTime2) TextView txtStartTime;
    @BindView(R.id.edtHours) EditText edtHours;
    @BindView(R.id.textCurrBal2) TextView txtCurrBal;
    @BindView(R.id.txtAvailBal2) TextView txtAvailBal;

    /**
     * Created in onCreate at the current instant; the pickers change only their date or time
     * parts, and postTimeOffRequest sends these objects as they stand.
     */
    private Calendar startDate;
    private Calendar endDate;
    private Calendar startTime;
    
    /**
     * Shown in the date labels, for example 03/07/2024 for 7 March 2024.
     */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
    /**
     * Shown in the start-time label as a 12-hour time with an AM/PM marker, so a chosen 14:30
     * reads "02:30 PM".
     */
    private SimpleDateFormat timeFormatter = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
    
    /**
     * Spinner position whose balance was last shown; starts at the position passed by the
     * launching screen.
     */
    private int selectedTimeOffCodeIndex = 0;
    /**
     * Stays null until a spinner selection within the balances list has been handled, and is sent
     * as is.
     */
    private String selectedTimeOffCode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base layout holds a ViewStub, and this screen's form is inflated into it.
        ViewStub stub = findViewById(R.id.content_frame);
        if (stub != null) {
            stub.setLayoutResource(R.layout.time_off_2);
            stub.inflate();
        }

        // Must come after the stub is inflated, because the bound views exist only in the inflated
        // layout.
        ButterKnife.bind(this);
        setTitle("Time Off");

        startDate = Calendar.getInstance();
        endDate = Calendar.getInstance();
        startTime = Calendar.getInstance();

        startDate.setTimeZone(TimeZone.getDefault());
        endDate.setTimeZone(TimeZone.getDefault());
        startTime.setTimeZone(TimeZone.getDefault());

        // Removing the key listeners stops typing into these fields, so their values can only come
        // from the pickers.
        edtStartDate.setKeyListener(null);
        edtEndDate.setKeyListener(null);
        edtStartTime.setKeyListener(null);

        Workspace selectedWorkspace = Workspaces.getSelectedWorkspace();

        // Workspaces that hide the available balance get their current balance centred in the
        // space that remains.
        if (selectedWorkspace != null && selectedWorkspace.hideTimeOffAvailableBalance()) {
            availableBalanceSection.setVisibility(View.GONE);
            currentBalanceSection.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        Intent intent = getIntent();
        // Position chosen on the previous screen, or 0 when no intent or extra is present.
        selectedTimeOffCodeIndex = intent == null ? 0 : intent.getIntExtra("SelectedPosition", 0); //get the position of selected item

        ArrayList<String> timeOffItems = new ArrayList<>();
        TimeOffOptions timeOffOptions = Workspaces.getTimeOffOptions();

        if (timeOffOptions != null) {
            List<TimeOffBalance> balances = timeOffOptions.getTimeOffBalances();
            if (balances != null) {
                // Items are added in the same order as the balances list, so a spinner position is
                // also an index into that list in onSpinnerItemSelected.
                for (TimeOffBalance timeOffBalance : balances) {
                    timeOffItems.add(timeOffBalance.getFriendlyName() + " - "
                            + timeOffBalance.getTimeOffCode());
                }
            }
        }

        // With zero or one code there is nothing to choose, so the spinner stops taking clicks and
        // gets the plain text-field background.
        if(timeOffItems.size() < 2) {
            spnTimeOffCode.setClickable(false);
            spnTimeOffCode.setBackgroundResource(R.drawable.txtfield);
        }

        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, timeOffItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spnTimeOffCode.setAdapter(adapter);
        // When the spinner reports this selection, onSpinnerItemSelected fills the balance labels
        // for the preselected code.
        spnTimeOffCode.setSelection(selectedTimeOffCodeIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("Time Off Second")
                .putContentType("Screen"));
    }

    /**
     * Reached through the binding class's selection listener, including for the position set in
     * onCreate.
     */
    @OnItemSelected(value = R.id.spnTimeOffCode2, callback = OnItemSelected.Callback.ITEM_SELECTED)
    void onSpinnerItemSelected(int position) {
        TimeOffOptions options = Workspaces.getTimeOffOptions();
        if (options != null) {
            List<TimeOffBalance> balances = options.getTimeOffBalances();
            // Positions past the end of the balances list are ignored, so the labels and the
            // stored code keep their previous values.
            if (balances.size() > position) {
                TimeOffBalance selectedBalance = balances.get(position);
                this.selectedTimeOffCode = balances.get(position).getTimeOffCode();
                // Both balances are formatted with the decimal_format string resource.
                txtCurrBal.setText(String.format(getString(R.string.decimal_format), selectedBalance.getCurrentBalance()));
                txtAvailBal.setText(String.format(getString(R.string.decimal_format), selectedBalance.getAvailableBalance()));
                selectedTimeOffCodeIndex = position;
            }
        }
    }
    
    @OnTouch(R.id.edtStartDate)
    boolean startDateTouched(MotionEvent motionEvent) {
        // Only the finger-up event opens the picker and is consumed; down and move events return
        // false so the field still handles them.
        if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
            showDatePicker(startDate, txtStartDate);
            return true;
        } else {
            return false;
        }
    }

    @OnTouch(R.id.edtEndDate)
    boolean endDateTouched(MotionEvent motionEvent) {
        if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
            showDatePicker(endDate, txtEndDate);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Edits the given Calendar in place, so the picked date reaches postTimeOffRequest through the
     * startDate or endDate field.
     */
    private void showDatePicker(final Calendar dateCalendar, final TextView textView) {
        new DatePickerDialog(
                TimeOffActivity2.this, new DatePickerDialog.OnDateSetListener() {
            // monthOfYear is zero-based like Calendar.MONTH, so it is stored unchanged; the hour
            // and minute stay as they were when the Calendar was created.
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                dateCalendar.set(Calendar.YEAR, year);
                dateCalendar.set(Calendar.MONTH, monthOfYear);
                dateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                textView.setText(dateFormatter.format(dateCalendar.getTime()));
            }
        },
                dateCalendar.get(Calendar.YEAR),
                dateCalendar.get(Calendar.MONTH),
                dateCalendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    @OnTouch(R.id.edtStartTime)
    boolean startTimeTouched(MotionEvent motionEvent) {
        // As with the date fields, only a finger-up opens the picker and is consumed.
        if(motionEvent.getAction() != MotionEvent.ACTION_UP){
            return false;
        }
        new TimePickerDialog(
                TimeOffActivity2.this, new TimePickerDialog.OnTimeSetListener() {
            // Only the hour and minute change, so startTime keeps the date it was created on.
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                startTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                startTime.set(Calendar.MINUTE, minute);
                
                String time = timeFormatter.format(startTime.getTime());
                txtStartTime.setText(time);
            }
        },
                startTime.get(Calendar.HOUR_OF_DAY),
                startTime.get(Calendar.MINUTE),
                true).show();

        return true;
    }

    @OnClick(R.id.btnTimeOffSubmit)
    void onSubmitButtonClick() {
        // Hours such as "7.5" pass both checks below, while "abc" fails the number check.
        String hours = edtHours.getText().toString();
        // Checks the labels rather than the edit fields, because only a picker fills the labels.
        // Hours must be non-empty and a number, since postTimeOffRequest reads it as one.
        if (!(txtStartDate.getText().length() >= 1) || !(txtEndDate.getText().length() >= 1) ||
                !(txtStartTime.getText().length() >= 1) || hours.equals("")){
            Toast.makeText(TimeOffActivity2.this, "Do not leave any field blank", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            Float.valueOf(hours);
        } catch (NumberFormatException e) {
            Toast.makeText(TimeOffActivity2.this, R.string.invalid_number_format, Toast.LENGTH_LONG).show();
            return;
        }

        Answers.getInstance().logCustom(new CustomEvent("Submit Time Off Request"));
        // The first attempt refuses duplicates; only the confirmation dialog sends a second
        // attempt that accepts them.
        postTimeOffRequest(false);
    }

    private void showDuplicateRequestConfirmation() {
        // Returns without showing a dialog once the activity is closing, because the reply can
        // arrive after the user has left.
        if (isFinishing()) {
            return;
        }

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.my_dialog);
        dialog.setTitle(R.string.confirm_submit);
        dialog.setCancelable(true);
        dialog.show();

        TextView dialogText = dialog.findViewById(R.id.txtDialog);

        String confirmString = getString(R.string.duplicate_request);
        dialogText.setText(confirmString);

        Button submitButton = dialog.findViewById(R.id.btnDialogOK);
        submitButton.setText(R.string.continue_text);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Sends the same form values again, this time telling the server to accept a
                // duplicate request.
                postTimeOffRequest(true);
            }
        });

        Button cancelButton = dialog.findViewById(R.id.btnDialogCancel);
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Rebuilds the request from the current field values on each call, so the confirmation resend
     * uses whatever the form holds at that moment.
     */
    private void postTimeOffRequest(boolean acceptDuplicates) {
        String hours = edtHours.getText().toString();
        Workspace selectedWorkspace = Workspaces.getSelectedWorkspace();
        // Needs both a network connection and a selected workspace; otherwise the user sees the
        // connection warning and nothing is sent.
        if (apiManager.isConnected() && selectedWorkspace != null) {
            TimeOffRequest timeOffRequest = new TimeOffRequest();
            timeOffRequest.setTimeOffCode(selectedTimeOffCode);
            timeOffRequest.setStartDate(startDate.getTime());
            timeOffRequest.setEndDate(endDate.getTime());
            timeOffRequest.setStartTime(startTime.getTime());
            // Parsing here relies on onSubmitButtonClick having already checked that the hours
            // parse as a float.
            timeOffRequest.setTimeOffHours(Float.valueOf(hours));
            timeOffRequest.setAcceptDuplicateRequests(acceptDuplicates);

            // Each of the two callbacks below hides this progress dialog, so it does not stay on
            // screen whichever way the call ends.
            showProgressDialog(R.string.requesting_time_off);

            apiManager.createTimeOffRequest(selectedWorkspace.getWorkspaceID(),
                    selectedWorkspace.getEmployeeID(), timeOffRequest,
                    new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                            hideProgressDialog();
                            if (response.isSuccessful()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        displayToast(R.string.time_off_request_submitted);

                                        // The caller extra tells TimeOffActivity which screen
                                        // started it.
                                        Intent intent = new Intent(TimeOffActivity2.this, TimeOffActivity.class);
                                        intent.putExtra("caller", "TimeOffActivity2");
                                        startActivity(intent);

                                        // Counts a successful submission toward the app-rating
                                        // prompt.
                                        Appirater.significantEvent(TimeOffActivity2.this);
                                    }
                                });
                            }
                            else {
                                App.logError(String.format(Locale.US, "Failed to submit time off request with %d", response.code()));

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String errorMessage = APIManager.errorMessageFromResponseBody(response.errorBody());
                                        // The server message must equal the local
                                        // duplicate_request string exactly to trigger the
                                        // confirmation; any other message is shown as is.
                                        if (errorMessage != null && errorMessage.equals(getString(R.string.duplicate_request))) {

                                            showDuplicateRequestConfirmation();
                                        } else if (errorMessage != null) {
                                            displayToast(errorMessage, Toast.LENGTH_LONG);
                                        } else {
                                            // Used when the error body yields no message.
                                            displayToast(R.string.requesting_time_off_failed);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            // Reached when the call produced no HTTP response at all.
                            App.logError("Failed to submit time off request");

                            hideProgressDialog();
                            displayToast(R.string.requesting_time_off_failed);
                        }
                    });
        } else {
            Toast.makeText(TimeOffActivity2.this, R.string.connection_warning, Toast.LENGTH_LONG).show();
        }
    }
}
