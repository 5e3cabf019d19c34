package com.mirorio.mobile.android.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * One named line of a pay statement with its amount for this period and for the year so far.
 */
public class PayRecordAmount {

    @SerializedName("name")
    private String name;

    @SerializedName("amount")
    private double amount;

    @SerializedName("yearToDate")
    private double yearToDate;

    public String getName() {
        return name;
    }

    public double getAmount() {
        return amount;
    }

    public double getYearToDate() {
        return yearToDate;
    }
}
