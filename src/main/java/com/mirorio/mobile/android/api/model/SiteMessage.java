/*
 * Gson-mapped message record carrying its subject, body, optional link and image address, the
 * module and type it belongs to, when it starts, who created it, and ids of a related time-off
 * request or timesheet. Every member is a plain field with a getter and setter; no method reads or
 * changes another field, so nothing here enforces how the fields relate to each other.
 */
package com.mirorio.mobile.android.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class SiteMessage {

    /**
     * Primitive int, so a missing or null messageID in the JSON reads back as 0 rather than null,
     * and that cannot be told apart from a real id of 0.
     */
    @SerializedName("messageID")
    private int messageID;

    @SerializedName("subject")
    private String subject;

    @SerializedName("body")
    private String body;

    @SerializedName("link")
    private String link;

    @SerializedName("imageURL")
    private String imageURL;

    @SerializedName("module")
    private String module;

    /**
     * Two forms of the start time arrive side by side: the UTC instant parsed into a Date by Gson,
     * and a ready-made local display string that is stored as sent and never derived from the Date
     * here.
     */
    @SerializedName("messageStartDateUTC")
    private Date messageStartDateUTC;

    @SerializedName("messageStartDateLocalFormatted")
    private String messageStartDateLocalFormatted;

    /**
     * The field is named isTask, so its getter is isTask() and its setter setIsTask(); Gson maps
     * it by the SerializedName key, not by these method names.
     */
    @SerializedName("isTask")
    private boolean isTask;

    @SerializedName("timesViewed")
    private int timesViewed;

    @SerializedName("type")
    private String type;

    @SerializedName("createdBy")
    private String createdBy;

    /**
     * createdByEmployeeID is an int, while timeOffRequestID and timesheetID are Strings, so those
     * two are null when absent but this one is 0.
     */
    @SerializedName("createdByEmployeeID")
    private int createdByEmployeeID;

    @SerializedName("createdByAdministrator")
    private String createdByAdministrator;

    @SerializedName("timeOffRequestID")
    private String timeOffRequestID;

    @SerializedName("timesheetID")
    private String timesheetID;

    public int getMessageID() {
        return messageID;
    }

    public void setMessageID(int messageID) {
        this.messageID = messageID;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String URL) {
        this.imageURL = URL;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public Date getMessageStartDateUTC() {
        return messageStartDateUTC;
    }

    public void setMessageStartDateUTC(Date date) {
        this.messageStartDateUTC = date;
    }

    public String getMessageStartDateLocalFormatted() {
        return messageStartDateLocalFormatted;
    }

    public void setMessageStartDateLocalFormatted(String date) {
        this.messageStartDateLocalFormatted = date;
    }

    public boolean isTask() {
        return isTask;
    }

    public void setIsTask(boolean isTask) {
        this.isTask = isTask;
    }

    public int getTimesViewed() {
        return timesViewed;
    }

    public void setTimesViewed(int timesViewed) {
        this.timesViewed = timesViewed;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public int getCreatedByEmployeeID() {
        return createdByEmployeeID;
    }

    public void setCreatedByEmployeeID(int createdByEmployeeID) {
        this.createdByEmployeeID = createdByEmployeeID;
    }

    public String getCreatedByAdministrator() {
        return createdByAdministrator;
    }

    public void setCreatedByAdministrator(String createdByAdministrator) {
        this.createdByAdministrator = createdByAdministrator;
    }

    public String getTimeOffRequestID() {
        return timeOffRequestID;
    }

    public void setTimeOffRequestID(String timeOffRequestID) {
        this.timeOffRequestID = timeOffRequestID;
    }

    public String getTimesheetID() {
        return timesheetID;
    }

    public void setTimesheetID(String timesheetID) {
        this.timesheetID = timesheetID;
    }
}
