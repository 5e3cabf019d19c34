/*
 * Holds a clock-out's comments, ending odometer reading and entry method, serialized by Gson under
 * the annotated keys. Unlike ClockInEvent, it takes the odometer as an Integer directly, so no
 * parsing happens here.
 */
package com.mirorio.mobile.android.api.model;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class ClockOutEvent {
    @SerializedName("comments")
    private String comments;
    /**
     * A null reading is left out of the JSON under Gson's default settings.
     */
    @SerializedName("odometerEnd")
    private Integer odometerEnd;
    @SerializedName("timeEntryMethod")
    private String timeEntryMethod;

    public String getTimeEntryMethod() {
        return timeEntryMethod;
    }

    public void setTimeEntryMethod(String timeEntryMethod) {
        this.timeEntryMethod = timeEntryMethod;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public Integer getOdometerEnd() {
        return odometerEnd;
    }

    public void setOdometerEnd(Integer odometerEnd) {
        this.odometerEnd = odometerEnd;
    }
}
