/*
 * A request body for setting up multi-factor sign-in. Callers fill the mobile number, company
 * code, code and password through setters, and Gson serializes them; the code goes out under the
 * key verificationCode, not under its field name.
 */
package com.mirorio.mobile.android.api.model;

import com.google.gson.annotations.SerializedName;

public class MultiFactorSetupRequest {
    @SerializedName("mobileNumber")
    private String mobileNumber;
    @SerializedName("companyCode")
    private String companyCode;
    @SerializedName("verificationCode")
    private String multiFactorCode;
    @SerializedName("password")
    private String password;

    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setMultiFactorCode(String multiFactorCode) {
        this.multiFactorCode = multiFactorCode;
    }
}
