/*
 * Gson-mapped theme values: background and text colors, large and small logo addresses, and a
 * company message, each a String with a plain getter and setter.
 */
package com.mirorio.mobile.android.api.model;

import com.google.gson.annotations.SerializedName;

public class ThemeSettings {

    /**
     * Colors are kept as the strings sent; nothing here parses or checks them, so callers turn
     * them into color values themselves and must handle null when a key is absent.
     */
    @SerializedName("backgroundColor")
    private String backgroundColor;

    @SerializedName("textColor")
    private String textColor;

    /**
     * Logo addresses are stored as given, and either may be null.
     */
    @SerializedName("largeLogoUrl")
    private String largeLogoUrl;

    @SerializedName("smallLogoUrl")
    private String smallLogoUrl;

    @SerializedName("companyMessage")
    private String companyMessage;

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public String getLargeLogoUrl() {
        return largeLogoUrl;
    }

    public void setLargeLogoUrl(String largeLogoUrl) {
        this.largeLogoUrl = largeLogoUrl;
    }

    public String getSmallLogoUrl() {
        return smallLogoUrl;
    }

    public void setSmallLogoUrl(String smallLogoUrl) {
        this.smallLogoUrl = smallLogoUrl;
    }

    public String getCompanyMessage() {
        return companyMessage;
    }

    public void setCompanyMessage(String companyMessage) {
        this.companyMessage = companyMessage;
    }
}
