package com.mirorio.mobile.android.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * One company as returned by the company-code search and lookup calls.
 */
public class CompanyInfo {

    @SerializedName("companyCode")
    private String companyCode;

    @SerializedName("name")
    private String name;

    /**
     * Primitive, so it reads false when the JSON has no isMigrated.
     */
    @SerializedName("isMigrated")
    private boolean isMigrated;

    public String getCompanyCode() {
        return companyCode;
    }

    public String getName() {
        return name;
    }

    public boolean isMigrated() {
        return isMigrated;
    }
}
