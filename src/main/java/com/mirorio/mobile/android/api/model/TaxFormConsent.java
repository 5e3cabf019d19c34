/*
 * Holds one needsConsent flag read from JSON; a missing key leaves it false because the field is a
 * primitive boolean.
 */
package com.mirorio.mobile.android.api.model;

import com.google.gson.annotations.SerializedName;

public class TaxFormConsent {
    @SerializedName("needsConsent")
    private boolean needsConsent;

    public boolean getNeedsConsent() {
        return needsConsent;
    }

    public void setNeedsConsent(boolean needsConsent) {
        this.needsConsent = needsConsent;
    }
}
