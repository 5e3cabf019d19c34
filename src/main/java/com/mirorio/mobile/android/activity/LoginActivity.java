/*
 * Runs the sign-in screen for the company saved in the "CompanyPref" preferences, and opens
 * CompanySearchActivity whenever no company code is saved. onResume and onActivityResult both end
 * in getCompanyCodeSettings, which shows the migrated sign-in links either at once or once the
 * server reports the company as migrated. A login press, or setPasswordAndLogin, checks the
 * fields, saves the remember-me state and calls loginAndLoadWorkspaces. Its reply leads to
 * one-time-code entry, two-factor setup, an error toast or workspace selection. The clicked flag
 * blocks further submissions until one of those outcomes clears it on the UI thread.
 */
package com.mirorio.mobile.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.google.gson.JsonObject;
import com.mirorio.mobile.android.App;
import com.mirorio.mobile.android.Compatibility;
import com.mirorio.mobile.android.Fingerprints;
import com.mirorio.mobile.android.MainActivity;
import com.mirorio.mobile.android.R;
import com.mirorio.mobile.android.SecureStorage;
import com.mirorio.mobile.android.Workspaces;
import com.mirorio.mobile.android.api.APIManager;
import com.mirorio.mobile.android.api.model.CompanyInfo;
import com.sbstrm.appirater.Appirater;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class LoginActivity extends MainActivity {

    private TextView txtCompanyName, btnNewAccount, txtResetPassword;
    private EditText edtUsername, edtPassword;
    private CheckBox checkBox;
    /**
     * Mirrors the remember-me check box; loginButtonPressed reads it to decide whether to save an
     * encrypted password or clear the saved ones.
     */
    private boolean buttonChecked = false;
    private Drawable drawable_checked, drawable_unchecked;
    private SharedPreferences pref;
    /**
     * Read from the "Workspace" preference with 0 as the default, and written back only on logins
     * with remember-me on.
     */
    private int workspaceId = 0;
    private View horizontalRow;
    private  String companyCode,  companyName;
    /**
     * URL-encoded form of companyCode used in the migrated sign-in links; encodeCompanyCode must
     * run again whenever companyCode changes, as onCreate and onActivityResult do.
     */
    private String encodedCompanyCode;
    /**
     * True from the moment a login request is sent until a result handler resets it on the UI
     * thread; while it is true the login button ignores presses.
     */
    private boolean clicked;
    /**
     * Comes from the company search result, the "isMigrated" preference or the server's company
     * settings, and is passed to apiManager.login.
     */
    private Boolean isMigrated = false;
    /**
     * Written by isRequiredTwoFactorSetupRequired before it forwards the callback, and read inside
     * that callback, so the order of those two steps matters.
     */
    private boolean isRequiredTwoFactorSetupRequired = false;

    private Fingerprints fingerprints;

    public static boolean isLoggedIn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so the flag is already in place while the base class sets
        // itself up.
        isPublicScreen = true;
        super.onCreate(savedInstanceState);

        Appirater.appLaunched(this, null);

        setContentView(R.layout.login);

        // The key store has to be ready before loginButtonPressed asks SecureStorage to encrypt a
        // remembered password.
        SecureStorage.setupKeyStore(this);

        txtCompanyName = findViewById(R.id.txtCompanyName);
        TextView txtChangeCompany = findViewById(R.id.txtChangeCompany);
        btnNewAccount = findViewById(R.id.btn_create_account);
        txtResetPassword = findViewById(R.id.txt_reset_password);
        edtUsername = findViewById(R.id.edtUserName);
        edtPassword = findViewById(R.id.edtPassword);
        checkBox = findViewById(R.id.checkBox);
        Button btnLogin = findViewById(R.id.btnLogin);
        horizontalRow = findViewById(R.id.horizontal_row);

        drawable_checked = Compatibility.getDrawable(this, R.drawable.checkbox_checked);
        drawable_unchecked = Compatibility.getDrawable(this, R.drawable.checkbox_unchecked);

        // The create-account and reset-password links start hidden; only adjustForMigratedSso
        // shows them.
        horizontalRow.setVisibility(View.GONE);
        btnNewAccount.setVisibility(View.GONE);
        txtResetPassword.setVisibility(View.GONE);

        pref = getApplicationContext().getSharedPreferences("CompanyPref", MODE_PRIVATE);

        // Counts quick taps on the banner. A press held longer than the tap timeout resets the
        // count, and a tap that starts within the double-tap timeout of the previous one adds to
        // it. For example, taps 200 ms apart keep counting, while a longer pause starts again at
        // 1. On the fifteenth tap, if the username field holds one fixed text, PINEntry opens.
        findViewById(R.id.banner_login).setOnTouchListener(new View.OnTouchListener() {
            Handler handler = new Handler();
            int numberOfTaps = 0;
            long lastTapTimeMs = 0;
            long touchDownMs = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownMs = System.currentTimeMillis();
                        break;

                    case MotionEvent.ACTION_UP:
                        handler.removeCallbacksAndMessages(null);

                        if ((System.currentTimeMillis() - touchDownMs) > ViewConfiguration.getTapTimeout()) {
                            //it was not a tap

                            numberOfTaps = 0;
                            lastTapTimeMs = 0;
                            break;
                        }

                        if (numberOfTaps > 0
                                && (System.currentTimeMillis() - lastTapTimeMs) < ViewConfiguration.getDoubleTapTimeout()) {
                            numberOfTaps += 1;
                        } else {
                            numberOfTaps = 1;
                        }

                        lastTapTimeMs = System.currentTimeMillis();

                        if (numberOfTaps == 15 && edtUsername.getText().toString().equals("Green Machine")) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Intent i = new Intent(LoginActivity.this, PINEntry.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                }
                            });
                            return false;
                        }
                        break;


                    default:
                        break;
                }

                // Returning true for ACTION_DOWN is what makes the view send the matching
                // ACTION_UP to this listener.
                return true;
            }
        });

        btnLogin.setText(R.string.log_in);

        findViewById(R.id.password_icon).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(LoginActivity.this, R.string.password_unsure, Toast.LENGTH_LONG).show();
                return true;
            }
        });

        // Left padding is set to the check bitmap's width plus 5 px so the label clears the custom
        // box; the cast needs the drawable to be a BitmapDrawable.
        checkBox.setPadding(((BitmapDrawable) drawable_checked).getBitmap().getWidth() + 5, checkBox.getPaddingTop(), checkBox.getPaddingRight(), checkBox.getPaddingBottom());

        companyCode = pref.getString("CompanyCode", "");
        companyName = pref.getString("CompanyName", "");
        workspaceId = pref.getInt("Workspace", 0);

        // The remember-me box is shown only on M and later, the same versions on which fingerprint
        // sign-in is set up below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            checkBox.setVisibility(View.GONE);
        }

        txtCompanyName.setText(companyName);
        if (pref != null) {
            // A friendly name stored under "CompanyKey=" plus the upper-cased code replaces the
            // stored name; for example code "abc" looks up "CompanyKey=ABC", and an empty value
            // keeps the stored name.
            String company = pref.getString("CompanyCode", "").toUpperCase();
            if (company.trim().length() > 0) {
                // lookup company preferences
                String key = "CompanyKey=" + company;
                String friendlyName = pref.getString(key, "");
                if (!friendlyName.equals(""))
                    txtCompanyName.setText(friendlyName);
            }
        }


        // init runs only on M and later, and onPause cancels fingerprints on the same versions, so
        // the field is never used on older ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (fingerprints == null){
                fingerprints = new Fingerprints();
            }
            fingerprints.init(this);
        }

        boolean remember = pref.getBoolean("RememberMe", false);
        checkBox.setChecked(remember);
        if (checkBox.isChecked()) checkBox.setButtonDrawable(drawable_checked);
        else checkBox.setButtonDrawable(drawable_unchecked);
        buttonChecked = remember;

        String username = pref.getString("UserName", "");

        // The username is filled in only when remember-me is on, a company code is stored and the
        // saved name is non-empty; the fingerprint hint appears only when an encrypted password is
        // also saved.
        if (remember && pref.getString("CompanyCode", null) != null && !username.equals("")) {
            edtUsername.setText(username);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String encryptedPassword = pref.getString("EncryptedPassword", "");
                if (!encryptedPassword.equals(""))
                    findViewById(R.id.fingerprintLoginMessage).setVisibility(View.VISIBLE);
            }
        } else {
            edtUsername.setText("");
        }


        // Focus goes to the first field that still needs input.
        if (edtUsername.getText().length() <= 0) {
            edtUsername.requestFocus();
        } else {
            edtPassword.requestFocus();
        }

        encodeCompanyCode();

        // Changing company wipes the saved credentials and remember-me, hides the migrated links
        // and opens the search with request code 1, which onActivityResult handles.
        txtChangeCompany.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SharedPreferences.Editor editor = pref.edit();
                editor.putString("UserName", null);
                editor.putString("Password", null);
                editor.putString("EncryptedPassword", null);
                editor.putBoolean("RememberMe", false);
                editor.apply();

                horizontalRow.setVisibility(View.GONE);
                btnNewAccount.setVisibility(View.GONE);
                txtResetPassword.setVisibility(View.GONE);

                Intent i = new Intent(LoginActivity.this, CompanySearchActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                LoginActivity.this.startActivityForResult(i, 1);
             }
        });

        // Keeps the drawable, buttonChecked and the "RememberMe" preference in step with each
        // toggle.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) checkBox.setButtonDrawable(drawable_checked);
                else checkBox.setButtonDrawable(drawable_unchecked);

                buttonChecked = isChecked;

                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("RememberMe", isChecked);
                editor.apply();
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!clicked) {
                    loginButtonPressed();
                }
            }
        });
    }

    /**
     * The username is trimmed but the password is not. With a connection, the username is always
     * saved. With remember-me on, the encrypted password is saved (only if a SecureStorage
     * instance exists), along with the flag and workspace; otherwise both stored passwords are
     * cleared. When offline, nothing is saved and clicked stays false, so the user can try again.
     */
    private void loginButtonPressed() {
        String userName = edtUsername.getText().toString().trim();
        String password = edtPassword.getText().toString();

        boolean cont = true;

        if (userName.equals("")) {
            cont = false;
            Toast.makeText(LoginActivity.this, R.string.please_enter_password, Toast.LENGTH_LONG).show();
        } else if (password.equals("")) {
            cont = false;
            Toast.makeText(LoginActivity.this, R.string.please_enter_password, Toast.LENGTH_LONG).show();
        }

        if (cont) {
            if (apiManager.isConnected()) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("UserName", userName);
                if (buttonChecked) {
                    SecureStorage ss = SecureStorage.getSharedInstance();
                    if (ss != null) {
                        editor.putString("EncryptedPassword", ss.encryptString(password));
                    }
                    editor.putBoolean("RememberMe", true);
                    editor.putInt("Workspace", workspaceId);
                } else {
                    editor.putString("Password", null);
                    editor.putString("EncryptedPassword", null);
                    editor.putBoolean("RememberMe", false);
                }
                editor.apply();

                showProgressDialog(R.string.please_wait);
                loginAndLoadWorkspaces(userName, password, companyCode);
                // Set after the request starts; the callbacks reset it only through runOnUiThread,
                // so this UI-thread write comes first.
                clicked = true;
            }
            else {
                App.logError("Not Connected on Login Screen");
                Toast.makeText(LoginActivity.this,
                        R.string.connection_warning,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fills in the given password, restores the saved username only if the field is empty, then
     * goes through the same checks as the button, without the clicked guard.
     */
    public void setPasswordAndLogin(String password) {

        String userName = pref.getString("UserName", "");
        if (edtUsername.getText().toString().length() < 1 && userName.length() > 0) {
            edtUsername.setText(userName);
        }

        edtPassword.setText(password);

        loginButtonPressed();
    }

    /**
     * UTF-8 URL-encodes companyCode, for example "A B&C" becomes "A+B%26C"; if the encoding is
     * unsupported, the raw code is used.
     */
    private void encodeCompanyCode() {
        encodedCompanyCode = "";
        try {
            encodedCompanyCode = URLEncoder.encode(companyCode, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            encodedCompanyCode = companyCode;
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        // ***** FABRIC
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("Login")
                .putContentType("Screen"));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only a missing code, not an empty one, sends the user to company search, and this
        // happens on every resume until a code is saved.
        String currentCompanyCode = pref.getString("CompanyCode", null);
        if (currentCompanyCode == null) {
            Intent i = new Intent(LoginActivity.this, CompanySearchActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            LoginActivity.this.startActivityForResult(i, 1);
        } else {
            getCompanyCodeSettings();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprints.cancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for request 1 is handled. apply() updates the in-memory
        // preferences at once, so getCompanyCodeSettings reads the new values back.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            companyCode = data.getStringExtra("COMPANY_CODE");
            companyName = data.getStringExtra("COMPANY_NAME");
            isMigrated = data.getBooleanExtra("IS_MIGRATED", false);
            encodeCompanyCode();

            SharedPreferences.Editor editor = pref.edit();
            editor.putString("CompanyCode", companyCode);
            editor.putString("CompanyName", companyName);
            editor.putBoolean("isMigrated", isMigrated);
            editor.apply();

            getCompanyCodeSettings();
        }
    }


    /**
     * Posts to the UI thread because it is also called from a network callback. It switches the
     * hints to email and password, shows the links, and builds the reset and create-account pages
     * from encodedCompanyCode. LinkMovementMethod makes the anchors clickable.
     */
    private void adjustForMigratedSso() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (encodedCompanyCode == null) {
                    return;
                }
                
                edtUsername.setHint("Email");
                edtPassword.setHint("Password");
                horizontalRow.setVisibility(View.VISIBLE);
                btnNewAccount.setVisibility(View.VISIBLE);
                txtResetPassword.setVisibility(View.VISIBLE);
                String forgotPasswordLink = String.format("https://www.payroll-portal.example/SSO/EmployeeApp/#/company/%s/account/forgot-password;from=mobile-app", encodedCompanyCode);
                String createAccountLink = String.format("https://www.payroll-portal.example/SSO/EmployeeApp/#/company/%s/account/create;from=mobile-app" , encodedCompanyCode);

                btnNewAccount.setText(Compatibility.fromHtml(String.format("<a href='%s'>Create Account</a>", createAccountLink)));
                btnNewAccount.setMovementMethod(LinkMovementMethod.getInstance());

                txtResetPassword.setText(Compatibility.fromHtml(String.format("<a href='%s'>Reset Password</a>", forgotPasswordLink)));
                txtResetPassword.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });
    }

    /**
     * Workspaces and both tokens are cleared first, so success is judged by whether login leaves
     * both tokens set, not by the HTTP status. Without them, an "X-GS-OTP: required" header opens
     * code entry with the credentials; otherwise the server's error, or a default one, is shown.
     * With both tokens, the two-factor settings decide between the setup screen and
     * onLoginCompleted(null).
     */
    private void loginAndLoadWorkspaces(final String username, final String password, final String companyCode) {
        // Captured when the call is made, so the code-entry screen gets the remember-me state from
        // that moment.
        final Boolean rememberMe = pref.getBoolean("RememberMe", false);
        Workspaces.clearAll();
        apiManager.setAccessToken(null);
        apiManager.setRefreshToken(null);
        apiManager.login(username, password, companyCode, isMigrated, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                App.logError("Call to Login Failed ");
                onLoginCompleted(getString(R.string.login_failed));
            }

            @Override
            public void onResponse(Call call, final Response response) {
                if (apiManager.getAccessToken() == null || apiManager.getRefreshToken()== null) {
                    JsonObject json = APIManager.responseToJsonObject(response);
                    String errorMessage = APIManager.errorMessageFromResponse(json, getString(R.string.invalid_email_or_password));
                    String headerValue = response.header("X-GS-OTP");
                    // compareToIgnoreCase makes the match case-insensitive, so "Required" also
                    // counts.
                    if (headerValue != null && headerValue.compareToIgnoreCase("required") == 0) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                hideProgressDialog();
                                clicked = false;
                                Intent i = new Intent(LoginActivity.this, MultiFactorAuthentication.class);
                                i.putExtra("Username", username);
                                i.putExtra("Password", password);
                                i.putExtra("CompanyCode", companyCode);
                                i.putExtra("RememberMe", rememberMe);
                                i.putExtra("MFAMessage", "");
                                startActivity(i);
                            }
                        });
                    }
                    else {
                        onLoginCompleted(errorMessage);
                    }
                } else {
                    isRequiredTwoFactorSetupRequired(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            APIManager.responseToJsonObject(response);
                            onLoginCompleted(getString(R.string.an_error_occurred));
                        }

                        @Override
                        public void onResponse(Call call, final Response response) throws IOException {
                            if (isRequiredTwoFactorSetupRequired){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgressDialog();
                                        clicked = false;
                                        Intent i = new Intent(LoginActivity.this, MultiFactorSetup.class);
                                        i.putExtra("Username", username);
                                        i.putExtra("CompanyCode", companyCode);
                                        startActivity(i);
                                    }
                                });
                                return;
                            }
                            onLoginCompleted(null);
                            }
                        });
                }
            }
        });
    }

    /**
     * Reports failure for a network error, a non-success status, an unreadable body or a body
     * missing either flag. Otherwise it stores the result in the field, then forwards the
     * response.
     */
    private void isRequiredTwoFactorSetupRequired(final Callback cb){
        apiManager.isRequiredTwoFactorSetupRequired(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                cb.onFailure(call,e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JsonObject json =  APIManager.responseToJsonObject(response);
                // An error reply, or one without both flags, fails the check.
                if (!response.isSuccessful() || json == null || !json.has("isEETwoFactorEnabled") || !json.has("isTwoFactorRequired")) {
                    cb.onFailure(call, new IOException("Two-factor settings failed with " + response.code()));
                    return;
                }
                boolean isEETwoFactorEnabled = json.get("isEETwoFactorEnabled").getAsBoolean();
                boolean isTwoFactorRequired = json.get("isTwoFactorRequired").getAsBoolean();
                // Setup is needed only when the company requires two-factor and the employee has
                // not enabled it: required true and enabled false gives true, and required true
                // with enabled true gives false.
                isRequiredTwoFactorSetupRequired = isTwoFactorRequired && !isEETwoFactorEnabled;
                cb.onResponse(call, response);
            }
        });
    }


    /**
     * A null message means success. Both fields are cleared in every case and the outcome is
     * logged. An error shows a toast and refocuses the username; success moves on to the
     * previously selected workspace. The progress dialog is hidden at the end either way.
     */
    private void onLoginCompleted(final String errorMessage){

        runOnUiThread(new Runnable() {
            public void run() {
                clicked = false;
                edtUsername.setText("");
                edtPassword.setText("");

                App.logLogin("OAuth2", errorMessage == null);

                if (errorMessage != null) {
                    Toast.makeText(LoginActivity.this,
                            errorMessage,
                            Toast.LENGTH_LONG).show();
                    edtUsername.requestFocus();
                } else {
                    // Show PIN prompt if the user wanted us to remember the PIN
                    MultiFactorAuthentication.logIntoPreviouslySelectedWorkspace(LoginActivity.this, pref);
                }

                hideProgressDialog();
            }
        });

    }

    /**
     * Reloads code, name and flag from preferences. A migrated company gets the links at once;
     * otherwise the username hint is restored and the server is asked. A migration reported by the
     * server sets isMigrated only in memory, not in preferences, and a failure is only logged,
     * leaving the non-migrated layout.
     */
    private void getCompanyCodeSettings() {
        companyCode = pref.getString("CompanyCode", null);
        companyName = pref.getString("CompanyName", null);
        isMigrated = pref.getBoolean("isMigrated", false);
        txtCompanyName.setText(companyName);

        if (isMigrated) {
            adjustForMigratedSso();
        }
        else {
            edtUsername.setHint("Username");
            apiManager.getCompanyCodeSettings(companyCode, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    App.logError("Failed to get Company Settings");
                }

                @Override
                public void onResponse(Call call, Response response) {
                    JsonObject jsonObj = APIManager.responseToJsonObject(response);
                    if (response.isSuccessful()) {
                        CompanyInfo companyInfo = APIManager.gson.fromJson(jsonObj, CompanyInfo.class);
                        if (companyInfo != null && companyInfo.isMigrated()) {
                            isMigrated = true;
                            adjustForMigratedSso();
                        }
                    } else {
                        App.logError(String.format(Locale.US, "Failed to get Company Settings with %d", response.code()));
                    }
                }
            });

        }
    }

}
