/*
 * Stand-in for the payroll server: sign-in and accounts (A1-A12) - token grants (password,
 * employee account with two-factor codes, impersonation, refresh), workspaces, two-factor setup,
 * company code look-up and search.
 */
package payrollserver;

import static payrollserver.PayrollServer.arr;
import static payrollserver.PayrollServer.blank;
import static payrollserver.PayrollServer.bool;
import static payrollserver.PayrollServer.obj;
import static payrollserver.PayrollServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.util.Map;

import payrollserver.PayrollServer.ApiError;
import payrollserver.PayrollServer.OneTimeCode;
import payrollserver.PayrollServer.Reply;
import payrollserver.PayrollServer.Session;

final class AuthApi {
    static final String BAD_LOGIN = "The user name or password is incorrect.";

    private AuthApi() {
    }

    static void register(PayrollServer s) {
        s.route("POST", "token", false, c -> token(s, c, false));
        s.route("POST", "employee/token", false, c -> token(s, c, true));
        s.route("GET", "Employees/$Current/Workspaces", true, c -> workspaces(s, c));
        s.route("GET", "sso/accounts", true, c -> Reply.ok(obj(
                "isEETwoFactorEnabled", bool(c.account(), "isEETwoFactorEnabled"),
                "isTwoFactorRequired", bool(c.account(), "isTwoFactorRequired"))));
        s.route("POST", "sso/accounts/setup-two-factor", true, c -> setupTwoFactor(s, c));
        s.route("POST", "sso/accounts/setup-two-factor-verify", true, c -> verifyTwoFactor(s, c));
        s.route("POST", "sso/accounts/refresh-two-factor", false, c -> refreshTwoFactor(s, c));
        s.route("GET", "v2/sso/company-codes/search/{}", false, c -> searchCompanies(s, c.path(1)));
        s.route("GET", "v2/sso/company-codes/{}", false, c -> {
            JsonObject company = s.company(c.path(1));
            if (company == null) {
                throw new ApiError(404, "No company has the code " + c.path(1) + ".");
            }
            return Reply.ok(companyInfo(company));
        });
    }

    // ---------------------------------------------------------------- A1-A5 tokens

    private static Reply token(PayrollServer s, Call c, boolean employeeEndpoint) {
        if (!String.valueOf(c.header("Content-Type")).startsWith("application/x-www-form-urlencoded")) {
            throw new ApiError(400, "The token request must be form-encoded.");
        }
        Map<String, String> form = PayrollServer.rawPairs(c.text());
        String grant = PayrollServer.formDecode(form.get("grant_type"));
        String companyCode = PayrollServer.formDecode(form.get("company_code"));
        String username = PayrollServer.formDecode(form.get("username"));
        String password = PayrollServer.formDecode(form.get("password"));
        if (grant == null) {
            throw new ApiError(400, "The grant_type is required.");
        }
        switch (employeeEndpoint ? "employee:" + grant : grant) {
            case "gs-grant-employee-password":
                return passwordGrant(s, companyCode, username, password);
            case "employee:gs-grant-employee-account":
                return accountGrant(s, c, companyCode, username, password);
            case "employee:gs-grant-employee-impersonation":
                return impersonationGrant(s, form, companyCode, username);
            case "employee:refresh_token":
                Session session = s.refreshTokens.get(PayrollServer.formDecode(form.get("refresh_token")));
                if (session == null || session.refreshExpires < System.currentTimeMillis()) {
                    throw new ApiError(400, "The refresh token is invalid or has expired.");
                }
                return s.issueTokens(session);
            default:
                throw new ApiError(400, "The grant type " + grant + " is not supported here.");
        }
    }

    private static JsonObject checkPassword(PayrollServer s, String companyCode, String username, String password) {
        JsonObject company = s.company(companyCode);
        if (company == null) {
            throw new ApiError(400, "The company code is not valid.");
        }
        JsonObject account = s.account(companyCode, username);
        if (account == null || password == null || !password.equals(str(account, "password"))) {
            throw new ApiError(400, BAD_LOGIN);
        }
        return account;
    }

    private static Reply passwordGrant(PayrollServer s, String companyCode, String username, String password) {
        JsonObject account = checkPassword(s, companyCode, username, password);
        if (bool(s.company(companyCode), "isMigrated")) {
            throw new ApiError(400, "This company signs in with employee accounts; sign in with your email.");
        }
        return s.issueTokens(new Session(account, null));
    }

    private static Reply accountGrant(PayrollServer s, Call c, String companyCode, String username, String password) {
        JsonObject account = checkPassword(s, companyCode, username, password);
        if (!bool(s.company(companyCode), "isMigrated")) {
            throw new ApiError(400, "This company does not use employee accounts yet; sign in with your user name.");
        }
        if (bool(account, "isEETwoFactorEnabled")) {
            String otp = c.header("X-GS-OTP");
            if (blank(otp)) {
                s.issueCode(account, "login");
                throw new ApiError(400, "A verification code was sent to " + masked(str(account, "mobileNumber"))
                        + ". Enter it to sign in.").header("X-GS-OTP", "required");
            }
            if (!s.takeCode(account, "login", otp)) {
                throw new ApiError(400, "The verification code is incorrect or has expired.");
            }
        }
        return s.issueTokens(new Session(account, null));
    }

    private static Reply impersonationGrant(PayrollServer s, Map<String, String> form, String companyCode, String username) {
        String domainUser = PayrollServer.formDecode(form.get("domain_username"));
        String domainPassword = PayrollServer.formDecode(form.get("domain_password"));
        JsonObject match = null;
        for (JsonObject d : s.all("domainUsers")) {
            if (domainUser != null && str(d, "domainUser").equalsIgnoreCase(domainUser.trim())
                    && str(d, "password").equals(domainPassword)) {
                match = d;
            }
        }
        if (match == null) {
            throw new ApiError(400, "The domain user name or password is incorrect.");
        }
        if (s.company(companyCode) == null) {
            throw new ApiError(400, "The company code is not valid.");
        }
        JsonObject account = s.account(companyCode, username);
        if (account == null) {
            throw new ApiError(400, "No account " + username + " exists in company " + companyCode + ".");
        }
        s.array("impersonations").add(obj("domainUser", str(match, "domainUser"), "username", str(account, "username"),
                "companyCode", str(account, "companyCode"),
                "workspaceIds", PayrollServer.formDecode(form.get("workspace_ids")),
                "accessReason", PayrollServer.formDecode(form.get("access_reason")),
                "at", PayrollServer.utc(Instant.now())));
        return s.issueTokens(new Session(account, str(match, "domainUser")));
    }

    // ---------------------------------------------------------------- A6 workspaces

    private static Reply workspaces(PayrollServer s, Call c) {
        JsonArray out = new JsonArray();
        for (JsonObject emp : s.employeesOf(c.account())) {
            JsonObject ws = s.workspace(PayrollServer.intv(emp, "workspaceID", -1));
            JsonObject o = PayrollServer.pick(ws, "workspaceName", "workspaceID");
            o.add("employeeID", emp.get("employeeID"));
            o.add("firstName", emp.get("firstName"));
            o.add("lastName", emp.get("lastName"));
            o.add("modules", arr(ws, "modules").deepCopy());
            o.add("managerModules", arr(emp, "managerModules").deepCopy());
            o.addProperty("isManager", bool(emp, "isManager"));
            o.addProperty("showManagerCenter", bool(emp, "showManagerCenter"));
            o.addProperty("mayManageIndirect", bool(emp, "mayManageIndirect"));
            for (String k : new String[] {"showTimeOffAvailableBalance", "inactivityTimeout",
                    "colorThemePrimary", "colorThemeManager", "colorThemeSecondary"}) {
                o.add(k, ws.get(k));
            }
            out.add(o);
        }
        return Reply.ok(out);
    }

    // ---------------------------------------------------------------- A8-A10 two-factor

    private static Reply setupTwoFactor(PayrollServer s, Call c) {
        JsonObject account = c.account();
        JsonObject body = c.json();
        checkSetupBody(account, body);
        String digits = str(body, "mobileNumber") == null ? "" : str(body, "mobileNumber").replaceAll("\\D", "");
        if (digits.length() < 10 || digits.length() > 15) {
            throw new ApiError(400, "Please enter a valid mobile number.");
        }
        account.addProperty("pendingMobileNumber", str(body, "mobileNumber").trim());
        s.issueCode(account, "setup");
        return Reply.ok(new JsonPrimitive("A code was sent to " + masked(digits) + "."));
    }

    private static Reply verifyTwoFactor(PayrollServer s, Call c) {
        JsonObject account = c.account();
        JsonObject body = c.json();
        checkSetupBody(account, body);
        if (str(account, "pendingMobileNumber") == null) {
            throw new ApiError(400, "Start the two-factor setup first.");
        }
        if (!s.takeCode(account, "setup", str(body, "verificationCode"))) {
            throw new ApiError(400, "The verification code is incorrect or has expired.");
        }
        account.addProperty("mobileNumber", str(account, "pendingMobileNumber"));
        account.remove("pendingMobileNumber");
        account.addProperty("isEETwoFactorEnabled", true);
        return Reply.ok(obj("isEETwoFactorEnabled", true, "isTwoFactorRequired", bool(account, "isTwoFactorRequired")));
    }

    /** The password (when sent) must be the account's and the company code (when sent) its company. */
    private static void checkSetupBody(JsonObject account, JsonObject body) {
        String password = str(body, "password");
        if (password == null || !password.equals(str(account, "password"))) {
            throw new ApiError(400, "The password is incorrect.");
        }
        String code = str(body, "companyCode");
        if (code != null && !code.trim().equalsIgnoreCase(str(account, "companyCode"))) {
            throw new ApiError(400, "The company code does not match your account.");
        }
    }

    private static Reply refreshTwoFactor(PayrollServer s, Call c) {
        JsonObject body = c.json();
        String userName = str(body, "UserName");
        boolean forSetup = bool(body, "ForSetup");
        JsonObject account = null;
        if (forSetup || blank(userName)) {
            account = c.account();
        } else {
            // during the OTP sign-in there is no token: the user name (and a pending code) names the account
            for (Map.Entry<String, OneTimeCode> e : s.codes.entrySet()) {
                if (e.getKey().endsWith("|" + userName.trim().toLowerCase())) {
                    account = s.account(e.getKey().substring(0, e.getKey().indexOf('|')), userName);
                }
            }
            for (JsonObject a : s.all("accounts")) {
                if (account == null && str(a, "username").equalsIgnoreCase(userName.trim()) && bool(a, "isEETwoFactorEnabled")) {
                    account = a;
                }
            }
            if (account == null) {
                throw new ApiError(400, "No account with two-factor codes is named " + userName + ".");
            }
        }
        String number = forSetup ? str(account, "pendingMobileNumber") : str(account, "mobileNumber");
        if (number == null) {
            throw new ApiError(400, forSetup ? "Start the two-factor setup first." : "Two-factor codes are not set up.");
        }
        s.issueCode(account, forSetup ? "setup" : "login");
        return Reply.ok(new JsonPrimitive("A new code was sent to " + masked(number) + "."));
    }

    private static String masked(String number) {
        String digits = number == null ? "" : number.replaceAll("\\D", "");
        return "***" + (digits.length() > 4 ? digits.substring(digits.length() - 4) : digits);
    }

    // ---------------------------------------------------------------- A11-A12 company codes

    static JsonObject companyInfo(JsonObject company) {
        return PayrollServer.pick(company, "companyCode", "name", "isMigrated");
    }

    private static Reply searchCompanies(PayrollServer s, String term) {
        String t = term == null ? "" : term.toLowerCase();
        if (t.length() < 5) {
            throw new ApiError(400, "Please enter at least 5 characters.");
        }
        // names are searched; no match is an empty list (200): the app then looks the text up as a whole code
        JsonArray out = new JsonArray();
        for (JsonObject company : s.all("companies")) {
            if (str(company, "name").toLowerCase().contains(t)) {
                out.add(companyInfo(company));
            }
        }
        return Reply.ok(out);
    }
}
