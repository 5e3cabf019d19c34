/*
 * Extends TimeEntryEvent with one extra JSON field, timeEntryMethod, kept as a raw String with a
 * plain getter and setter.
 */
package com.mirorio.mobile.android.api.model;

import com.google.gson.annotations.SerializedName;

public class TimeEntryTransferEvent extends TimeEntryEvent {

    @SerializedName("timeEntryMethod")
    private String timeEntryMethod;

    public String getTimeEntryMethod() {
        return timeEntryMethod;
    }

    public void setTimeEntryMethod(String timeEntryMethod) {
        this.timeEntryMethod = timeEntryMethod;
    }
}
