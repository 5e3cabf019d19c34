package com.mirorio.mobile.android.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * The value entered for one custom time-entry field, paired with that field's label.
 */
public class TimeEntryEventCustomFieldValue {

    @SerializedName("label")
    private String label;

    @SerializedName("value")
    private String value;

    public TimeEntryEventCustomFieldValue(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
