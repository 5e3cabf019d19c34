/*
 * Tests the login flows end to end against the harness server. The flows are company search and
 * lookup, the server settings that switch a company to the email layout, and password and
 * one-time-code login. They also cover two-factor setup, impersonation, logout and the token
 * refresh. Tests seed the company through storeCompany or the company search result, type
 * credentials with typeLogin and move from screen to screen with follow. They then check the
 * server's records through server.data() and the CompanyPref and GSAPI preferences. Asynchronous
 * calls are awaited with waitUntil on a toast, a text or the okhttp dispatcher's running calls.
 */
package com.mirorio.mobile.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.gson.JsonObject;
import com.mirorio.mobile.android.activity.CompanySearchActivity;
import com.mirorio.mobile.android.activity.ImpersonationActivity;
import com.mirorio.mobile.android.activity.LoginActivity;
import com.mirorio.mobile.android.activity.MultiFactorAuthentication;
import com.mirorio.mobile.android.activity.MultiFactorSetup;
import com.mirorio.mobile.android.activity.PayStatementsActivity;
import com.mirorio.mobile.android.activity.TaxFormActivity;
import com.mirorio.mobile.android.activity.TimeEntryActivity;

import org.junit.Test;

import java.util.Collections;

import okhttp3.Dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2 company search, J3 company settings, J4 password login, J5 one-time code, J6 two-factor setup,
 *  J10 impersonation, J14 logout, and the token refresh behind every okhttp call. */
public class LoginJobsTest extends AppHarness {

    @Test
    public void companySearchListsNamesLooksUpWholeCodesAndReturnsThePickToLogin() {
        LoginActivity login = launch(LoginActivity.class);
        // The search request is peeked, not taken, so it stays queued for follow; its intent is
        // kept to deliver the result back later.
        Intent request = shadowOf(login).peekNextStartedActivityForResult().intent;
        CompanySearchActivity search = follow(login, CompanySearchActivity.class);
        // Opened before any company is stored, the search shows no cancel button.
        assertFalse(search.findViewById(R.id.btnCompanySearchCancel).isShown());
        ListView list = search.findViewById(R.id.listCompanySearch);

        setText(search, R.id.editTextCompany, "Acme");
        // Four characters draw the server's 400 answer, shown as this text.
        waitUntil("the 400 text", () -> text(search, R.id.txCompanySearch).equals("Please enter at least 5 characters."));
        setText(search, R.id.editTextCompany, "Acme T");
        // A partial name such as "Acme T" matches one company, listed as "name | code".
        waitUntil("the named company", () -> rowTexts(list).size() == 1);
        assertEquals(Collections.singletonList("Acme Tools | ACME2"), rowTexts(list));
        setText(search, R.id.editTextCompany, "ZZZ99");
        waitUntil("the 404 text", () -> text(search, R.id.txCompanySearch).equals("Nothing Found."));
        assertTrue(rowTexts(list).isEmpty());
        // no name holds the code: the search finds nothing and the whole code is looked up
        setText(search, R.id.editTextCompany, "GLOBX");
        waitUntil("the looked-up code", () -> rowTexts(list).size() == 1);
        assertEquals(Collections.singletonList("Globex Corporation | GLOBX"), rowTexts(list));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        Intent picked = shadowOf(search).getResultIntent();
        assertEquals("GLOBX", picked.getStringExtra("COMPANY_CODE"));
        assertEquals("Globex Corporation", picked.getStringExtra("COMPANY_NAME"));
        assertTrue(picked.getBooleanExtra("IS_MIGRATED", false));

        // Delivering the pick back to login stores the code, the name and the migrated flag in
        // CompanyPref and shows the name.
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, picked);
        assertEquals("GLOBX", prefs("CompanyPref").getString("CompanyCode", null));
        assertEquals("Globex Corporation", prefs("CompanyPref").getString("CompanyName", null));
        assertTrue(prefs("CompanyPref").getBoolean("isMigrated", false));
        assertEquals("Globex Corporation", text(login, R.id.txtCompanyName));
    }

    @Test
    public void clearingTheFieldWhileALookupRunsLeavesTheSearchBlank() {
        CompanySearchActivity search = follow(launch(LoginActivity.class), CompanySearchActivity.class);
        // The activity's own okhttp dispatcher, so its running calls are exactly the ones this
        // screen starts.
        Dispatcher calls = search.apiManager.getHttpClient().dispatcher();
        setText(search, R.id.editTextCompany, "Acme T");
        setText(search, R.id.editTextCompany, "");
        // Clearing the field must cancel the call in flight. Waiting for zero running calls and
        // then idling runs any callback it posted, and the text must still be empty after that.
        waitUntil("the cancelled search to end", () -> calls.runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(search, R.id.txCompanySearch));

        // the whole-code lookup that follows a search that finds no name
        setText(search, R.id.editTextCompany, "GLOBX");
        // Waits until the lookup of the whole code is actually running, so that clearing the field
        // cancels it in flight and not before it starts.
        waitUntil("the code lookup", () -> calls.runningCalls().stream()
                .anyMatch(c -> c.request().url().encodedPath().endsWith("company-codes/GLOBX")));
        setText(search, R.id.editTextCompany, "");
        waitUntil("the cancelled lookup to end", () -> calls.runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(search, R.id.txCompanySearch));
    }

    @Test
    public void aCompanyTheServerCallsMigratedGetsTheEmailLayoutWithAccountLinks() {
        // stored before the company moved to employee accounts: the server's settings switch it
        storeCompany("GLOBX", "Globex Corporation", false);
        LoginActivity login = launch(LoginActivity.class);
        // The account links appear only once the server's company settings have arrived, so the
        // test waits for them.
        waitUntil("the account links", () -> login.findViewById(R.id.btn_create_account).isShown());
        assertEquals("Email", login.<EditText>findViewById(R.id.edtUserName).getHint().toString());
        assertTrue(login.findViewById(R.id.txt_reset_password).isShown());
        assertEquals("Create Account", text(login, R.id.btn_create_account));
        assertEquals("Reset Password", text(login, R.id.txt_reset_password));
        assertEquals("https://www.payroll-portal.example/SSO/EmployeeApp/#/company/GLOBX/account/create;from=mobile-app",
                link(login, R.id.btn_create_account));
        assertEquals("https://www.payroll-portal.example/SSO/EmployeeApp/#/company/GLOBX/account/forgot-password;from=mobile-app",
                link(login, R.id.txt_reset_password));
    }

    @Test
    public void passwordLoginReachesTheFirstModuleOnBothRoutes() {
        // ACME1 is not migrated: POST token (the stand-in refuses employee/token for it)
        storeCompany("ACME1", "Acme Widgets", false);
        LoginActivity login = launch(LoginActivity.class);
        assertEquals("Username", login.<EditText>findViewById(R.id.edtUserName).getHint().toString());
        click(login, R.id.checkBox);
        typeLogin(login, "jdoe", "Passw0rd!");
        PayStatementsActivity pay = follow(login, PayStatementsActivity.class);
        // The first module screen opens with the left drawer already open.
        assertTrue(pay.<DrawerLayout>findViewById(R.id.drawer_layout).isDrawerOpen(GravityCompat.START));
        // The default of true makes a missing firstTimeLogin extra fail the assert.
        assertFalse(pay.getIntent().getBooleanExtra("firstTimeLogin", true));
        assertEquals("John Doe", text(pay, R.id.txtEmployeeName));
        // Remember-me was checked, so a new login screen comes up with the user name filled in.
        assertEquals("jdoe", text(launch(LoginActivity.class), R.id.edtUserName));

        // GLOBX is migrated: employee/token (the stand-in refuses POST token for it)
        pay = logIn("GLOBX", "Globex Corporation", true, "pat@globex.example", "Secret123", PayStatementsActivity.class);
        assertTrue(pay.<DrawerLayout>findViewById(R.id.drawer_layout).isDrawerOpen(GravityCompat.START));
        assertEquals("Pat Kim", text(pay, R.id.txtEmployeeName));
    }

    @Test
    public void userNamesWithAPlusSignLogInOnBothRoutesAndWithAOneTimeCode() {
        // Renaming the server's account puts a '+' in the user name, which form encoding turns
        // into a space when it is sent unescaped.
        account("jdoe").addProperty("username", "jdoe+acme");
        PayStatementsActivity pay = logIn("ACME1", "Acme Widgets", false, "jdoe+acme", "Passw0rd!", PayStatementsActivity.class);
        assertEquals("John Doe", text(pay, R.id.txtEmployeeName));

        account("mary@globex.example").addProperty("username", "mary+hr@globex.example");
        // The second account is on a migrated company, which asks for a one-time code before the
        // login completes.
        storeCompany("GLOBX", "Globex Corporation", true);
        LoginActivity login = launch(LoginActivity.class);
        typeLogin(login, "mary+hr@globex.example", "Secret123");
        MultiFactorAuthentication mfa = follow(login, MultiFactorAuthentication.class);
        setText(mfa, R.id.mfaVerificationCode, server.lastCode());
        click(mfa, R.id.mfaContinueButton);
        assertEquals("Mary Major", text(follow(mfa, PayStatementsActivity.class), R.id.txtEmployeeName));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndEmptyFieldsAreNotSent() {
        storeCompany("ACME1", "Acme Widgets", false);
        LoginActivity login = launch(LoginActivity.class);
        // An empty user name or an empty password gives the same toast, and nothing is sent.
        typeLogin(login, "", "Passw0rd!");
        assertEquals(login.getString(R.string.please_enter_password), latestToast());
        typeLogin(login, "jdoe", "");
        assertEquals(login.getString(R.string.please_enter_password), latestToast());

        typeLogin(login, "jdoe", "Passw0rd?");
        waitUntil("the server's message", () -> "The user name or password is incorrect.".equals(latestToast()));
        // After a refused login the password field is cleared, and no screen starts.
        assertEquals("", text(login, R.id.edtPassword));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void oneTimeCodeLogsInAfterAWrongCodeAndAResend() {
        storeCompany("GLOBX", "Globex Corporation", true);
        LoginActivity login = launch(LoginActivity.class);
        typeLogin(login, "mary@globex.example", "Secret123");
        MultiFactorAuthentication mfa = follow(login, MultiFactorAuthentication.class);
        String sent = server.lastCode();

        // Picks a code that surely differs from the one sent.
        setText(mfa, R.id.mfaVerificationCode, sent.equals("000000") ? "111111" : "000000");
        click(mfa, R.id.mfaContinueButton);
        waitUntil("the wrong-code toast", () -> mfa.getString(R.string.invalid_mfa_code).equals(latestToast()));
        assertNull(shadowOf(mfa).getNextStartedActivity());

        click(mfa, R.id.mfaResendCodeButton);
        waitUntil("the resend toast", () -> mfa.getString(R.string.new_mfa_code_sent).equals(latestToast()));
        // A resend makes the server issue a new code, which is the one then typed.
        assertNotEquals(sent, server.lastCode());

        setText(mfa, R.id.mfaVerificationCode, server.lastCode());
        click(mfa, R.id.mfaContinueButton);
        PayStatementsActivity pay = follow(mfa, PayStatementsActivity.class);
        assertEquals("Mary Major", text(pay, R.id.txtEmployeeName));
    }

    @Test
    public void twoFactorSetupTakesANumberAndPasswordThenTheCode() {
        storeCompany("GLOBX", "Globex Corporation", true);
        LoginActivity login = launch(LoginActivity.class);
        typeLogin(login, "bob@globex.example", "Secret123");
        MultiFactorSetup setup = follow(login, MultiFactorSetup.class);

        setText(setup, R.id.mfaSetupMobileNumber, "503 555 0199");
        setText(setup, R.id.mfaSetupPassword, "Secret12");
        click(setup, R.id.mfaContinueButton);
        // A wrong account password keeps the user on the setup screen with the server's message.
        waitUntil("the server's message", () -> "The password is incorrect.".equals(latestToast()));
        assertNull(shadowOf(setup).getNextStartedActivity());

        setText(setup, R.id.mfaSetupPassword, "Secret123");
        click(setup, R.id.mfaContinueButton);
        MultiFactorAuthentication mfa = follow(setup, MultiFactorAuthentication.class);
        // Only the last four digits of the number are shown.
        assertEquals("A code was sent to ***0199.", text(mfa, R.id.mfaMessageText));
        // a resent code is asked for under the user's name
        assertEquals("bob@globex.example", mfa.getIntent().getStringExtra("Username"));
        setText(mfa, R.id.mfaVerificationCode, server.lastCode());
        click(mfa, R.id.mfaContinueButton);
        follow(mfa, PayStatementsActivity.class);

        JsonObject bob = account("bob@globex.example");
        // The server saved the number as typed and turned two-factor on for the account.
        assertEquals("503 555 0199", bob.get("mobileNumber").getAsString());
        assertTrue(bob.get("isEETwoFactorEnabled").getAsBoolean());
    }

    @Test
    public void impersonationLogsInAsTheGivenEmployee() {
        storeCompany("ACME1", "Acme Widgets", false);
        ImpersonationActivity screen = launch(ImpersonationActivity.class);
        // a public screen: nobody has logged in, yet it is not sent back to login
        assertNull(shadowOf(screen).getNextStartedActivity());
        setText(screen, R.id.userEmailEdit, "asmith");
        setText(screen, R.id.domainUsernameEdit, "support");
        setText(screen, R.id.domainPasswordEdit, "Support#2");
        setText(screen, R.id.workspaceIdsEdit, "101");
        setText(screen, R.id.accessReasonEdit, "Ticket 4711: pay question");
        click(screen, R.id.impersonateLoginButton);
        waitUntil("the server's message", () -> "The domain user name or password is incorrect.".equals(latestToast()));
        assertNull(shadowOf(screen).getNextStartedActivity());

        setText(screen, R.id.domainPasswordEdit, "Support#1");
        click(screen, R.id.impersonateLoginButton);
        PayStatementsActivity pay = follow(screen, PayStatementsActivity.class);
        assertEquals("Alice Smith", text(pay, R.id.txtEmployeeName));
        // The server records the impersonation: the domain user, the employee logged in as and the
        // access reason.
        JsonObject record = server.data().getAsJsonArray("impersonations").get(0).getAsJsonObject();
        assertEquals("support", record.get("domainUser").getAsString());
        assertEquals("asmith", record.get("username").getAsString());
        assertEquals("Ticket 4711: pay question", record.get("accessReason").getAsString());
    }

    @Test
    public void logoutReturnsToLoginAndForgetsTheWorkspacesAndRememberMe() {
        storeCompany("ACME1", "Acme Widgets", false);
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.checkBox);
        typeLogin(login, "jdoe", "Passw0rd!");
        PayStatementsActivity pay = follow(login, PayStatementsActivity.class);

        click(pay, R.id.logoutView);
        LoginActivity back = follow(pay, LoginActivity.class);
        // Logout empties the workspace list, clears remember-me and leaves the login form blank.
        assertEquals(0, Workspaces.size());
        assertNull(Workspaces.getSelectedWorkspace());
        assertFalse(prefs("CompanyPref").getBoolean("RememberMe", true));
        assertFalse(back.<android.widget.CheckBox>findViewById(R.id.checkBox).isChecked());
        assertEquals("", text(back, R.id.edtUserName));
        // a module screen that comes back to the front now sends the user to login
        follow(launch(TaxFormActivity.class), LoginActivity.class);
    }

    @Test
    public void aRejectedTokenIsRefreshedAndTheCallResent() {
        PayStatementsActivity pay = logIn("ACME1", "Acme Widgets", false, "jdoe", "Passw0rd!", PayStatementsActivity.class);
        // Keeps the real refresh token so that it can be put back after the failing case.
        String refreshToken = prefs("GSAPI").getString("RefreshToken", null);

        // refresh token unknown too: the refresh fails, the call is sent once more and its 401 shown
        prefs("GSAPI").edit().putString("AccessToken", "stale").putString("RefreshToken", "stale").commit();
        tapMenu(pay, "Time Entry");
        waitUntil("the 401 message", () -> "Authorization has been denied for this request.".equals(latestToast()));
        assertNull(shadowOf(pay).getNextStartedActivity());

        // A stale access token with a valid refresh token: the 401 triggers a refresh, the call is
        // sent again and the new access token is saved.
        prefs("GSAPI").edit().putString("AccessToken", "stale").putString("RefreshToken", refreshToken).commit();
        tapMenu(pay, "Time Entry");
        follow(pay, TimeEntryActivity.class);
        assertNotEquals("stale", prefs("GSAPI").getString("AccessToken", null));
    }

    @Test
    public void changingCompanyForgetsTheRememberedUserAndCancellingKeepsTheCompany() {
        storeCompany("ACME1", "Acme Widgets", false);
        // Seeds a remembered user for the stored company.
        prefs("CompanyPref").edit().putString("UserName", "jdoe").putBoolean("RememberMe", true).commit();
        LoginActivity login = launch(LoginActivity.class);
        assertEquals("jdoe", text(login, R.id.edtUserName));

        click(login, R.id.txtChangeCompany);
        Intent request = shadowOf(login).peekNextStartedActivityForResult().intent;
        CompanySearchActivity search = follow(login, CompanySearchActivity.class);
        // Opening the company search alone clears the remembered user and remember-me, before any
        // company is chosen.
        assertNull(prefs("CompanyPref").getString("UserName", null));
        assertFalse(prefs("CompanyPref").getBoolean("RememberMe", true));

        click(search, R.id.btnCompanySearchCancel);
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
        // Cancelling hands back RESULT_CANCELED. Login keeps the stored company, while the user
        // name cleared earlier stays empty.
        shadowOf(login).receiveResult(request, Activity.RESULT_CANCELED, shadowOf(search).getResultIntent());
        assertEquals("ACME1", prefs("CompanyPref").getString("CompanyCode", null));
        assertEquals("", text(launch(LoginActivity.class), R.id.edtUserName));
    }

    private static String link(Activity activity, int id) {
        CharSequence text = activity.<TextView>findViewById(id).getText();
        // Returns the target of the first URLSpan in the view's text. The cast needs Spanned text,
        // and the index throws when the text has no link.
        return ((Spanned) text).getSpans(0, text.length(), URLSpan.class)[0].getURL();
    }

    private JsonObject account(String username) {
        // Finds the server's account by exact user name and returns the object inside
        // server.data(), so a test can edit that account in place. It throws when no account
        // matches.
        for (com.google.gson.JsonElement a : server.data().getAsJsonArray("accounts")) {
            if (a.getAsJsonObject().get("username").getAsString().equals(username)) {
                return a.getAsJsonObject();
            }
        }
        throw new AssertionError("No account " + username);
    }

    private static void tapMenu(Activity from, String row) {
        // Matches adapter items by equals and passes a freshly built row view with the position as
        // its id. It does not run the looper; callers wait afterwards with waitUntil or follow.
        ListView menu = from.findViewById(R.id.left_drawer);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (row.equals(menu.getAdapter().getItem(i))) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                return;
            }
        }
        throw new AssertionError("No " + row + " row in the menu");
    }
}
