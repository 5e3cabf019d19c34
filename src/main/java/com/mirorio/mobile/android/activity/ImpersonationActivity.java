/*
 * Collects a user email, domain credentials, workspace ids and an access reason from a form, and
 * submits them as an impersonated login together with the company code saved in preferences. On a
 * button tap it clears the earlier workspace and token state, shows a progress dialog and calls
 * the API manager with a callback. Success is judged by whether the API manager holds both tokens
 * once the response arrives. Both callback paths end in onLoginCompleted, which hides the dialog
 * and either shows a toast or opens the previously selected workspace.
 */
package com.mirorio.mobile.android.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mirorio.mobile.android.App;
import com.mirorio.mobile.android.MainActivity;
import com.mirorio.mobile.android.R;
import com.mirorio.mobile.android.Workspaces;
import com.mirorio.mobile.android.api.APIManager;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ImpersonationActivity extends MainActivity {

	@BindView(R.id.userEmailEdit)
	EditText userEmailEdit;
	@BindView(R.id.domainUsernameEdit)
	EditText domainUsernameEdit;
	@BindView(R.id.domainPasswordEdit)
	EditText domainPasswordEdit;
	@BindView(R.id.workspaceIdsEdit)
	EditText workspaceIdsEdit;
	@BindView(R.id.accessReasonEdit)
	EditText accessReasonEdit;

	private SharedPreferences pref;
	private String companyCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the flag is already in place while MainActivity's onCreate
		// runs.
		isPublicScreen = true;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_impersonation);
		// Must follow setContentView so the bound views exist; until then the EditText fields are
		// null.
		ButterKnife.bind(this);

		pref = getApplicationContext().getSharedPreferences("CompanyPref",
				MODE_PRIVATE);
		// Falls back to an empty string when no company code was saved, and that empty value is
		// sent with the login unchanged.
		companyCode = pref.getString("CompanyCode", "");
	}

	@OnClick(R.id.impersonateLoginButton)
	void impersonateLoginClicked() {
		String email = userEmailEdit.getText().toString();
		String domainUsername = domainUsernameEdit.getText().toString();
		String domainPassword = domainPasswordEdit.getText().toString();
		String workspaceIds = workspaceIdsEdit.getText().toString();
		String accessReason = accessReasonEdit.getText().toString();

		// Show a loading indicator.
		showProgressDialog(R.string.please_wait);

		// Clear previous session saved values.
		Workspaces.clearAll();
		// Tokens are cleared so that leftover tokens from an earlier session cannot pass the null
		// check in onResponse after a failed attempt.
		apiManager.setAccessToken(null);
		apiManager.setRefreshToken(null);


		// Login
		apiManager.impersonateLogin(email, companyCode, domainUsername, domainPassword, workspaceIds, accessReason, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				App.logError("Call to Login Failed ");
				onLoginCompleted(getString(R.string.login_failed));
			}

			@Override
			public void onResponse(Call call, Response response) {
				// Any response that leaves either token unset counts as a failure, whatever its
				// HTTP status.
				if (apiManager.getAccessToken() == null || apiManager.getRefreshToken() == null) {
					// Report the error from the response.
					String errorMessage = APIManager.errorMessageFromResponse(APIManager.responseToJsonObject(response), getString(R.string.invalid_email_or_password));
					onLoginCompleted(errorMessage);
				} else {
					onLoginCompleted(null);
				}
			}
		});
	}

	/**
	 * A null message means success. OkHttp runs its callbacks off the main thread, so the dialog
	 * and toast work is posted to the UI thread.
	 */
	private void onLoginCompleted(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideProgressDialog();
				// The success flag is true exactly when no error message was passed.
				App.logLogin("Impersonation", message == null);
				if (message != null) {
					// Show an error message to the user.
					Toast.makeText(ImpersonationActivity.this, message, Toast.LENGTH_LONG).show();
				} else {
					// Load the next screen.
					MultiFactorAuthentication.logIntoPreviouslySelectedWorkspace(ImpersonationActivity.this, pref);
				}
			}
		});
	}
}
