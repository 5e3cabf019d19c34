/*
 * Gson-mapped balance for one time-off code: its code, display name and combined balance group,
 * plus current, upcoming, accrued, used and available amounts. Every member is a plain field with
 * a getter and setter; no figure is computed from the others here, so they stay as the server sent
 * them.
 */
package com.mirorio.mobile.android.api.model;

import com.google.gson.annotations.SerializedName;

public class TimeOffBalance {

    @SerializedName("timeOffCode")
    private String timeOffCode;

    /**
     * friendlyName is a plain JSON field here, set by Gson or the setter, not derived from
     * timeOffCode.
     */
    @SerializedName("friendlyName")
    private String friendlyName;

    @SerializedName("combinedBalanceGroup")
    private String combinedBalanceGroup;

    /**
     * The amounts are primitive floats: a missing key reads as 0, and decimal values such as 0.1
     * are not stored exactly, so rounding is needed before display.
     */
    @SerializedName("currentBalance")
    private float currentBalance;

    @SerializedName("upcomingUsageAmount")
    private float upcomingUsageAmount;

    @SerializedName("accrued")
    private float accrued;

    @SerializedName("usedHours")
    private float usedHours;

    @SerializedName("availableBalance")
    private float availableBalance;

    public String getTimeOffCode() {
        return timeOffCode;
    }

    public void setTimeOffCode(String timeOffCode) {
        this.timeOffCode = timeOffCode;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getCombinedBalanceGroup() {
        return combinedBalanceGroup;
    }

    public void setCombinedBalanceGroup(String combinedBalanceGroup) {
        this.combinedBalanceGroup = combinedBalanceGroup;
    }

    public float getCurrentBalance() {
        return currentBalance;
    }

    public void setCurrentBalance(float currentBalance) {
        this.currentBalance = currentBalance;
    }

    public float getUpcomingUsageAmount() {
        return upcomingUsageAmount;
    }

    public void setUpcomingUsageAmount(float upcomingUsageAmount) {
        this.upcomingUsageAmount = upcomingUsageAmount;
    }

    public float getAccrued() {
        return accrued;
    }

    public void setAccrued(float accrued) {
        this.accrued = accrued;
    }

    public float getUsedHours() {
        return usedHours;
    }

    public void setUsedHours(float usedHours) {
        this.usedHours = usedHours;
    }

    public float getAvailableBalance() {
        return availableBalance;
    }

    public void setAvailableBalance(float availableBalance) {
        this.availableBalance = availableBalance;
    }
}
