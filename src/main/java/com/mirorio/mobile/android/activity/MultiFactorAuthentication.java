/*
 * Collects a verification code and finishes either a multi-factor login or the confirmation of a
 * new multi-factor setup, depending on a flag in the launching intent. onResume copies the
 * username, password, company code, message and flag from the intent extras into fields, and the
 * continue and resend handlers later read them from there. Both submit paths call the API manager
 * asynchronously and judge success by whether the manager now holds both an access token and a
 * refresh token. On success the shared static helper marks the user as logged in and selects the
 * workspace remembered for the saved company code, falling back to index 0.
 */
package com.mirorio.mobile.android.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mirorio.mobile.android.App;
import com.mirorio.mobile.android.MainActivity;
import com.mirorio.mobile.android.R;
import com.mirorio.mobile.android.Workspaces;
import com.mirorio.mobile.android.api.model.MultiFactorSetupRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Response;

public class MultiFactorAuthentication extends MainActivity {

    private String savedUsername;
    private String savedPassword;
    private String savedCompanyCode;
    /**
     * Decides which call the continue button makes: true verifies a setup, false performs a
     * second-factor login; it stays false when no extras arrived.
     */
    private boolean IsForMultiFactorSetup;
    private EditText verificationCodeField;
    private TextView messageView;
	private SharedPreferences pref;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place when the base activity's
        // onCreate runs.
        isPublicScreen = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multifactor_authentication);
        
        
        verificationCodeField = findViewById(R.id.mfaVerificationCode);
        messageView = findViewById(R.id.mfaMessageText);
        final Button continueButton = findViewById(R.id.mfaContinueButton);
        final Button resendCodeButton = findViewById(R.id.mfaResendCodeButton);
        
        continueButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Read at click time and passed on unchecked, so an empty field still reaches the
				// API.
				String verificationCode = verificationCodeField.getText().toString();

                if (IsForMultiFactorSetup) {
                    verifyMultiFactorSetupAndGoIntoMainPage(verificationCode);
                } else {
                    loginWith2ndFactor(verificationCode);
                }
			}
    	});
	        
        
        
        resendCodeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				resendCode();
			}
    	});
		
		// Same "CompanyPref" store that findPreviouslySelectedWorkspaceIndex reads the remembered
		// company code from.
		pref = getApplicationContext().getSharedPreferences("CompanyPref", MODE_PRIVATE);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Extras are read in onResume, so they are applied again each time the screen returns to
        // the foreground; without extras the fields keep their previous values, which are null on
        // first start.
        Bundle b = getIntent().getExtras();
        if(b != null) {
        	savedUsername = b.getString("Username");
        	savedPassword = b.getString("Password");
        	savedCompanyCode = b.getString("CompanyCode");

        	messageView.setText(b.getString("MFAMessage"));
        	
        	// getBoolean yields false for a missing key, so the login path is the default.
        	IsForMultiFactorSetup = b.getBoolean("IsForMultiFactorSetup");
        }
    }
    
    private void loginWith2ndFactor(String verificationCode) {
        showProgressDialog(R.string.please_wait);
        // The callback runs off the UI thread, which is why every UI change below is posted with
        // runOnUiThread.
        apiManager.multiFactorLogin(savedUsername, savedPassword, savedCompanyCode, verificationCode, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                App.logError("Multi-factor Login Failed");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                    }
                });
                // showErrorMessage posts to the UI thread itself, so calling it directly from the
                // callback thread is fine.
                showErrorMessage();
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                // Success depends only on both tokens being non-null after the call; the status
                // code is used just for the log line below.
                final Boolean success = MultiFactorAuthentication.this.apiManager.getAccessToken() != null &&  MultiFactorAuthentication.this.apiManager.getRefreshToken() != null;

                if (!success) {
                    App.logError(String.format(Locale.US, "Failed to multi-factor login with %d", response.code()));
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();

                        App.logLogin("2nd Factor", success);

                        if (success) {
							// The activity is passed as the Context for the workspace switch, and
							// pref supplies the remembered company.
							logIntoPreviouslySelectedWorkspace(MultiFactorAuthentication.this,pref);
                        } else {
                            showErrorMessage();
                        }
                    }
                });
            }
        });
    }
    
    /**
     * The request carries the company code, the entered code and the password from the intent; the
     * username is not set on it.
     */
    private void verifyMultiFactorSetupAndGoIntoMainPage(String verificationCode) {
        showProgressDialog(R.string.please_wait);
        MultiFactorSetupRequest request = new MultiFactorSetupRequest();
        request.setCompanyCode(this.savedCompanyCode);
        request.setMultiFactorCode(verificationCode);
        request.setPassword(this.savedPassword);
        
        apiManager.multiFactorVerify(request, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                App.logError("Multi-factor Verification failed");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                    }
                });
                showErrorMessage();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Here the progress dialog is dismissed in its own UI post before success is
                // checked, unlike the login path, which does both in one runnable.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                    }
                });

                final Boolean success = MultiFactorAuthentication.this.apiManager.getAccessToken() != null &&
                        MultiFactorAuthentication.this.apiManager.getRefreshToken() != null;
                
                if (success) {
					logIntoPreviouslySelectedWorkspace(MultiFactorAuthentication.this,pref);
                } else {
                    showErrorMessage();
                }
            }
        });
    }
    
    private void resendCode() {
        // Sends the username together with the setup flag, so the same button serves both the
        // login and the setup flows.
        apiManager.refreshTwoFactor(savedUsername, IsForMultiFactorSetup,new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MultiFactorAuthentication.this, getString(R.string.an_error_occurred), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only the HTTP status decides which toast appears; the response body is not read.
                final boolean sent = response.isSuccessful();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MultiFactorAuthentication.this, getString(sent ? R.string.new_mfa_code_sent : R.string.an_error_occurred), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
    
    private void showErrorMessage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MultiFactorAuthentication.this, getString(R.string.invalid_mfa_code), Toast.LENGTH_LONG).show();
            }
        });
    }
	
	/**
	 * Records the logged-in state both in preferences and in LoginActivity's static flag before
	 * selecting the workspace; apply() writes in the background. Being static and taking its
	 * context and preferences as parameters, it does not depend on this activity's fields.
	 */
	static void logIntoPreviouslySelectedWorkspace(final Context context,final SharedPreferences pref)
	{
		final int selectedWorkspaceIndex = MultiFactorAuthentication.findPreviouslySelectedWorkspaceIndex(pref);
		final SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("isLoggedIn", true);
		LoginActivity.isLoggedIn = true;
		editor.apply();
		Workspaces.setSelectedWorkspace(context, selectedWorkspaceIndex);
	}
	/**
	 * Returns the list position of the remembered company's workspace, or 0 when pref is null, no
	 * company code is stored, or the stored name is not in the available list. Example:
	 * CompanyCode "abc" reads key "CompanyKey=ABC"; if that name sits third in the list, the
	 * result is 2.
	 */
	private static int findPreviouslySelectedWorkspaceIndex(SharedPreferences pref)
	{
		if (pref != null)
		{
			final String rememberMeCompanyCode = pref.getString("CompanyCode", "");
			if (rememberMeCompanyCode.length() > 0)
			{
				// The code is upper-cased before building the key, so a code stored as "abc" and
				// one stored as "ABC" read the same entry.
				final String rememberMeCompanyName = pref.getString("CompanyKey=" + rememberMeCompanyCode.toUpperCase(), "");
				final ArrayList<String> workspaces = Workspaces.getAvailableWorkspaceNames();
				// The contains check keeps indexOf's -1 from reaching the caller; a missing name
				// falls through to 0.
				if (workspaces.contains(rememberMeCompanyName))
				{
					return workspaces.indexOf(rememberMeCompanyName);
				}
			}
		}
		return 0;
	}
    
}
