/*
 * Declares the HTTP calls that Retrofit turns into a working client. Each method maps to a path
 * relative to the base URL given to GsApiServiceGenerator, filling path segments from @Path
 * arguments and sending the rest as query parameters. Most calls return a Call that the caller
 * executes or enqueues. The tax-form consent and pre-consent reads instead return an RxJava Single
 * wrapping the full Response, so the HTTP status stays visible. Most calls, but not the tax-form
 * ones, also carry workspaceID and employeeID as query parameters.
 */
package com.mirorio.mobile.android.api;

import com.mirorio.mobile.android.api.model.Document;
import com.mirorio.mobile.android.api.model.EmployeeProfilePicture;
import com.mirorio.mobile.android.api.model.ExpenseCategory;
import com.mirorio.mobile.android.api.model.PayRecord;
import com.mirorio.mobile.android.api.model.PayRecordDetail;
import com.mirorio.mobile.android.api.model.Receipt;
import com.mirorio.mobile.android.api.model.TaxFormAccessInfo;
import com.mirorio.mobile.android.api.model.TaxFormConsent;
import com.mirorio.mobile.android.api.model.TimeOffOptions;
import com.mirorio.mobile.android.api.model.TimeOffRequest;

import io.reactivex.Single;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

/**
 * Interface for the Retrofit API service generator.
 */

public interface GsApi {
    @GET("PayHistory/PayStubs")
    Call<List<PayRecord>> getPayRecords(@Query("workspaceID") int workspaceID, @Query("employeeID") int employeeID);

    @GET("PayHistory/PayStubs/{payStubId}")
    Call<PayRecordDetail> getPayRecordDetails(@Path("payStubId") int payStubId, @Query("workspaceID") int workspaceID, @Query("employeeID") int employeeID);

    @Headers("Accept: application/pdf")
    @Streaming
    @GET("PayHistory/PayStubs/{payStubId}")
    Call<ResponseBody> getPayRecordPdf(@Path("payStubId") int payStubId, @Query("workspaceID") int workspaceID, @Query("employeeID") int employeeID);

    @POST("TimeOff/Requests")
    Call<ResponseBody> createTimeOffRequest(@Body TimeOffRequest timeOffReq, @Query("workspaceID") int workspaceID, @Query("employeeID") int employeeID);

    @GET("TimeOff/Requests")
    Call<List<TimeOffRequest>> getTimeOffRequests(@Query("isManager") Boolean isManager, @Query("today") Boolean today,
                                                  @Query("directSubordinatesOnly") Boolean directSubordinatesOnly,
                                                  @Query("approvedRequestsOnly") Boolean approvedRequestsOnly,
                                                  @Query("withinSevenDays") String withinSevenDays,
                                                  @Query("sameLocationAsEmployeeWithID") Integer sameLocationAsEmployeeWithID,
                                                  @Query("sameDepartmentAsEmployeeWithID") Integer sameDepartmentAsEmployeeWithID,
                                                  @Query("workspaceID") int workspaceID, @Query("employeeID") int employeeID);

    @GET("TimeOff/Options")
    Call<TimeOffOptions> getTimeOffOptions(@Query("workspaceID") int workspaceID, @Query("employeeID") int employeeID);

    @GET("PayHistory/TaxForms/eeForms")
    Call<List<TaxFormAccessInfo>> getEETaxForms();

    /**
     * Wrapping Response rather than the body means a non-2xx status is emitted as a Response to
     * inspect instead of as an error; its body may then be null.
     */
    @GET("PayHistory/TaxForms/consent/{userId}/{formYear}/{formType}")
    Single<Response<TaxFormConsent>> getTaxFormConsent(@Path("userId") int userId, @Path("formYear") int formYear, @Path("formType") String formType);

    /**
     * Sends no request body of its own: the user, year and form type in the path identify the
     * consent being recorded.
     */
    @POST("PayHistory/TaxForms/consent/{userId}/{formYear}/{formType}")
    Call<TaxFormConsent> setTaxFormConsent(@Path("userId") int userId, @Path("formYear") int formYear, @Path("formType") String formType);

    @GET("PayHistory/TaxForms/preconsent/setting")
    Single<Response<Boolean>> getTaxFormPreConsent();

    /**
     * The image goes as one part of a multipart form. The Part must carry its own form name and
     * content type, because the annotation names none. The path identifies the employee whose
     * picture changes, and callerID names who is making the call.
     */
    @Multipart
    @POST("Employees/{employeeId}/Picture")
    Call<EmployeeProfilePicture> uploadProfilePicture(@Part MultipartBody.Part profileImage, @Path("employeeId") int employeeId, @Query("workspaceID") int workspaceID, @Query("callerID") int callerID);

    @GET("ExpenseReporting/Categories")
    Call<List<ExpenseCategory>> getExpenseCategories(@Query("workspaceID") int workspaceID, @Query("employeeID") int employeeID);

    /**
     * Receipt and Document are serialized to JSON by the Gson converter; the reply is returned as
     * a raw body, with no parsing into a model.
     */
    @POST("DocumentManagement/Receipts")
    Call<ResponseBody> uploadReceipt(@Body Receipt receiptBody, @Query("workspaceID") int workspaceID, @Query("employeeID") int employeeID);

    @POST("DocumentManagement/Documents")
    Call<ResponseBody> uploadDocument(@Body Document documentBody, @Query("workspaceID") int workspaceID, @Query("employeeID") int employeeID);

}
