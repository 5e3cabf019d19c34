package com.mirorio.mobile.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.mirorio.mobile.android.Workspaces;
import com.mirorio.mobile.android.api.model.ClockInEvent;
import com.mirorio.mobile.android.api.model.ClockOutEvent;
import com.mirorio.mobile.android.api.model.Document;
import com.mirorio.mobile.android.api.model.EmployeeProfilePicture;
import com.mirorio.mobile.android.api.model.ExpenseCategory;
import com.mirorio.mobile.android.api.model.MultiFactorSetupRequest;
import com.mirorio.mobile.android.api.model.PayRecord;
import com.mirorio.mobile.android.api.model.PayRecordDetail;
import com.mirorio.mobile.android.api.model.Receipt;
import com.mirorio.mobile.android.api.model.TaxFormAccessInfo;
import com.mirorio.mobile.android.api.model.TaxFormConsent;
import com.mirorio.mobile.android.api.model.TimeEntryTransferEvent;
import com.mirorio.mobile.android.api.model.TimeOffOptions;
import com.mirorio.mobile.android.api.model.TimeOffRequest;
import com.mirorio.mobile.android.api.model.Workspace;

import io.reactivex.Single;

import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class APIManager {

    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    private OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(120, TimeUnit.SECONDS)
            .readTimeout(120,TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build();

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    private GsApi gsApiService;

    // shared gson instance with the API's date format
    public static Gson gson = new GsonBuilder()
            .serializeSpecialFloatingPointValues()
            .serializeNulls()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
            .create();


    private Context context;
    private String userAgent;
    private SharedPreferences preferences;

    private static final String clientId = "YOUR_CLIENT_ID";

    public String getAPIPath() {
        return preferences.getString("APIPath", "https://www.payroll-portal.example/api/");
    }

    public void setAPIPath(String APIPath) {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("APIPath", APIPath);
        editor.apply();

        gsApiService = GsApiServiceGenerator.createService(GsApi.class, getUserAgent(), getAPIPath(), getAccessToken());
    }

    public String getAccessToken() {
        return preferences.getString("AccessToken", null);
    }

    public void setAccessToken(String accessToken) {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("AccessToken", accessToken);
        editor.apply();
    }

    public String getRefreshToken() {
        return preferences.getString("RefreshToken", null);
    }

    public void setRefreshToken(String refreshToken) {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("RefreshToken", refreshToken);
        editor.apply();
    }

    /**
     * Instantiating APIManager
     * @param context: The context from which this is being called
     */
    public APIManager(Context context) {

        this.context = context;
        preferences = context.getSharedPreferences("GSAPI", Context.MODE_PRIVATE);

        userAgent = "Green Employee/???";

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            int versionCode = pInfo.versionCode;
            String versionName = pInfo.versionName;

            userAgent = String.format("%s-Android/%s-%s",context.getString(context.getApplicationInfo().labelRes), versionName, versionCode);
        } catch (Exception e) {
            CustomEvent event = new CustomEvent("Error");
            event.putCustomAttribute("ErrorInfo", e.getMessage());

            Answers.getInstance().logCustom(event);

            e.printStackTrace();
        }

        gsApiService = GsApiServiceGenerator.createService(GsApi.class, getUserAgent(), getAPIPath(), getAccessToken());
    }

    /**
     * Tries to log the employee account in
     */
    public void login(String username, String password, String companyCode, Boolean useEmployeeAccountEndpoint, final Callback callback) {

        String grantType = "gs-grant-employee-password";

        if (useEmployeeAccountEndpoint) {
            grantType = "gs-grant-employee-account";
        }

        String passwordString = String.format("client_id=%s&grant_type=%s&company_code=%s&username=%s&password=%s", clientId, grantType, urlEncode(companyCode), urlEncode(username), urlEncode(password));
        String url = getAPIPath() + "token";

        if (useEmployeeAccountEndpoint) {
            url = getAPIPath() + "employee/token";
        }

        Request r = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Accept-Language", "en-US")
                .header("User-Agent", getUserAgent())
                .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), passwordString))
                .build();

        Call c = httpClient.newCall(r);
        c.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                processTokenResponse(call, response, callback);
            }
        });
    }

    /**
     * Requests the account info used to decide whether MFA options should be prompted
     */
    public void isRequiredTwoFactorSetupRequired(final Callback callback) {
        this.getRequest("sso/accounts", callback);
    }

    /**
     * Used for impersonation, needs username, company code, domain user, workspace ids and an access reason
     */
    public void impersonateLogin(String username, String companyCode, String domainUsername, String domainPassword, String workspaceIds, String accessReason, final Callback callback) {

        String authorizationBody = "grant_type=gs-grant-employee-impersonation";
        authorizationBody += "&client_id=YOUR_IMPERSONATION_CLIENT_ID";
        authorizationBody += "&username=" + urlEncode(username);
        authorizationBody += "&company_code=" + urlEncode(companyCode);
        authorizationBody += "&domain_username=" + urlEncode(domainUsername);
        authorizationBody += "&domain_password=" + urlEncode(domainPassword);
        authorizationBody += "&workspace_ids=" + urlEncode(workspaceIds);
        authorizationBody += "&access_reason=" + urlEncode(accessReason);

        String url = getAPIPath() + "employee/token";
        Request r = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Accept-Language", "en-US")
                .header("User-Agent", getUserAgent())
                .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), authorizationBody))
                .build();

        Call c = httpClient.newCall(r);
        c.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                processTokenResponse(call, response, callback);
            }
        });
    }

    private void processTokenResponse(Call call, Response response, final Callback callback) {
        if (response.isSuccessful()) {
            JsonObject token = responseToJsonObject(response);
            JsonElement accessToken = token.get("access_token");
            JsonElement refreshToken = token.get("refresh_token");

            if (accessToken != null && !accessToken.isJsonNull() && refreshToken != null && !refreshToken.isJsonNull()) {
                String accessTokenString = accessToken.getAsString();
                SharedPreferences.Editor editor = preferences.edit();

                editor.putString("AccessToken", accessTokenString);
                editor.putString("RefreshToken", refreshToken.getAsString());
                editor.apply();

                if (accessTokenString != null) {
                    response.close();
                    this.getWorkspaces(callback);
                    return;
                }
            }
        }

        if (callback != null) {
            try {
                callback.onResponse(call, response);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the current employee's workspaces, then passes the response on
     * @param callback; The callback to run when we get a response
     */
    private void getWorkspaces(final Callback callback) {
        getRequest("Employees/$Current/Workspaces", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    JsonArray workspaces = APIManager.responseToJsonArray(response);

                    for (JsonElement element : workspaces) {
                        Workspace workspace = Workspace.fromJsonElement(element);

                        if (workspace != null) {
                            Workspaces.add(workspace);
                        }
                    }
                }

                callback.onResponse(call, response);
            }
        });
    }

    /**
     * Used to send the OOB code to the API
     * @param username: The employee's username
     * @param password: The employee's password
     * @param otp: the OOB code they were sent
     * @param callback: The callback to run when we get a response
     */
    public void multiFactorLogin(String username, String password, String companyCode, String otp, final Callback callback) {

        String grantType = "gs-grant-employee-account";

        String passwordString = String.format("client_id=%s&grant_type=%s&company_code=%s&username=%s&password=%s", clientId, grantType, urlEncode(companyCode), urlEncode(username), urlEncode(password));
        String url = getAPIPath() + "employee/token";

        Request r = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Accept-Language", "en-US")
                .header("User-Agent", getUserAgent())
                .header("X-GS-OTP", otp)
                .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), passwordString))
                .build();

        Call c = httpClient.newCall(r);
        c.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                processTokenResponse(call, response, callback);
            }
        });
    }

    /**
     * Called when we need to set up a multi factor option
     * @param multiFactorSetupRequest: the multi factor model that was filled out
     * @param callback: The callback to run when we get a response
     */
    public void multiFactorSetup(MultiFactorSetupRequest multiFactorSetupRequest, Callback callback) {
        String jsonPostText = gson.toJson(multiFactorSetupRequest);
        postRequest("sso/accounts/setup-two-factor", RequestBody.create(JSON_MEDIA_TYPE, jsonPostText), callback);
    }

    /**
     * Called to verify the multi factor's setup
     * @param multiFactorSetupRequest: the multi factor model that was filled out in setup
     * @param callback: The callback to run when we get a response
     */
    public void multiFactorVerify(MultiFactorSetupRequest multiFactorSetupRequest, Callback callback) {
        String jsonPostText = gson.toJson(multiFactorSetupRequest);
        postRequest("sso/accounts/setup-two-factor-verify", RequestBody.create(JSON_MEDIA_TYPE, jsonPostText), callback);
    }

    /**
     * Used to refresh the user's multi factor
     */
    public void refreshTwoFactor(String userName, boolean forSetup, Callback callback) {

        JsonObject body = new JsonObject();

        body.addProperty("UserName", userName);
        body.addProperty("ForSetup", forSetup);

        String jsonPostText = body.toString();
        postRequest("sso/accounts/refresh-two-factor", RequestBody.create(JSON_MEDIA_TYPE, jsonPostText), callback);
    }

    /**
     * this is called when the access token needs to be refreshed
     */
    public void refreshAccessToken(final Callback callback) throws IOException {

        String refreshTokenString = String.format("client_id=%s&grant_type=refresh_token&refresh_token=%s", clientId, urlEncode(getRefreshToken()));
        String url = getAPIPath() + "employee/token";

        Request r = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Accept-Language", "en-US")
                .header("User-Agent", getUserAgent())
                .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), refreshTokenString))
                .build();

        Call c = httpClient.newCall(r);
        c.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                processTokenResponse(call, response, callback);
            }
        });
    }

    /**
     * this is called to get the settings for the entered company code
     * @param companyCode; The entered company code
     * @param callback; The callback to run when we get a response
     * @return the enqueued call
     */
    public Call getCompanyCodeSettings(String companyCode, final Callback callback) {
        return getCompanyCodeSettings(companyCode, null, callback);
    }

    /**
     *
     * @param companyCode; The entered company code
     * @param tag; the tag for this request so we can check it for cancellation
     * @param callback; The callback to run when we get a response
     * @return the enqueued call
     */
    public Call getCompanyCodeSettings(String companyCode, String tag, final Callback callback) {
        String url = "v2/sso/company-codes/" + urlEncode(companyCode).replace("+", "%20");

        Request r = new Request.Builder()
                .url(getAPIPath() + url)
                .header("Accept", "application/json")
                .header("Accept-Language", "en-US")
                .header("Content-Type", "application/json")
                .header("User-Agent", getUserAgent())
                .tag(tag)
                .build();

        Call c = httpClient.newCall(r);
        c.enqueue(callback);

        return c;
    }

    /**
     *
     * @param searchTerm; The company code or company name that was inputted
     * @param tag; the tag for this request so we can check it for cancellation
     * @param callback; The callback to run when we get a response
     * @return the enqueued call
     */
    public Call searchForCompaniesByCode(String searchTerm, String tag, final Callback callback) {
        String url = "v2/sso/company-codes/search/" + urlEncode(searchTerm).replace("+", "%20");

        Request r = new Request.Builder()
                .url(getAPIPath() + url)
                .header("Accept", "application/json")
                .header("Accept-Language", "en-US")
                .header("Content-Type", "application/json")
                .header("User-Agent", getUserAgent())
                .tag(tag)
                .build();

        Call c = httpClient.newCall(r);
        c.enqueue(callback);

        return c;
    }

    /**
     * Runs a request to get the task list
     * @param workspaceID; the workspace Id
     * @param employeeID; The employee ID
     * @param callback; the callback to run when we get a response
     */
    public void getTasks(int workspaceID, int employeeID, final Callback callback) {
        this.getRequest("Notifications/Tasks?workspaceID=" + Integer.toString(workspaceID) + "&employeeID=" + Integer.toString(employeeID), callback);
    }

    /**
     * Sends a request to delete the task
     * @param workspaceID; the workspace Id
     * @param employeeID; the employee ID
     * @param messageID; the message ID
     * @param callback; the callback to run when we get a response
     */
    public void deleteTask(int workspaceID, int employeeID, int messageID, final Callback callback) {
        this.deleteRequest("Notifications/Tasks?workspaceID=" + Integer.toString(workspaceID) + "&messageID=" + Integer.toString(messageID) + "&employeeID=" + Integer.toString(employeeID), callback);
    }

    /**
     * Sends a request to get the employee by their ID
     * @param workspaceID; the workspace Id
     * @param employeeID; the employee ID of who we want info about
     * @param employeeCallerID; the calling employee's ID
     * @param callback; the callback to run when we get a response
     */
    public void getEmployeeByID(int workspaceID, int employeeID, int employeeCallerID, final Callback callback) {
        this.getRequest("Employees/" + Integer.toString(employeeID) + "/Profile?workspaceID=" + Integer.toString(workspaceID) + "&callerID=" + Integer.toString(employeeCallerID), callback);
    }

    /**
     * Used to get all employees in a workspace
     * @param workspaceID; the workspace ID
     * @param employeeCallerID; the calling employee's ID
     * @param callback; the callback to run when we get a response
     */
    public void getEmployees(int workspaceID, int employeeCallerID, final Callback callback) {
        this.getEmployees(workspaceID, employeeCallerID, false, false, false, callback);
    }

    /**
     * Used to get all employees in a workspace given certain requirements
     * @param workspaceID: the workspace Id
     * @param employeeCallerID: the calling employee's ID
     * @param clockedInOnly: Whether to get clocked-in employees only
     * @param showIndirect: the value sent as the showIndirect filter
     * @param showAvailabilityBasedOnTimeOff: Whether to show employees' availability based on time off
     * @param callback: the callback to run when we get a response
     */
    public void getEmployees(int workspaceID, int employeeCallerID, boolean clockedInOnly, boolean showIndirect, boolean showAvailabilityBasedOnTimeOff, Callback callback) {
        String getString = "Employees?workspaceID=" + Integer.toString(workspaceID) + "&clockedIn=" + clockedInOnly + "&showIndirect=" + showIndirect + "&timeOff=" + showAvailabilityBasedOnTimeOff + "&employeeID=" + Integer.toString(employeeCallerID);
        this.getRequest(getString, callback);
    }

    /**
     * Gets an employee's profile picture
     * @param employeeID: the employee whose picture we want
     * @param workspaceID: the workspace ID
     * @param employeeCallerID; the calling employee's ID
     * @param callback: the callback to run when we get a response
     */
    public void getEmployeePicture(int employeeID, int workspaceID, int employeeCallerID, Callback callback) {
        String getString = "Employees/" + Integer.toString(employeeID) + "/Picture?workspaceID=" + Integer.toString(workspaceID) + "&callerID=" + Integer.toString(employeeCallerID);
        this.getRequest(getString, callback);
    }

    public void putEmployeePicture(int employeeID, int workspaceID, byte[] imageBytes, int employeeCallerID, retrofit2.Callback<EmployeeProfilePicture> callback) {

        MultipartBody.Part pictureBody = MultipartBody.Part.createFormData("file", "profilePicture.jpg", RequestBody.create(MediaType.parse("image/jpeg"), imageBytes));

        retrofit2.Call<EmployeeProfilePicture> call = gsApiService.uploadProfilePicture(pictureBody, employeeID, workspaceID, employeeCallerID);
        call.enqueue(callback);
    }

    public void getTimeOffRequests(int workspaceID,
                                   int employeeCallerID,
                                   Boolean isManager,
                                   Boolean today,
                                   Date withinSevenDays,
                                   Boolean directSubordinatesOnly,
                                   Boolean approvedRequestsOnly,
                                   Integer sameLocationAsEmployeeWithID,
                                   Integer sameDepartmentAsEmployeeWithID,
                                   retrofit2.Callback<List<TimeOffRequest>> callback) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String withinSevenDaysString = null;
        if(withinSevenDays != null) {
            withinSevenDaysString = sdf.format(withinSevenDays);
        }
        retrofit2.Call<List<TimeOffRequest>> call = gsApiService.getTimeOffRequests(isManager, today, directSubordinatesOnly, approvedRequestsOnly, withinSevenDaysString, sameLocationAsEmployeeWithID, sameDepartmentAsEmployeeWithID, workspaceID, employeeCallerID);
        call.enqueue(callback);
    }

    public void createTimeOffRequest(int workspaceID, int employeeCallerID, TimeOffRequest request, retrofit2.Callback<ResponseBody> callback) {

        retrofit2.Call<ResponseBody> call = gsApiService.createTimeOffRequest(request, workspaceID, employeeCallerID);
        call.enqueue(callback);
    }

    /**
     * Used to get a specific time off request
     * @param workspaceID: the workspace ID
     * @param employeeCallerID: the calling employee's ID
     * @param requestID: the time off request ID
     * @param callback: the callback to run when we get a response
     */
    public void getTimeOffRequest(int workspaceID, int employeeCallerID, String requestID, Callback callback) {
        String getString = "TimeOff/Requests/" + requestID + "?workspaceID=" + Integer.toString(workspaceID) + "&employeeID=" + Integer.toString(employeeCallerID);
        this.getRequest(getString, callback);
    }

    /**
     * Used to patch a time off request. This is usually when we are modifying an existing request
     * @param workspaceID: the workspace ID
     * @param employeeCallerID: the calling employee's ID
     * @param requestID: the request ID
     * @param timeOffRequest: the time off request model
     * @param callback:the call back to run when we get a response
     */
    public void patchTimeOffRequests(int workspaceID, int employeeCallerID,String requestID, TimeOffRequest timeOffRequest, Callback callback) {
        String patchString = "TimeOff/Requests/" + requestID + "?workspaceID=" + Integer.toString(workspaceID) + "&employeeID=" + Integer.toString(employeeCallerID);
        String jsonPostText = gson.toJson(timeOffRequest);
        this.patchRequest(patchString, RequestBody.create(JSON_MEDIA_TYPE, jsonPostText), callback);
    }

    /**
     *
     * @param callback: the callback to run when we get a response
     */
    public void getTimeEntryOptions(Callback callback) {
        Workspace workspace = Workspaces.getSelectedWorkspace();
        if (workspace == null) {
            return;
        }

        String url = "TimeEntry/Options?workspaceID=" + Integer.toString(workspace.getWorkspaceID()) + "&employeeID=" + Integer.toString(workspace.getEmployeeID());
        this.getRequest(url, callback);
    }

    /**
     *
     * @param callback: The callback to run when we get a response
     */
    public void getClockedInTimeEntryEvents(Callback callback) {
        Workspace workspace = Workspaces.getSelectedWorkspace();
        if (workspace == null) {
            return;
        }

        String url = "TimeEntry/Events/ClockedIn?workspaceID=" + Integer.toString(workspace.getWorkspaceID()) + "&employeeID=" + Integer.toString(workspace.getEmployeeID());
        this.getRequest(url, callback);
    }

    /**
     * Called when we want all of the timesheet events
     * @param callback; The callback to run when we get a response
     */
    public void getTimeEntryEvents(Callback callback) {
        Workspace workspace = Workspaces.getSelectedWorkspace();
        if (workspace == null) {
            return;
        }

        String url = "TimeEntry/Events?workspaceID=" + Integer.toString(workspace.getWorkspaceID()) + "&employeeID=" + Integer.toString(workspace.getEmployeeID());
        this.getRequest(url, callback);
    }

    /**
     * Called when we want to clock in an employee
     * @param clockInEvent; the clock in model
     * @param callback; the callback to run when we get a response
     */
    public void postClockInEvent(ClockInEvent clockInEvent, Callback callback) {
        Workspace sWorkspace = Workspaces.getSelectedWorkspace();
        if (sWorkspace == null) {
            return;
        }
        clockInEvent.setTimeEntryMethod("Mobile App");

        String postString = "TimeEntry/Events/ClockIn?workspaceID=" + Integer.toString(sWorkspace.getWorkspaceID()) + "&employeeID=" + Integer.toString(sWorkspace.getEmployeeID());
        String jsonPostText = gson.toJson(clockInEvent);
        this.postRequest(postString, RequestBody.create(JSON_MEDIA_TYPE, jsonPostText), callback);
    }

    /**
     * Called for starting lunch
     * @param clockOutEvent; The ClockOutEvent
     * @param callback; The callback to run when we get a response
     */
    public void postStartLunchEvent(ClockOutEvent clockOutEvent, Callback callback) {
        Workspace sWorkspace = Workspaces.getSelectedWorkspace();
        if (sWorkspace == null) {
            return;
        }

        String postString = "TimeEntry/Events/StartLunch?TimeEntryMethod=Mobile%20App&workspaceID=" + Integer.toString(sWorkspace.getWorkspaceID()) + "&employeeID=" + Integer.toString(sWorkspace.getEmployeeID());
        String jsonPostText = gson.toJson(clockOutEvent);
        this.postRequest(postString, RequestBody.create(JSON_MEDIA_TYPE, jsonPostText), callback);
    }

    /**
     * Called for ending lunch
     * @param callback: The callback to run when we get a response
     */
    public void postEndLunchEvent(Callback callback) {
        Workspace sWorkspace = Workspaces.getSelectedWorkspace();
        if (sWorkspace == null) {
            return;
        }

        String postString = "TimeEntry/Events/EndLunch?TimeEntryMethod=Mobile%20App&workspaceID=" + Integer.toString(sWorkspace.getWorkspaceID()) + "&employeeID=" + Integer.toString(sWorkspace.getEmployeeID());

        String jsonPostText = "";
        this.postRequest(postString, RequestBody.create(JSON_MEDIA_TYPE, jsonPostText), callback);
    }

    /**
     * Called to clock out
     * @param clockOutEvent; the ClockOutEvent object
     * @param callback; The callback to run when we get a response
     */
    public void postClockOutEvent(ClockOutEvent clockOutEvent, Callback callback) {
        Workspace sWorkspace = Workspaces.getSelectedWorkspace();
        if (sWorkspace == null) {
            return;
        }
        clockOutEvent.setTimeEntryMethod("Mobile App");

        String postString = "TimeEntry/Events/ClockOut?workspaceID=" + Integer.toString(sWorkspace.getWorkspaceID()) + "&employeeID=" + Integer.toString(sWorkspace.getEmployeeID());
        String jsonPostText = gson.toJson(clockOutEvent);
        this.postRequest(postString, RequestBody.create(JSON_MEDIA_TYPE, jsonPostText), callback);
    }

    /**
     * Called to post a time entry transfer
     * @param timeEntryTransferEvent; the TimeEntryTransferEvent object
     * @param callback; The callback to run when we get a response
     */
    public void postTimeEntryTransfer(TimeEntryTransferEvent timeEntryTransferEvent, Callback callback) {
        Workspace sWorkspace = Workspaces.getSelectedWorkspace();
        if (sWorkspace == null) {
            return;
        }
        timeEntryTransferEvent.setTimeEntryMethod("Mobile App");

        String postString = "TimeEntry/Events/Transfer?workspaceID=" + Integer.toString(sWorkspace.getWorkspaceID()) + "&employeeID=" + Integer.toString(sWorkspace.getEmployeeID());
        String jsonPostText = gson.toJson(timeEntryTransferEvent);
        this.postRequest(postString, RequestBody.create(JSON_MEDIA_TYPE, jsonPostText), callback);
    }

    public void getPayRecords(int workspaceID, int employeeID, retrofit2.Callback<List<PayRecord>> callback) {

        retrofit2.Call<List<PayRecord>> call = gsApiService.getPayRecords(workspaceID, employeeID);
        call.enqueue(callback);
    }

    public void getPayRecordDetails(int workspaceID, int employeeID, int payRecordId, retrofit2.Callback<PayRecordDetail> callback) {

        retrofit2.Call<PayRecordDetail> call = gsApiService.getPayRecordDetails(payRecordId, workspaceID, employeeID);
        call.enqueue(callback);
    }

    public void getPayRecordPdf(int workspaceID, int employeeID, int payrecordId, retrofit2.Callback<ResponseBody> callback) {

        retrofit2.Call<ResponseBody> call = gsApiService.getPayRecordPdf(payrecordId, workspaceID, employeeID);
        call.enqueue(callback);
    }

    public void getTimeOffOptions(int workspaceID, int employeeID, retrofit2.Callback<TimeOffOptions> callback) {
        retrofit2.Call<TimeOffOptions> call = gsApiService.getTimeOffOptions(workspaceID, employeeID);
        call.enqueue(callback);
    }

    public void getEETaxForms(retrofit2.Callback<List<TaxFormAccessInfo>> callback) {

        retrofit2.Call<List<TaxFormAccessInfo>> call = gsApiService.getEETaxForms();
        call.enqueue(callback);
    }

    public Single<Pair<retrofit2.Response<TaxFormConsent>, retrofit2.Response<Boolean>>> getTaxFormConsent(int userID, int year, String taxFormType) {

        Single<retrofit2.Response<TaxFormConsent>> getTaxFormsConsentRequest = gsApiService.getTaxFormConsent(userID, year, taxFormType);
        Single<retrofit2.Response<Boolean>> getTaxFormPreConsentRequest = gsApiService.getTaxFormPreConsent();

        return getTaxFormsConsentRequest.zipWith(getTaxFormPreConsentRequest, Pair::new);
    }

    public void postTaxFormConsent(int userID, int year, String taxFormType, retrofit2.Callback<TaxFormConsent> callback) {

        retrofit2.Call<TaxFormConsent> call = gsApiService.setTaxFormConsent(userID, year, taxFormType);
        call.enqueue(callback);
    }

    public void getTaxFormPDF(int userID, int taxYear, String taxFormType, Callback callback) {
        String accessToken = preferences.getString("AccessToken", null);
        String url = "PayHistory/TaxForms/formPDF/" + Integer.toString(userID) + "/" + Integer.toString(taxYear) + "/" + taxFormType;

        Request r = new Request.Builder()
                .url(getAPIPath() + url)
                .header("Accept-Language", "en-US")
                .header("Content-Type", "application/json")
                .header("User-Agent", getUserAgent())
                .header("Authorization", "Bearer " + accessToken)
                .build();

        Call c = httpClient.newCall(r);
        c.enqueue(callback);
    }

    public void uploadDocument(int workspaceID, int employeeID, Document document, retrofit2.Callback<ResponseBody> callback) {

        retrofit2.Call<ResponseBody> call = gsApiService.uploadDocument(document, workspaceID, employeeID);
        call.enqueue(callback);
    }

    public void getExpenseCategories(int workspaceID, int employeeID, retrofit2.Callback<List<ExpenseCategory>> callback) {

        retrofit2.Call<List<ExpenseCategory>> call = gsApiService.getExpenseCategories(workspaceID, employeeID);
        call.enqueue(callback);
    }

    public void uploadReceipt(int workspaceID, int employeeID, Receipt receipt, retrofit2.Callback<ResponseBody> callback) {

        retrofit2.Call<ResponseBody> call = gsApiService.uploadReceipt(receipt, workspaceID, employeeID);
        call.enqueue(callback);
    }

    private String urlEncode(String value) {
        try {
            value = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return value;
    }

    private String getUserAgent() {
        return this.userAgent;
    }

    private void getRequest(String url, Callback callback) {
        Request r = new Request.Builder()
                .url(getAPIPath() + url)
                .header("Accept", "application/json")
                .header("Accept-Language", "en-US")
                .header("Content-Type", "application/json")
                .header("User-Agent", getUserAgent())
                .header("Authorization", "Bearer " + getAccessToken())
                .build();

        Call c = httpClient.newCall(r);
        c.enqueue(new RefreshingTokenCallback(r, callback));
    }

    private void postRequest(String url, RequestBody body, Callback callback) {
        Request r = new Request.Builder()
                .url(getAPIPath() + url)
                .header("Accept", "application/json")
                .header("Accept-Language", "en-US")
                .header("Content-Type", "application/json")
                .header("User-Agent", getUserAgent())
                .header("Authorization", "Bearer " + getAccessToken())
                .post(body)
                .build();

        Call c = httpClient.newCall(r);
        c.enqueue(new RefreshingTokenCallback(r, callback));
    }

    private void patchRequest(String url, RequestBody body, Callback callback) {
        Request r = new Request.Builder()
                .url(getAPIPath() + url)
                .header("Accept", "application/json")
                .header("Accept-Language", "en-US")
                .header("Content-Type", "application/json")
                .header("User-Agent", getUserAgent())
                .header("Authorization", "Bearer " + getAccessToken())
                .patch(body)
                .build();

        Call c = httpClient.newCall(r);
        c.enqueue(new RefreshingTokenCallback(r, callback));
    }

    private void deleteRequest(String url, Callback callback) {
        Request r = new Request.Builder()
                .url(getAPIPath() + url)
                .header("Accept", "application/json")
                .header("Accept-Language", "en-US")
                .header("Content-Type", "application/json")
                .header("User-Agent", getUserAgent())
                .header("Authorization", "Bearer " + getAccessToken())
                .delete()
                .build();

        Call c = httpClient.newCall(r);
        c.enqueue(new RefreshingTokenCallback(r, callback));
    }

    public static JsonObject responseToJsonObject(Response response) {
        try {
            ResponseBody responseBody = response.body();

            if (responseBody != null) {
                Reader responseBodyCharStream = responseBody.charStream();

                if (responseBodyCharStream != null) {
                    JsonElement jsonEl = new JsonParser().parse(responseBodyCharStream);

                    if (jsonEl != null && !jsonEl.isJsonNull() && jsonEl.isJsonObject()) {
                        return jsonEl.getAsJsonObject();
                    }
                }
            }
        } catch (JsonIOException | JsonSyntaxException e) {
            e.printStackTrace();
        }

        return new JsonObject();
    }

    private static JsonObject responseToJsonObject(ResponseBody responseBody) {
        if (responseBody != null) {
            try {
                Reader responseBodyCharStream = responseBody.charStream();

                if (responseBodyCharStream != null) {
                    JsonElement jsonEl = new JsonParser().parse(responseBodyCharStream);

                    if (jsonEl.isJsonObject()) {
                        return jsonEl.getAsJsonObject();
                    }
                }
            } catch (JsonIOException | JsonSyntaxException e) {
                e.printStackTrace();
            }

        }

        return null;
    }

    public static JsonElement responseToJsonElement(Response response) {
        try {
            ResponseBody responseBody = response.body();

            if (responseBody != null) {
                Reader responseBodyCharStream = responseBody.charStream();

                if (responseBodyCharStream != null) {
                    return new JsonParser().parse(responseBodyCharStream);
                }
            }
        } catch (JsonIOException | JsonSyntaxException e) {
            e.printStackTrace();
        }

        return new JsonObject();
    }

    public static JsonArray jsonElementToArray(JsonElement element) {
        try {
            if (element != null && !element.isJsonNull() && element.isJsonArray()) {
                return element.getAsJsonArray();
            }
        } catch (JsonIOException | JsonSyntaxException e) {
            e.printStackTrace();
        }

        return new JsonArray();
    }

    public static JsonArray responseToJsonArray(Response response) {
        try {
            ResponseBody responseBody = response.body();

            if (responseBody != null) {
                Reader responseBodyCharStream = responseBody.charStream();

                if (responseBodyCharStream != null) {
                    JsonElement jsonEl = new JsonParser().parse(responseBodyCharStream);

                    if (jsonEl != null && !jsonEl.isJsonNull() && jsonEl.isJsonArray()) {
                        return jsonEl.getAsJsonArray();
                    }
                }
            }
        } catch (JsonIOException | JsonSyntaxException e) {
            e.printStackTrace();
        }

        return new JsonArray();
    }

    public static String errorMessageFromResponseBody(ResponseBody responseBody) {
        if (responseBody == null) {
            return null;
        }

        JsonObject json = responseToJsonObject(responseBody);

        if (json != null) {
            JsonElement msg = json.get("message");

            if (msg != null && !msg.isJsonNull()) {
                return msg.getAsString();
            }

            msg = json.get("Message");

            if (msg != null && !msg.isJsonNull()) {
                return msg.getAsString();
            }
        }

        return null;
    }

    public static String errorMessageFromResponse(JsonObject response) {
        if (response == null) {
            return "An error occurred, please try again!";
        }

        if (response.has("message") && !response.get("message").isJsonNull()) {
            return response.get("message").getAsString();
        } else if (response.has("error")) {
            return response.get("error").getAsString();
        } else {
            return "An error occurred, please try again!";
        }
    }

    public static String errorMessageFromResponse(JsonObject errJO, String message) {
        if (errJO == null || errJO.isJsonNull()) return message;
        if (errJO.has("message") && !errJO.get("message").isJsonNull()) {
            message = errJO.get("message").getAsString();
        } else if (errJO.has("error")) {
            message = errJO.get("error").getAsString();
        }

        int ChangeTokenAt = message.indexOf("ChangeToken");

        if (ChangeTokenAt > 0) {
            message = message.substring(0, ChangeTokenAt);
        }

        return message;
    }

    public static String errorMessageFromJsonElement(JsonElement errorMessage) {
        if (errorMessage != null && errorMessage.isJsonObject()) {
            return errorMessageFromResponse(errorMessage.getAsJsonObject());
        } else {
            return "An error occurred, please try again!";
        }
    }

    public boolean isConnected() {
        if (this.context == null) return false;

        ConnectivityManager cm = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        return activeNetwork != null && activeNetwork.isConnected();
    }

    // On a 401 response, refreshes the access token and resends the request with the new token
    private class RefreshingTokenCallback implements Callback {
        private Callback callback;
        private Request request;

        public RefreshingTokenCallback(Request request, Callback callback) {
            this.callback = callback;
            this.request = request;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            callback.onFailure(call, e);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            if (response.code() == 401) {
                response.close();
                refreshAccessToken(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        callback.onFailure(call, e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        response.close();
                        Request newRequest = request.newBuilder().header("Authorization", "Bearer " + getAccessToken()).build();
                        httpClient.newCall(newRequest).enqueue(callback);
                    }
                });
            } else {
                callback.onResponse(call, response);
            }
        }
    }
}
