package com.mirorio.mobile.android.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * One expense category a receipt can be filed under.
 */
public class ExpenseCategory {

    @SerializedName("categoryId")
    private int categoryId;

    @SerializedName("description")
    private String description;

    public int getCategoryId() {
        return categoryId;
    }

    public String getDescription() {
        return description;
    }
}
