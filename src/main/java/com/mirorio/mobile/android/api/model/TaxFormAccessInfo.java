/*
 * Gson-mapped tax form entry whose form type arrives as a raw string and is turned into a
 * TaxFormTypes value when asked for; friendlyName joins the year and that type's label.
 */
package com.mirorio.mobile.android.api.model;

import com.google.gson.annotations.SerializedName;

public class TaxFormAccessInfo {

    private transient TaxFormTypes formType;

    @SerializedName("formType")
    private String formTypeString;

    @SerializedName("formYear")
    private int year;

    @SerializedName("grossWages")
    private String grossWages;

    @SerializedName("parentCompanyID")
    private int parentCompanyID;

    @SerializedName("theirCompanyID")
    private String theirCompanyID;

    @SerializedName("nativeID")
    private String nativeID;

    @SerializedName("name")
    private String name;

    @SerializedName("userID")
    private int userID;

    /**
     * formType is transient and nothing in this class assigns it, so each call parses
     * formTypeString via fromRawValue, which needs it non-null because switching on a null String
     * throws NullPointerException.
     */
    public TaxFormTypes getFormType() {
        if (formType != null)
            return formType;

        return TaxFormTypes.fromRawValue(formTypeString);
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getUserID() {
        return userID;
    }

    /**
     * Joins the decimal year, one space and the type's label, e.g. formType "DIV1099" ends the
     * result with " 1099-DIV".
     */
    public String friendlyName() {
        return Integer.toString(year) + " " + getFormType().friendlyName();
    }
}
