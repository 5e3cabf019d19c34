/*
 * Carries the fields of a clock-in, which Gson serializes into JSON under each @SerializedName
 * key. Most fields are plain getters and setters. Position and odometer start are stored as
 * Integer but set from strings, so text input is parsed here. Any value that cannot be parsed
 * becomes null, which Gson leaves out of the JSON under its default settings.
 */
package com.mirorio.mobile.android.api.model;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class ClockInEvent {
    @SerializedName("comments")
    private String comments;
    @SerializedName("customFieldValues")
    private TimeEntryEventCustomFieldValue[] customFieldValues;
    @SerializedName("departmentID")
    private String departmentID;
    /**
     * A primitive, so it is always sent, defaulting to false when never set.
     */
    @SerializedName("isTravelEntry")
    private boolean isTravelEntry;
    @SerializedName("locationID")
    private String locationID;
    @SerializedName("odometerStart")
    private Integer odometerStart;
    @SerializedName("positionID")
    private Integer positionID;
    @SerializedName("timeCodeID")
    private String timeCodeID;
    @SerializedName("timeEntryMethod")
    private String timeEntryMethod;

    public String getTimeCodeID() {
        return timeCodeID;
    }

    public void setTimeCodeID(String timeCodeID) {
        this.timeCodeID = timeCodeID;
    }

    public String getDepartmentID() {
        return departmentID;
    }

    public void setDepartmentID(String departmentID) {
        this.departmentID = departmentID;
    }

    public void setLocationID(String locationID) {
        this.locationID = locationID;
    }

    public String getLocationID() {
        return locationID;
    }

    /**
     * Parses text into the Integer position: "42" stores 42, while null or unparseable text stores
     * null rather than throwing to the caller.
     */
    public void setPostitionID(String s) {
        if (s != null) {
            // parseInt rejects surrounding spaces, decimals and values outside int range; " 42",
            // "4.2" and "3000000000" all leave positionID null.
            try {
                positionID = Integer.parseInt(s);
            }
            catch (RuntimeException ex) {
                positionID = null;
            }
        }
        else {
            positionID = null;
        }
    }

    /**
     * Converts back to text so callers get the same type they set: a stored 7 gives "7", and an
     * unset position gives null.
     */
    public String getPositionID() {
        return positionID != null ? positionID.toString() : null;
    }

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

    public TimeEntryEventCustomFieldValue[] getCustomFieldValues() {
        return customFieldValues;
    }

    public void setCustomFieldValues(TimeEntryEventCustomFieldValue[] customFieldValues) {
        this.customFieldValues = customFieldValues;
    }

    public boolean isTravelEntry() {
        return isTravelEntry;
    }

    public void setTravelEntry(boolean travelEntry) {
        isTravelEntry = travelEntry;
    }

    public Integer getOdometerStart() {
        return odometerStart;
    }

    /**
     * Same parse rule as position: "12345" stores 12345, while "" or "12,345" stores null. The
     * getter returns an Integer, not the String that was passed in.
     */
    public void setOdometerStart(String s) {
        if(s != null) {
            try {
                odometerStart = Integer.parseInt(s);
            }
            catch (RuntimeException ex) {
                odometerStart = null;
            }
        }
        else {
            odometerStart = null;
        }
    }
}
