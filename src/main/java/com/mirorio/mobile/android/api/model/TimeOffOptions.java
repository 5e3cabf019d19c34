/*
 * Holds time-off settings that Gson maps from the JSON keys named in the @SerializedName
 * annotations: a list of balances, how many days back and ahead a request may reach, the request
 * step size and an hour cap, each with a plain getter and setter.
 */
package com.mirorio.mobile.android.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TimeOffOptions {
    @SerializedName("timeOffBalances")
    private List<TimeOffBalance> timeOffBalances;

    @SerializedName("maxDaysInPast")
    private int maxDaysInPast;

    @SerializedName("maxDaysInFuture")
    private int maxDaysInFuture;

    /**
     * The only fractional setting, kept as a float so a step such as 0.5 fits; when the key is
     * absent Gson leaves it at 0.
     */
    @SerializedName("requestIncrements")
    private float requestIncrements;

    @SerializedName("maxRequestHours")
    private int maxRequestHours;

    public List<TimeOffBalance> getTimeOffBalances() {
        return timeOffBalances;
    }

    public void setTimeOffBalances(List<TimeOffBalance> timeOffBalances) {
        this.timeOffBalances = timeOffBalances;
    }

    public int getMaxDaysInPast() {
        return maxDaysInPast;
    }

    public void setMaxDaysInPast(int maxDaysInPast) {
        this.maxDaysInPast = maxDaysInPast;
    }

    public int getMaxDaysInFuture() {
        return maxDaysInFuture;
    }

    public void setMaxDaysInFuture(int maxDaysInFuture) {
        this.maxDaysInFuture = maxDaysInFuture;
    }

    public float getRequestIncrements() {
        return requestIncrements;
    }

    public void setRequestIncrements(float requestIncrements) {
        this.requestIncrements = requestIncrements;
    }

    public int getMaxRequestHours() {
        return maxRequestHours;
    }

    public void setMaxRequestHours(int maxRequestHours) {
        this.maxRequestHours = maxRequestHours;
    }
}
