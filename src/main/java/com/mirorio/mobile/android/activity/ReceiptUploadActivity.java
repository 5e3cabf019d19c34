/*
 * Collects an expense's vendor, description, amount, date and category, then has the user take or
 * pick a receipt image and uploads it with those values to the selected workspace. Categories load
 * from the API when the screen is created and fill the spinner. Continue checks the fields, stores
 * their values and opens the image chooser. The result comes back through onActivityResult, which
 * encodes the image and opens a confirm dialog whose OK builds the Receipt and calls the upload
 * API. The stored values and the photo Uri are written to the saved state so they survive
 * recreation while the camera is open.
 */
package com.mirorio.mobile.android.activity;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnFocusChange;
import butterknife.OnItemSelected;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.mirorio.mobile.android.App;
import com.mirorio.mobile.android.ImageUtils;
import com.mirorio.mobile.android.MainActivity;
import com.mirorio.mobile.android.NoDefaultSpinner;
import com.mirorio.mobile.android.R;
import com.mirorio.mobile.android.Workspaces;
import com.mirorio.mobile.android.api.model.ExpenseCategory;
import com.mirorio.mobile.android.api.model.Receipt;
import com.mirorio.mobile.android.api.model.Workspace;
import com.mirorio.mobile.android.dialogs.ImagePicker;
import com.sbstrm.appirater.Appirater;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReceiptUploadActivity extends MainActivity {

    /**
     * Set only when Continue passes its first step and read at upload, so edits made after
     * Continue don't reach the Receipt unless Continue is pressed again.
     */
    private String vendorName;
    private String expenseDesc;
    @BindView(R.id.edtExpenseAmt1) EditText edtExpenseAmt;
    @BindView(R.id.edtDate) TextView expenseDateField;
    @BindView(R.id.receiptUploadExpenseCategoryLabel) TextView receiptUploadExpenseCategoryLabel;
    @BindView(R.id.spnExpenseCategory) NoDefaultSpinner spnExpenseCategory;
    @BindView(R.id.edtVendorName) EditText edtVendorName;
    @BindView(R.id.edtExpenseDesc) EditText edtExpenseDesc;
    /**
     * Starts at the current moment. The picker changes only year, month and day, so the time of
     * day stays and is sent with the Receipt.
     */
    private Calendar expenseDate= Calendar.getInstance();
    /**
     * Parsed from the amount field at Continue and narrowed to float.
     */
    private float expenseAmount = 0;
    /**
     * Holds a category id, not a spinner position. -1 means nothing chosen yet, and Continue
     * refuses to go on while it is -1.
     */
    private int selectedCategory = -1;
    /**
     * Stays null until a category response arrives. Spinner position i maps to element i.
     */
    private List<ExpenseCategory> expenseCategories;

    @BindView(R.id.scrollView) ScrollView scrollView;
    @BindView(R.id.emptyDataSetLabel) TextView emptyDataSetLabel;
    /**
     * The most recent confirm dialog. Both of its buttons dismiss it through this field.
     */
    private Dialog dialog;


    /**
     * The month arrives 0-based, matching Calendar.MONTH, so it is stored as given.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void   onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            expenseDate.set(Calendar.YEAR, year);
            expenseDate.set(Calendar.MONTH, monthOfYear);
            expenseDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateLabel();
        }

    };

    /**
     * Replaced on every activity result. It isn't put in the saved state.
     */
    private String base64EncodedFileData;
    /**
     * The camera writes to this Uri, and onActivityResult reads it back, so it is saved across
     * recreation.
     */
    private Uri photoUri=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflates the receipt layout into the content frame placeholder. The null check skips
        // this when no stub with that id is found.
        ViewStub stub = findViewById(R.id.content_frame);
        if (stub != null) {
            stub.setLayoutResource(R.layout.receipt_upload);
            stub.inflate();
        }

        // Must come after inflation, because the bound views live in the receipt layout.
        ButterKnife.bind(this);
        setTitle("Receipt Upload");
        // The system may recreate this screen while the camera app is in front. The values taken
        // at Continue and the photo target are kept for the upload.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photoUri");
            vendorName = savedInstanceState.getString("vendorName");
            expenseDesc = savedInstanceState.getString("expenseDesc");
            expenseAmount = savedInstanceState.getFloat("expenseAmount");
            selectedCategory = savedInstanceState.getInt("selectedCategory");
            expenseDate.setTimeInMillis(savedInstanceState.getLong("expenseDate"));
        }
        // Runs after the restore so the label shows the restored date, not the current one.
        updateLabel();
        // Runs after the restore so a kept selectedCategory can pick its spinner position once the
        // categories load.
        refreshExpenseCategories();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Runtime permissions exist only from API 23 on. Request code 1.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match the ones read in onCreate.
        outState.putParcelable("photoUri", photoUri);
        outState.putString("vendorName", vendorName);
        outState.putString("expenseDesc", expenseDesc);
        outState.putFloat("expenseAmount", expenseAmount);
        outState.putInt("selectedCategory", selectedCategory);
        outState.putLong("expenseDate", expenseDate.getTimeInMillis());
    }

    @Override protected void onStart() {
        super.onStart();
        Answers.getInstance()
                .logContentView(new ContentViewEvent()
                        .putContentName("Receipt Upload")
                        .putContentType("Screen"));
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Every result is handed to ImageUtils together with photoUri. Only a non-null, non-empty
        // string opens the confirm dialog. Otherwise nothing happens and the user stays on the
        // form.
        base64EncodedFileData= ImageUtils.getBase64EncodedImageFromActivityResult(this,"receipt.jpg",requestCode,resultCode,imageReturnedIntent, photoUri);
        if(base64EncodedFileData!=null&&!base64EncodedFileData.equals("")){
            showConfirmUpload();
        }

    }

    /**
     * Loads the selected workspace's categories into the spinner. With no workspace, the form is
     * replaced by the empty message before any request is made. A null body, an error code and a
     * network failure are all logged, reported and shown the same way.
     */
    private void refreshExpenseCategories() {
        final Workspace workspace = Workspaces.getSelectedWorkspace();
        if (workspace == null) {
            showEmptyDataSetMessage();
            return;
        }

        // Each callback path hides this dialog first.
        showProgressDialog(R.string.loading);
        apiManager.getExpenseCategories(workspace.getWorkspaceID(), workspace.getEmployeeID(), new Callback<List<ExpenseCategory>>() {
            @Override
            public void onResponse(final Call<List<ExpenseCategory>> call, Response<List<ExpenseCategory>> response) {

                hideProgressDialog();

                if (response.isSuccessful()) {
                    final List<ExpenseCategory> categories = response.body();
                    if (categories != null) {


                        // Built in the same order as categories, so spinner position i shows
                        // categories.get(i).
                        final ArrayList<String> categoryDescription;
                        categoryDescription = new ArrayList<>();
                        for (ExpenseCategory expenseCategory : categories) {
                            categoryDescription.add(expenseCategory.getDescription());
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Assigned before the adapter and selection are set, so
                                // onExpenseCategoryItemSelected finds the list when the spinner
                                // reports a selection.
                                expenseCategories = categories;


                                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(ReceiptUploadActivity.this, android.R.layout.simple_spinner_item, categoryDescription);
                                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spnExpenseCategory.setAdapter(dataAdapter);

                                // A successful but empty list is handled like a failure. The first
                                // category is chosen, or the one kept when the screen was recreated.
                                if(categories.size()>0) {
                                    // For example, with ids [5, 9, 12] and selectedCategory 9 the
                                    // position is 1. With -1 or an id not in the list it stays 0.
                                    // If ids repeat, the last match wins.
                                    int position = 0;
                                    for (int i = 0; i < categories.size(); i++) {
                                        if (categories.get(i).getCategoryId() == selectedCategory) {
                                            position = i;
                                        }
                                    }
                                    spnExpenseCategory.setSelection(position);
                                }else {
                                    showEmptyDataSetMessage();
                                }

                                edtVendorName.requestFocus();


                            }
                        });

                    } else {
                        App.logError("Failed to refresh expense categories with null body");
                        showEmptyDataSetMessage();
                        Answers.getInstance().logCustom(new CustomEvent("Failed to get receipt expense categories"));

                    }

                } else {
                    App.logError(String.format(Locale.US, "Failed to refresh expense categories with %d", response.code()));
                    showEmptyDataSetMessage();
                    Answers.getInstance().logCustom(new CustomEvent("Failed to get receipt expense categories"));

                }
            }

            @Override
            public void onFailure(Call<List<ExpenseCategory>> call, Throwable t) {
                hideProgressDialog();
                App.logError("Failed to refresh expense categories");
                showEmptyDataSetMessage();
                Answers.getInstance().logCustom(new CustomEvent("Failed to get receipt expense categories"));

            }
        });
    }

    /**
     * Hides the whole form and shows the empty label instead. It is posted to the UI thread
     * because it is also called from network callbacks.
     */
    private void showEmptyDataSetMessage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scrollView.setVisibility(View.GONE);
                emptyDataSetLabel.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The picker opens on the date currently held in expenseDate.
     */
    @OnClick(R.id.edtDate) void onDateEditClick(){
        new DatePickerDialog(ReceiptUploadActivity.this, dateSetListener, expenseDate
                .get(Calendar.YEAR), expenseDate.get(Calendar.MONTH),
                expenseDate.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Steps run in order: store vendor and description, parse the amount, check for blank fields,
     * check the category, then open the chooser. Each failing step shows a toast and stops.
     */
    @OnClick(R.id.btnReceiptContinue) void onContinueButtonClick(){
        vendorName = edtVendorName.getText().toString().trim();
        expenseDesc = edtExpenseDesc.getText().toString().trim();
        String amount = edtExpenseAmt.getText().toString().replaceAll("[$,]","");
        try {
            // A parse failure clears the amount field and returns before the blank check, so the
            // chooser doesn't open.
            expenseAmount = (float) parseAmount(edtExpenseAmt.getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            edtExpenseAmt.setText("");
            Toast.makeText(ReceiptUploadActivity.this,R.string.invalid_number_format,Toast.LENGTH_LONG).show();
            return;
        }
        // The date label is always filled by updateLabel, so in practice this checks vendor,
        // description and amount.
        if (vendorName.equals("") || expenseDesc.equals("") || amount.equals("")
                || expenseDateField.getText().toString().equals("")) {
            Toast.makeText(ReceiptUploadActivity.this, "Do not leave any field blank", Toast.LENGTH_LONG).show();
        } else if (selectedCategory == -1) {
            Toast.makeText(ReceiptUploadActivity.this, "Please select Expense Category", Toast.LENGTH_LONG).show();
        } else {
            showImageChooser();
        }
    }

    @OnClick(R.id.receiptUploadExpenseCategoryLabel) void onReceiptUploadExpenseCategoryLabelClick(){
        // Lets a tap on the overlaid label open the spinner's choices.
        spnExpenseCategory.performClick();
    }
    @OnItemSelected(R.id.spnExpenseCategory) void onExpenseCategoryItemSelected(int position){
        // Positions outside the loaded list leave selectedCategory unchanged. The label is hidden
        // in either case, so the spinner's own text shows.
        if(expenseCategories.size()> position) {
            selectedCategory = expenseCategories.get(position).getCategoryId();
        }
        receiptUploadExpenseCategoryLabel.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs only when the amount field loses focus. It rewrites the field in the default locale's
     * currency format. For example, in a US locale "1234.5" becomes "$1,234.50". On a parse
     * failure the text is left as typed.
     */
    @OnFocusChange(R.id.edtExpenseAmt1) void focusChanged(boolean hasFocus){
        if(hasFocus) return;

        String amountString = edtExpenseAmt.getText().toString().replaceAll("[$,]", "");
        if (amountString.length() > 0) {
            try {
                double amount = parseAmount(edtExpenseAmt.getText().toString());
                NumberFormat format = NumberFormat.getCurrencyInstance() ;
                String output = format.format(amount);
                edtExpenseAmt.setText(output);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                App.logError("Failed to parse expense amount.");
            }
        }
    }



    /**
     * Reads the amount as focusChanged writes it in the default locale's currency format, e.g.
     * "1.234,50 €" in a German locale, or else as typed with only "$" and "," removed.
     */
    private static double parseAmount(String text) {
        // The currency parse is accepted only if it used up the whole string. In a US locale
        // "12.5" has no "$", so that parse gives null and the fallback returns 12.5. A fallback
        // failure throws NumberFormatException to the caller.
        ParsePosition position = new ParsePosition(0);
        Number amount = NumberFormat.getCurrencyInstance().parse(text, position);
        if (amount != null && position.getIndex() == text.length()) {
            return amount.doubleValue();
        }
        return Double.parseDouble(text.replaceAll("[$,]", ""));
    }

    private void updateLabel() {

        // A three-letter month, a two-digit day and a four-digit year, with month names from the
        // default locale.
        String myFormat = "MMM dd, yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.getDefault());
        expenseDateField.setText(sdf.format(expenseDate.getTime()));

    }

    private void showConfirmUpload() {
        final Dialog confirmDialog = new Dialog(this);
        // Kept in the field so both buttons can dismiss it. Opening a new dialog replaces the
        // reference.
        this.dialog = confirmDialog;
        confirmDialog.setContentView(R.layout.my_dialog);
        confirmDialog.setTitle("Confirm Upload");
        confirmDialog.setCancelable(true);
        confirmDialog.show();

        Button btnOK = confirmDialog.findViewById(R.id.btnDialogOK);
        Button btnCancel = confirmDialog.findViewById(R.id.btnDialogCancel);

        TextView text = confirmDialog.findViewById(R.id.txtDialog);
        text.setText(R.string.upload_receipt_warning);


        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                final Workspace workspace = Workspaces.getSelectedWorkspace();

                // With no connection or no workspace, only a toast is shown. The dialog is still
                // dismissed below, while the encoded image stays in base64EncodedFileData.
                if (!apiManager.isConnected() || workspace == null) {
                    Toast.makeText(ReceiptUploadActivity.this, R.string.connection_warning, Toast.LENGTH_LONG).show();
                } else {
                    Answers.getInstance().logCustom(new CustomEvent("Receipt Upload Attempt"));
                    // Filled from the values stored at Continue and the last encoded image, not
                    // from the current text of the fields.
                    Receipt receipt = new Receipt();
                    receipt.setContentType("IMAGE/JPG");
                    receipt.setBase64EncodedFileData(base64EncodedFileData);
                    receipt.setFileName("receipt.jpg");
                    receipt.setCategoryID(selectedCategory);
                    receipt.setAmount(expenseAmount);
                    receipt.setDate(expenseDate.getTime());
                    receipt.setDescription(expenseDesc);
                    receipt.setVendor(vendorName);

                    // Hidden again in both onResponse and onFailure.
                    showProgressDialog(R.string.uploading);
                    apiManager.uploadReceipt(workspace.getWorkspaceID(), workspace.getEmployeeID(), receipt, new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(final Call<ResponseBody> call, Response<ResponseBody> response) {

                            hideProgressDialog();

                            // On success only the three text fields are cleared. The stored
                            // values, date and category stay as they were.
                            if (response.isSuccessful()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        edtExpenseAmt.setText("");
                                        edtExpenseDesc.setText("");
                                        edtVendorName.setText("");
                                        Toast.makeText(ReceiptUploadActivity.this, getString(R.string.receipt_uploaded), Toast.LENGTH_LONG).show();
                                        Answers.getInstance().logCustom(new CustomEvent("Receipt Uploaded"));
                                        Appirater.significantEvent(ReceiptUploadActivity.this);
                                    }
                                });

                            } else {
                                Toast.makeText(ReceiptUploadActivity.this, getString(R.string.an_error_occurred), Toast.LENGTH_LONG).show();
                                App.logError(String.format(Locale.US, "Failed to upload receipt with %d", response.code()));

                            }
                        }

                        @Override
                        public void onFailure(final Call<ResponseBody> call, Throwable t) {
                            hideProgressDialog();
                            App.logError("Failed to upload receipt");
                            Toast.makeText(ReceiptUploadActivity.this, getString(R.string.an_error_occurred), Toast.LENGTH_LONG).show();

                        }
                    });
                }

                // Runs right after the request is queued, without waiting for its response.
                if (dialog != null) {
                    dialog.dismiss();
                }

            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }
    private void showImageChooser() {

            // A new target Uri is made and stored before the picker opens, so the result can be
            // read back from it and it can be saved if the screen is recreated.
            photoUri =ImageUtils.createPhotoUri(this);
            ImagePicker.show(this,R.string.receipt_up_model,photoUri);

    }
}
