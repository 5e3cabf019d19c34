/*
 * Registers a mobile number for multi-factor authentication. The continue button sends the number
 * and the typed password, along with the company code from the intent, and on a successful reply
 * opens the verification screen with the setup flag set. The username and company code come from
 * intent extras in onResume, while the password is taken from the field at click time and kept so
 * it can be forwarded. On failure a toast shows either a generic error or the server's error
 * message.
 */
package com.mirorio.mobile.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mirorio.mobile.android.MainActivity;
import com.mirorio.mobile.android.R;
import com.mirorio.mobile.android.api.APIManager;
import com.mirorio.mobile.android.api.model.MultiFactorSetupRequest;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class MultiFactorSetup extends MainActivity {

    private String savedUsername;
    private String savedPassword;
    private String savedCompanyCode;
    private EditText edtMobileNumber;
    private EditText edtPassword;
	private SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isPublicScreen = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multifactor_setup);
        
        edtMobileNumber = findViewById(R.id.mfaSetupMobileNumber);
        edtPassword = findViewById(R.id.mfaSetupPassword);
        Button continueButton = findViewById(R.id.mfaContinueButton);
        continueButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String mobileNumber = edtMobileNumber.getText().toString();
                String password = edtPassword.getText().toString();
                // Stored in a field because the response callback builds the next intent from
                // fields, not from this method's arguments.
                savedPassword = password;
                sendTwoFactorNumberAndPassword(mobileNumber, password);
			}
    	});
		
		pref = getApplicationContext().getSharedPreferences("CompanyPref", MODE_PRIVATE);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Extras are read again on each resume; without them the username and company code stay
        // null and go out as such.
        Bundle b = getIntent().getExtras();
        if(b != null) {
            savedUsername = b.getString("Username");
            savedCompanyCode = b.getString("CompanyCode");
        }
    }
    
    private void sendTwoFactorNumberAndPassword(String mobileNumber, String password) {
        showProgressDialog(R.string.please_wait);

        MultiFactorSetupRequest request = new MultiFactorSetupRequest();
        request.setCompanyCode(savedCompanyCode);
        request.setMobileNumber(mobileNumber);
        request.setPassword(password);

        // The callback runs off the UI thread; success is decided by the HTTP status alone.
        apiManager.multiFactorSetup(request, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideProgressDialog();
                displayToast(getString(R.string.an_error_occurred), Toast.LENGTH_LONG);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideProgressDialog();
                
                if (response.isSuccessful()) {
                    // The body is read as one JSON value, and its string form becomes the
                    // MFAMessage that the verification screen displays.
                    JsonElement responseJsonElement = APIManager.responseToJsonElement(response);
                    String message = responseJsonElement.getAsString();

                    Intent myIntent = new Intent(MultiFactorSetup.this, MultiFactorAuthentication.class);
                    myIntent.putExtra("Username", savedUsername);
                    myIntent.putExtra("Password", savedPassword);
                    myIntent.putExtra("CompanyCode", savedCompanyCode);
                    // Setting the flag to true makes the verification screen's continue button
                    // confirm the setup instead of logging in.
                    myIntent.putExtra("IsForMultiFactorSetup", true);
                    myIntent.putExtra("MFAMessage", message);
                    MultiFactorSetup.this.startActivity(myIntent);
                } else {
                    JsonObject responseJson = APIManager.responseToJsonObject(response);
                    // Uses the server's error text when the body has one; otherwise it falls back
                    // to the invalid email or password string.
                    String message = APIManager.errorMessageFromResponse(responseJson, getString(R.string.invalid_email_or_password));
                    displayToast(message, Toast.LENGTH_LONG);
                }
            }
        });
    }
    
}
