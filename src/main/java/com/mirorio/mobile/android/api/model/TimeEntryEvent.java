/*
 * Gson-mapped clock event: when it happened, its type as a string, the time code, department,
 * location and position it is booked to, custom field values, and travel details. It holds no
 * logic, and each accessor touches one field. TimeEntryTransferEvent extends it with one more
 * field.
 */
package com.mirorio.mobile.android.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class TimeEntryEvent {

    @SerializedName("eventTime")
    private Date eventTime;

    @SerializedName("eventType")
    private String eventType;

    @SerializedName("timeCodeID")
    private String timeCodeID;

    @SerializedName("departmentID")
    private String departmentID;

    @SerializedName("locationID")
    private String locationID;

    /**
     * positionID is a boxed Integer, unlike the String ids above, so an absent value stays null
     * instead of becoming 0.
     */
    @SerializedName("positionID")
    private Integer positionID;

    @SerializedName("customFields")
    private List<TimeEntryEventCustomFieldValue> customFields;

    /**
     * Primitive boolean, so a missing key means false.
     */
    @SerializedName("isTravelEntry")
    private boolean isTravelEntry;

    /**
     * Boxed so a missing reading stays null and is not confused with an odometer at 0.
     */
    @SerializedName("odometerStart")
    private Integer odometerStart;

    public Date getEventTime() {
        return eventTime;
    }

    public void setEventTime(Date eventTime) {
        this.eventTime = eventTime;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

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

    /**
     * locationID and positionID have getters but no setters, so they are set only when Gson parses
     * the event.
     */
    public String getLocationID() {
        return locationID;
    }

    public Integer getPositionID() {
        return positionID;
    }

    public List<TimeEntryEventCustomFieldValue> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(List<TimeEntryEventCustomFieldValue> customFields) {
        this.customFields = customFields;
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

    public void setOdometerStart(Integer odometerStart) {
        this.odometerStart = odometerStart;
    }
}
