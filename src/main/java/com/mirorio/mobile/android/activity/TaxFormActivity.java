/*
 * Loads the user's year end tax forms into a spinner, checks electronic consent for the chosen
 * form, then shows its PDF and lets the user copy it out to an external viewer. Control runs from
 * getAvailableFormTypes to checkTaxFormConsent, reached either through the spinner selection or by
 * a direct call, and then to handleTaxFormConsent. That method either calls loadForm or opens the
 * consent dialog, after which saveConsent posts the consent and calls loadForm. Every network
 * result checks the active flag, which onStart sets and onStop clears, before touching views.
 * loadForm writes the PDF to the cache directory and records it in currentPDFFile, which
 * downloadPDF later copies.
 */
package com.mirorio.mobile.android.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemSelected;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.util.FileUtils;
import com.mirorio.mobile.android.App;
import com.mirorio.mobile.android.MainActivity;
import com.mirorio.mobile.android.R;
import com.mirorio.mobile.android.Storage;
import com.mirorio.mobile.android.api.model.TaxFormAccessInfo;
import com.mirorio.mobile.android.api.model.TaxFormConsent;
import com.mirorio.mobile.android.api.model.TaxFormTypes;
import com.mirorio.mobile.android.dialogs.TaxFormConsentDialog;
import com.sbstrm.appirater.Appirater;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the user's year end tax forms and displays the selected one as a PDF.
 */
public class TaxFormActivity extends MainActivity {
    @BindView(R.id.spnTaxForm)
    Spinner taxFormSpinner;
    @BindView(R.id.btnDownload)
    Button btnDownload;
    @BindView(R.id.pdfView)
    PDFView pdfView;
    @BindView(R.id.emptyDataSetLabel)
    TextView emptyDataSetLabel;
    @BindView(R.id.relativeLayout)
    RelativeLayout relativeLayout;

    /**
     * Backs the spinner: index i here matches item i of spinnerAdapter, so onSpinnerItemSelected
     * can map a position straight to a form.
     */
    private List<TaxFormAccessInfo> taxFormYears;
    /**
     * The form whose consent is being checked or shown. It is compared by reference so that
     * picking the same entry again does nothing.
     */
    private TaxFormAccessInfo selectedTaxForm;
    private ArrayAdapter<String> spinnerAdapter;
    /**
     * Cached PDF written by the last successful loadForm; downloadPDF copies from this file.
     */
    private File currentPDFFile;
    /**
     * True between onStart and onStop; asynchronous results check it before touching views or
     * starting dialogs.
     */
    private boolean active = false;
    /**
     * Whether consent is known for selectedTaxForm; it is reset on each new selection.
     */
    private boolean taxConsent = false;
    /**
     * Visibility the download button gets once a PDF is shown. The consent path sets it, and
     * loadForm's success branch applies it later rather than at once.
     */
    private int downloadButtonVisibility = View.INVISIBLE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // inflate layout into frame layout
        ViewStub stub = findViewById(R.id.content_frame);
        // findViewById returns null once the stub has been replaced by its layout, so inflation
        // happens only while the stub is still in place.
        if (stub != null) {
            stub.setLayoutResource(R.layout.activity_tax_form);
            stub.inflate();
        }

        // Binding has to follow the stub inflation, because the bound views live in the inflated
        // tax form layout.
        ButterKnife.bind(this);

        setTitle(R.string.tax_forms);

        taxFormYears = new ArrayList<>();

        // set dropdown to scroll in picker view
        List<String> spinnerList = new ArrayList<>();
        // The adapter starts empty and getAvailableFormTypes refills it in place, so the spinner
        // and adapter stay the same objects across reloads.
        spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, spinnerList);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        taxFormSpinner = findViewById(R.id.spnTaxForm);
        taxFormSpinner.setAdapter(spinnerAdapter);

        // The form list request starts from onCreate, so it runs once per activity instance.
        getAvailableFormTypes();
    }

    /**
     * Hides the picker, button and viewer and centers the empty label. It is wrapped in
     * runOnUiThread because network callbacks call it too.
     */
    private void showEmptyDataSetMessage() {
        runOnUiThread(() -> {
            taxFormSpinner.setVisibility(View.GONE);
            btnDownload.setVisibility(View.GONE);
            pdfView.setVisibility(View.GONE);
            emptyDataSetLabel.setVisibility(View.VISIBLE);
            relativeLayout.setGravity(Gravity.CENTER);
        });
    }

    @OnItemSelected(R.id.spnTaxForm)
    void onSpinnerItemSelected(int position) {
        // Positions outside the current list are ignored rather than indexed.
        if (taxFormYears.size() <= position || position < 0) {
            return;
        }

        TaxFormAccessInfo info = taxFormYears.get(position);
        // Reference comparison, so selecting the entry already chosen does nothing.
        // getAvailableFormTypes relies on this after it sets selectedTaxForm itself.
        if (selectedTaxForm == info) {
            // nothing to do if the same form is selected again
            return;
        }

        selectedTaxForm = info;
        // Consent from the previous form doesn't carry over; it is reset before the new check.
        taxConsent = false;
        checkTaxFormConsent(info);
    }

    // download button clicked
    @OnClick(R.id.btnDownload)
    void downloadButtonClicked() {
        downloadPDF();
    }

    @Override
    public void onStart() {
        super.onStart();
        active = true;
        // Logs a screen view each time the activity becomes visible, not only on creation.
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("Tax Forms")
                .putContentType("Screen"));
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }



    /**
     * Clears the list and selection and requests the forms. On success it rebuilds the spinner,
     * choosing a W2 entry if there is one and otherwise the first entry. A failure or an empty
     * list switches to the empty message.
     */
    private void getAvailableFormTypes() {
        // reset the selected download year so that default will be selected from list
        taxFormYears.clear();
        selectedTaxForm = null;

        // show progress dialog while loading the available forms
        showProgressDialog(R.string.loading_tax_forms);

        apiManager.getEETaxForms(new Callback<List<TaxFormAccessInfo>>() {
            @Override
            public void onResponse(@NonNull Call<List<TaxFormAccessInfo>> call, @NonNull Response<List<TaxFormAccessInfo>> response) {
                hideProgressDialog();

                // A missing response and a non-2xx status both end in the empty message; only the
                // latter has a status code to log.
                if (response == null || !response.isSuccessful()) {
                    if (response != null) {
                        App.logError(String.format(Locale.US, "Failed to get year end form types with %d", response.code()));
                    }

                    showEmptyDataSetMessage();
                    return;
                }

                final List<TaxFormAccessInfo> newTaxFormYears = response.body();

                // The list swap and the spinner rebuild happen together on the main thread,
                // keeping taxFormYears and the adapter aligned.
                runOnUiThread(() -> {
                    taxFormYears = newTaxFormYears;
                    // If the activity is stopped, the new list is stored but the spinner isn't
                    // rebuilt and no consent check starts.
                    if (taxFormYears != null && active) {
                        int selectedIndex = -1;
                        int currentIndex = 0;

                        List<String> spinnerList = new ArrayList<>();
                        for (TaxFormAccessInfo info : taxFormYears) {
                            spinnerList.add(info.friendlyName());
                            // The loop doesn't stop at a match, so with several W2 entries the
                            // last one wins; for types [other, W2, other], selectedIndex becomes
                            // 1.
                            if (info.getFormType() == TaxFormTypes.W2) {
                                selectedIndex = currentIndex;
                                selectedTaxForm = info;
                            }
                            currentIndex++;
                        }

                        // update spinner
                        spinnerAdapter.clear();
                        spinnerAdapter.addAll(spinnerList);
                        spinnerAdapter.notifyDataSetChanged();

                        // With no W2 entry, position 0 is selected and selectedTaxForm stays null,
                        // which leaves the consent check to onSpinnerItemSelected.
                        if (selectedIndex >= 0) {
                            taxFormSpinner.setSelection(selectedIndex);
                        } else if (taxFormYears.size() > 0) {
                            taxFormSpinner.setSelection(0);
                        } else {
                            showEmptyDataSetMessage();
                        }

                        // A W2 match has already set selectedTaxForm, so the identity check in
                        // onSpinnerItemSelected would skip it; the consent check is therefore
                        // started here.
                        if (selectedTaxForm != null && !taxConsent) {
                            checkTaxFormConsent(selectedTaxForm);
                        }
                    }
                });
            }

            @Override
            public void onFailure(@NonNull Call<List<TaxFormAccessInfo>> call, @NonNull Throwable t) {
                hideProgressDialog();
                showEmptyDataSetMessage();
                App.logError("Failed to get year end forms types");
            }
        });
    }

    /**
     * Runs on the main thread because of checkTaxFormConsent's observeOn. The first response says
     * whether consent is still needed and the second whether the user may give it; if either
     * fails, a toast is shown and the method stops. Otherwise an existing consent shows the form,
     * permission to consent opens the consent dialog, and failing both, an alert sends the user to
     * pay statements.
     */
    private void handleTaxFormConsent(TaxFormAccessInfo taxFormYear, Pair<Response<TaxFormConsent>, Response<Boolean>> response) {
        hideProgressDialog();

        if (response.first == null || !response.first.isSuccessful()) {
            if (response.first != null) {
                App.logError(String.format(Locale.US, "Failed to get electronic consent with %d", response.first.code()));
            }

            displayToast(R.string.tax_consent_check_failed);
            return;
        }

        if (response.second == null || !response.second.isSuccessful()) {
            if (response.second != null) {
                App.logError(String.format(Locale.US, "Failed to get electronic preconsent with %d", response.second.code()));
            }

            displayToast(R.string.tax_consent_check_failed);
            return;
        }

        TaxFormConsent body = response.first.body();
        // A null body counts as not consented.
        final boolean consented = body != null && !body.getNeedsConsent();
        // response.second is non-null here, because the check above returns otherwise.
        final boolean canConsent = response.second != null ? response.second.body() : false;

        runOnUiThread(() -> {
            // If the activity stopped while the request ran, the result is dropped and taxConsent
            // keeps its reset value.
            if (!active) {
                return;
            }

            taxConsent = consented;

            // check consent
            if (consented) {
                // user has consented, lets present the document
                downloadButtonVisibility = View.VISIBLE;
                loadForm(taxFormYear);
            } else if (canConsent) {
                // The button stays hidden until saveConsent succeeds and sets it visible.
                downloadButtonVisibility = View.INVISIBLE;
                TaxFormConsentDialog.show(this, taxFormYear);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Electronic Distribution Not Enabled");
                builder.setMessage("Your workspace has disabled the ability to consent to viewing year end forms electronically. Please contact your administrator.");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // consent is not possible, send the user to the pay statements
                        startActivity(new Intent(TaxFormActivity.this, PayStatementsActivity.class));
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

    }

    /**
     * Requests both consent responses as one pair. The work runs on the io scheduler and the
     * result is handled on the main thread, so handleTaxFormConsent can touch views directly. An
     * error hides the progress dialog, shows a toast and logs.
     */
    private void checkTaxFormConsent(TaxFormAccessInfo info) {
        // show progress dialog while checking consent
        showProgressDialog(R.string.loading_tax_consent);
        apiManager.getTaxFormConsent(info.getUserID(), info.getYear(), info.getFormType().name())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(response -> handleTaxFormConsent(info, response),
                error -> {
                    hideProgressDialog();
                    displayToast(R.string.tax_consent_check_failed);
                    App.logError("Failed to get consent for electronic viewing");
                });
    }


    /**
     * Posts consent for the given form. On success it marks consent and makes the download button
     * visible once a form is shown. It then loads selectedTaxForm rather than the argument, so the
     * two are expected to be the same form.
     */
    public void saveConsent(TaxFormAccessInfo info) {
        // show progress dialog while saving consent
        showProgressDialog(R.string.saving_tax_consent);

        apiManager.postTaxFormConsent(info.getUserID(), info.getYear(), info.getFormType().name(), new Callback<TaxFormConsent>() {
            @Override
            public void onResponse(@NonNull Call<TaxFormConsent> call, @NonNull Response<TaxFormConsent> response) {
                // A failed status hides progress and shows a toast without touching taxConsent, so
                // the form stays hidden.
                if (!response.isSuccessful()) {
                    App.logError(String.format(Locale.US, "Failed to save consent with %d", response.code()));
                    hideProgressDialog();
                    displayToast(R.string.consent_failed);
                    return;
                }

                hideProgressDialog();
                if (active) {
                    taxConsent = true;
                    downloadButtonVisibility = View.VISIBLE;
                    // Records saved consent as a significant event for the Appirater rating
                    // prompt.
                    Appirater.significantEvent(TaxFormActivity.this);
                    loadForm(selectedTaxForm);
                }
            }

            @Override
            public void onFailure(@NonNull Call<TaxFormConsent> call, @NonNull Throwable t) {
                hideProgressDialog();
                displayToast(R.string.consent_failed);
                App.logError("Failed to save consent");
            }
        });
    }


    /**
     * Fetches the PDF for one form, writes it to the cache directory and shows it in pdfView, with
     * the download button set to downloadButtonVisibility. It does nothing for null input or while
     * the activity is stopped.
     */
    private void loadForm(final TaxFormAccessInfo info) {
        if (info == null || !active) {
            return;
        }

        showProgressDialog("Loading Tax Form...");

        // The button stays hidden during the request, so it can't act on the previous form's
        // cached file meanwhile.
        runOnUiThread(() -> btnDownload.setVisibility(View.INVISIBLE));

        final String formType = info.getFormType().friendlyName();

        apiManager.getTaxFormPDF(info.getUserID(), info.getYear(), info.getFormType().name(), new okhttp3.Callback() {
            // All view changes are posted through this handler to the main looper, whatever thread
            // okhttp calls back on.
            Handler mainHandler = new Handler(getMainLooper());

            @Override
            public void onFailure(okhttp3.Call call, final IOException e) {
                hideProgressDialog();
                App.logError("Failed to load year end form");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (active) {
                            Toast.makeText(TaxFormActivity.this, "Unable to retrieve " + formType + ". Please try again later.", Toast.LENGTH_LONG).show();
                            pdfView.setVisibility(View.INVISIBLE);
                            btnDownload.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }

            @Override
            public void onResponse(okhttp3.Call call, final okhttp3.Response response) throws IOException {
                hideProgressDialog();

                if (response.isSuccessful()) {
                    // The name is the form type, an underscore, the millisecond clock without its
                    // first eight digits, and .pdf; a clock of 1234567890123 gives "_90123.pdf".
                    final String path = getCacheDir().getAbsolutePath() + File.separator + formType + "_"
                            + String.valueOf(System.currentTimeMillis()).substring(8) + ".pdf";
                    final boolean fileSaved;
                    ResponseBody body = response.body();
                    // bytes() reads the whole body into memory. A null body or a failed write
                    // leaves fileSaved false, and the posted task reports that with a toast.
                    fileSaved = body != null && Storage.writeDataToFile(body.bytes(), path);

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!active) {
                                return;
                            }

                            if (!fileSaved) {
                                displayToast(R.string.save_file_failed);
                                return;
                            }
                            try {
                                // Recorded only after a successful write, so downloadPDF copies
                                // the form currently shown.
                                currentPDFFile = new File(path);
                                pdfView.fromFile(currentPDFFile)
                                        .defaultPage(0)
                                        .enableSwipe(true)
                                        .load();

                                pdfView.setVisibility(View.VISIBLE);
                                btnDownload.setVisibility(downloadButtonVisibility);

                                // downloadPDF recovers the form type by stripping "Download " from
                                // this text, so the two strings must change together.
                                String buttonText = "Download " + formType;
                                btnDownload.setText(buttonText);
                            } catch (Exception ex) {
                                Toast.makeText(TaxFormActivity.this, "There was an error loading your " + formType + ". Please try again later.", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } else {
                    // The unsuccessful body is closed here since nothing reads it; the successful
                    // branch consumes its body with bytes().
                    response.close();
                    App.logError(String.format(Locale.US, "Failed to load year end form with %d", response.code()));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (active) {
                                pdfView.setVisibility(View.INVISIBLE);
                                btnDownload.setVisibility(View.INVISIBLE);
                                Toast.makeText(TaxFormActivity.this, "Unable to retrieve " + formType + ". Please try again later.", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Copies the cached PDF to the storage folder under a new time-stamped name, then opens it in
     * an external PDF viewer through a FileProvider URI.
     */
    private void downloadPDF()
    {
    	// For example, button text "Download X" yields "X", the same form type loadForm used.
    	String formType = btnDownload.getText().toString().replace("Download ", "");

        Answers.getInstance().logCustom(new CustomEvent("Download Tax Form")
                .putCustomAttribute("FormType", formType));

    	// determine where to save the file and then write it
        String fileName = formType + "_" + String.valueOf(System.currentTimeMillis()).substring(8) + ".pdf";
        // basePath is joined to fileName with no separator, so it must end with one for the file
        // to land inside that folder.
        String basePath = Storage.resolveRelativePath(this, "");
        File file = new File(basePath + fileName);


        // mkdirs also returns false when the folder already exists, so a failure is only logged
        // and the copy still runs.
        if (!file.getParentFile().mkdirs()) {
        	Log.d("Storage", "downloadPDF mkdirs failed");
        }

        try {
            FileUtils.copy(new FileInputStream(currentPDFFile), file);

            if (!file.exists()) {
            	Log.d("Storage", "downloadPDF mkdirs failed");
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // get a token for this file from the app fileprovider and give the viewer read access to it
            Uri fileURI = FileProvider.getUriForFile(this, "com.mirorio.mobile.android", file);
            intent.setDataAndType(fileURI, "application/pdf");
            // NO_HISTORY keeps the viewer out of the back stack after the user leaves it. The read
            // grant lets the viewer open the content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                // The rating event is recorded before the launch, so it counts even when no viewer
                // is installed.
                Appirater.significantEvent(TaxFormActivity.this);
                startActivity(intent);
            } catch (ActivityNotFoundException e)
            {
                Toast.makeText(TaxFormActivity.this, "Please install Adobe Acrobat to view your downloaded tax form!", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        } catch (IOException e) {
            // Covers failures in opening the cached file or copying it.
            Toast.makeText(this, "There was an error saving your document.", Toast.LENGTH_LONG).show();
        }
    }

}
