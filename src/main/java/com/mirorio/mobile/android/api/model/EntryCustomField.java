/*
 * Wraps one label string, set only through the constructor and read-only afterwards; @Expose marks
 * it for Gson setups that require explicit exposure.
 */
package com.mirorio.mobile.android.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EntryCustomField {
    @Expose
    @SerializedName("label")
    private String label;

    public EntryCustomField(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
