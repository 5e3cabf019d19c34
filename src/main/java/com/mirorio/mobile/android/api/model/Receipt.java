package com.mirorio.mobile.android.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * An expense receipt upload: the image fields come from Document, the expense details are added
 * here. None of Document's field names may be declared again, as Gson would reject the duplicate.
 */
public class Receipt extends Document {

    @SerializedName("categoryID")
    private int categoryID;

    @SerializedName("amount")
    private float amount;

    @SerializedName("date")
    private Date date;

    @SerializedName("description")
    private String description;

    @SerializedName("vendor")
    private String vendor;

    public void setCategoryID(int categoryID) {
        this.categoryID = categoryID;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }
}
