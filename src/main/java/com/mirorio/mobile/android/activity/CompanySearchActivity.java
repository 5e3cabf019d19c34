/*
 * Lets the user find a company by typing its code, then returns the chosen company to the caller.
 * Every text change runs companyLookup, which cancels the previous request by its numeric tag,
 * moves the tag on and starts a broad search. searchCallback parses a JSON array and, if that
 * yields no company, falls back to companySearchExact, whose callback parses a single object. Both
 * callbacks post their view updates to the main thread through a Handler, and matches go into
 * companyAdapter. Tapping a row sets RESULT_OK with the company's code, name and migrated flag and
 * finishes the screen.
 */
package com.mirorio.mobile.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.SearchEvent;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.mirorio.mobile.android.App;
import com.mirorio.mobile.android.MainActivity;
import com.mirorio.mobile.android.R;
import com.mirorio.mobile.android.api.APIManager;
import com.mirorio.mobile.android.api.OkHttpUtils;
import com.mirorio.mobile.android.api.model.CompanyInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Response;

/**
 *
 * Use this page for entering companycode.
 *
 */
public class CompanySearchActivity extends MainActivity {

    /**
     * Intent extra key for a code to prefill the search box. onCreate reads it after the
     * TextWatcher is attached, so a prefilled code starts a lookup at once.
     */
    private static final String PREV_COMPANY_CODE = "PREV_COMPANY_CODE";

    /**
     * Status line: empty, "Loading...", or an error message from the callbacks.
     */
    private TextView txCompanySearch;

    private CompanyAdapter companyAdapter;
    private EditText editTextCompany;

    /**
     * Broad-search call from the latest lookup. companyLookup cancels the older request only while
     * this is non-null and not already cancelled, and the failure handlers reset it to null.
     */
    private Call companySearchCall;
    /**
     * Text of the latest lookup. The exact-search callback reads it on the main thread to choose
     * between the too-short and nothing-found messages.
     */
    private String searchTerm = "";
    /**
     * Counter turned into the request tag. Example: the first lookup has no call to cancel, moves
     * 0 to 1 and tags its request "1". The next keystroke cancels tag "1", moves to 2 and tags its
     * request "2".
     */
    private int callTag = 0;

    /**
     * Handles the broad search. Every view change is posted to the main looper rather than made
     * inside the callback.
     */
    private okhttp3.Callback searchCallback = new okhttp3.Callback() {
        @Override
        public void onFailure(final Call call, IOException e) {
            // Cancelled calls also arrive here. A newer lookup has replaced them, so they leave the
            // status text, the list and companySearchCall to it.
            if (!isFinishing() && !call.isCanceled()) {
                App.logError("Failed to Search for Company");

                Handler handler = new Handler(CompanySearchActivity.this.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        txCompanySearch.setText(R.string.please_try_again_later);
                        companyAdapter.clear();
                        companySearchCall = null;
                    }
                });
            }
        }

        @Override
        public void onResponse(Call call, Response response) {
            // Responses for cancelled calls or a finishing screen are dropped; they only have
            // their body closed below.
            if (!call.isCanceled() && call.isExecuted() && !isFinishing()) {
                Handler handler = new Handler(CompanySearchActivity.this.getMainLooper());
                if (!response.isSuccessful()) {
                    // The code is read and the body closed before posting, so the posted runnable
                    // holds only the int.
                    final int statusCode = response.code();
                    response.close();
                    handler.post(new Runnable() {
                        public void run() {
                            // handle the error based on code.

                            String errorMessage = statusCode == 404 ? "Nothing Found."
                                : (statusCode == 400 ? "Please enter at least 5 characters." :
                                (statusCode == 503 ? "Server Maintenance. Please try again later." : "Please try again later."));

                            // Only 503 is logged. For example, a 500 shows the generic message and
                            // writes no log.
                            if (statusCode == 503) {
                                App.logError(String.format(Locale.US, "Company Code Search Failed with %d", statusCode));
                            }

                            txCompanySearch.setText(errorMessage);
                        }
                    });
                    // Returning skips the close at the end, which the early close above already
                    // covers.
                    return;
                }

                // Each array element is parsed to CompanyInfo, and elements that parse to null are
                // skipped.
                final ArrayList<CompanyInfo> companies = new ArrayList<>();
                JsonArray companyCodeJson = APIManager.responseToJsonArray(response);
                // If the body yields no array, nothing is posted and the status line keeps what
                // companyLookup set.
                if (companyCodeJson != null && !companyCodeJson.isJsonNull()) {
                    for (JsonElement companyCodeInfo : companyCodeJson) {
                        CompanyInfo company = APIManager.gson.fromJson(companyCodeInfo, CompanyInfo.class);
                        if (company != null) {
                            companies.add(company);
                        }
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // An empty list, for example from an empty JSON array, triggers the
                            // exact-code lookup with the current searchTerm instead of showing
                            // nothing.
                            if (companies.size() < 1) {
                                companySearchExact(searchTerm);
                            } else {
                                txCompanySearch.setText("");
                                onSearchResultsReceived(companies);
                            }
                        }
                    });
                }
            }
            // Releases the body of an ignored or a parsed response.
            response.close();
        }
    };

    /**
     * Handles companySearchExact's request the same way as searchCallback, except that the body
     * holds one company object.
     */
    private okhttp3.Callback exactSearchCallback = new okhttp3.Callback() {
        @Override
        public void onFailure(final Call call, IOException e) {
            if (!isFinishing() && !call.isCanceled()) {
                App.logError("Failed to Search for Company");

                Handler handler = new Handler(CompanySearchActivity.this.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        txCompanySearch.setText(R.string.please_try_again_later);
                        companyAdapter.clear();
                        companySearchCall = null;
                    }
                });
            }
        }

        @Override
        public void onResponse(Call call, Response response) {
            if (!call.isCanceled() && call.isExecuted() && !isFinishing()) {
                Handler handler = new Handler(CompanySearchActivity.this.getMainLooper());
                if (!response.isSuccessful()) {
                    final int statusCode = response.code();
                    response.close();
                    handler.post(new Runnable() {
                        public void run() {
                            // handle the error based on code.

                            String errorMessage = statusCode == 404 ? "Nothing Found."
                                : (statusCode == 400 ? "Please enter at least 5 characters." :
                                (statusCode == 503 ? "Server Maintenance. Please try again later." : "Please try again later."));

                            if (statusCode == 503) {
                                App.logError(String.format(Locale.US, "Company Code Search Failed with %d", statusCode));
                            }

                            txCompanySearch.setText(errorMessage);
                        }
                    });
                    return;
                }

                // exact match lookup for the company code.
                final ArrayList<CompanyInfo> companies = new ArrayList<>();
                // The whole body is read as one element and parsed to at most one company.
                JsonElement companyCodeJson = APIManager.responseToJsonElement(response);
                if (companyCodeJson != null && !companyCodeJson.isJsonNull()) {
                    final CompanyInfo company = APIManager.gson.fromJson(companyCodeJson, CompanyInfo.class);
                    if (company != null) {
                        companies.add(company);
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // With no company, a term under 5 characters gets the minimum-length
                            // hint and a longer one gets nothing found. For example, "ab12" shows
                            // the hint and "ab123" shows nothing found.
                            if (companies.size() < 1) {
                                // show error.
                                if (searchTerm.length() < 5) {
                                    txCompanySearch.setText(R.string.please_enter_at_least_5_chars);
                                } else {
                                    txCompanySearch.setText(R.string.nothing_found);
                                }
                            } else {
                                txCompanySearch.setText("");
                                onSearchResultsReceived(companies);
                            }
                        }
                    });
                }
            }
            // Releases the body of an ignored or a parsed response.
            response.close();
        }
    };

    /**
     * Tags the request with the current callTag, so a later companyLookup that cancels by that tag
     * can also cancel it. Its Call is not kept in companySearchCall.
     */
    private void companySearchExact(String companyCode) {
        apiManager.getCompanyCodeSettings(companyCode, String.valueOf(callTag), exactSearchCallback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the flag is already in place during the base class's
        // setup.
        isPublicScreen = true;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_search);

        txCompanySearch = findViewById(R.id.txCompanySearch);
        txCompanySearch.setText("");

        editTextCompany = findViewById(R.id.editTextCompany);
        // Fires on every edit, so each keystroke restarts the search from scratch.
        editTextCompany.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                companyLookup();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // hide the cancel button if no company code is saved yet.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("CompanyPref", Context.MODE_PRIVATE);

        String prevCompanyCode = prefs.getString("CompanyCode", null);
        if (prevCompanyCode == null || prevCompanyCode.equals("")) {
            findViewById(R.id.btnCompanySearchCancel).setVisibility(View.GONE);
        }

        // setup our listview for holding our search results.
        ListView listView = findViewById(R.id.listCompanySearch);
        companyAdapter = new CompanyAdapter(this, new ArrayList<>());
        listView.setAdapter(companyAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CompanyInfo company = companyAdapter.getItem(position);

                // The result carries the picked company's code, name and migrated flag under these
                // keys.
                Intent intent = new Intent();
                intent.putExtra("COMPANY_CODE", company.getCompanyCode());
                intent.putExtra("COMPANY_NAME", company.getName());
                intent.putExtra("IS_MIGRATED", company.isMigrated());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // if a previous company code was passed in, put it there.
        Intent intent = getIntent();
        String prevComCode = intent.getStringExtra(PREV_COMPANY_CODE);
        if (prevComCode != null && !prevComCode.equalsIgnoreCase("")) {
            // The TextWatcher is already attached, so setting the text here starts a lookup for
            // the prefilled code.
            editTextCompany.setText(prevComCode);
        }

        // set the input type, so auto-correct is off
        editTextCompany.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        // Single-line mode keeps Enter from putting a newline into the code.
        editTextCompany.setMaxLines(1);
        editTextCompany.setSingleLine(true);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Answers.getInstance().logContentView(new ContentViewEvent()
            .putContentName("Company Code Search")
            .putContentType("Screen"));
    }

    /**
     * Returns RESULT_CANCELED with an empty intent and closes the screen. It has the public (View)
     * signature that a layout onClick handler uses.
     */
    public void cancelClicked(View view) {
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Performs the api request based on the text in the editTextCompany.
     */
    private void companyLookup() {
        // Clears the old status and results first, so a stale list never sits under a new term.
        txCompanySearch.setText("");
        companyAdapter.clear();

        String code = editTextCompany.getText().toString();
        searchTerm = code;

        // Cancels using the tag of the previous request, before callTag moves on to the new one.
        if (companySearchCall != null && !companySearchCall.isCanceled()) {
            OkHttpUtils.cancelCallWithTag(apiManager.getHttpClient(), String.valueOf(callTag));
        }
        callTag += 1;

        // An empty box ends here with a blank status, an empty list and no request.
        if (!code.equalsIgnoreCase("")) {
            txCompanySearch.setText("Loading...");

            Answers.getInstance().logSearch(new SearchEvent()
                .putQuery(code)
                .putCustomAttribute("SearchType", "CompanyCode"));

            companySearchCall = apiManager.searchForCompaniesByCode(code, String.valueOf(callTag), searchCallback);
        }
    }

    /**
     * Replaces the list contents with the given companies. Null or empty input leaves the list
     * empty.
     */
    private void onSearchResultsReceived(ArrayList<CompanyInfo> companies) {
        // update our listview, with the data we got from the search.
        companyAdapter.clear();

        if (companies != null && !companies.isEmpty()) {
            for (CompanyInfo company : companies) {
                companyAdapter.add(company);
            }
        }
        companyAdapter.notifyDataSetChanged();
    }
}
