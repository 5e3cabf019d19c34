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

    public int getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(int categoryID) {
        this.categoryID = categoryID;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }
}
