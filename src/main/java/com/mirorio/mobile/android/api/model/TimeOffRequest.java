/*
 * Carries one time-off request between JSON, via Gson and the @SerializedName keys, and Android
 * Parcels, so it can be passed between components. writeToParcel and the private Parcel
 * constructor must handle the same fields in the same order, because a Parcel is read back by
 * position. CREATOR is what the platform calls to rebuild instances from that stream. The three
 * dates travel as epoch milliseconds with 0 meaning null, while the boxed Float and Boolean fields
 * use writeValue and readValue so that null survives the round trip.
 */
package com.mirorio.mobile.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class TimeOffRequest implements Parcelable {

    @SerializedName("guid")
    private String guid;

    /**
     * The JSON key is employeeId while the field and its accessors spell it employeeID; as a
     * primitive it reads as 0 when the key is absent.
     */
    @SerializedName("employeeId")
    private int employeeID;

    @SerializedName("employeeName")
    private String employeeName;

    @SerializedName("timeOffCode")
    private String timeOffCode;

    @SerializedName("timeOffCodeFriendlyName")
    private String timeOffCodeFriendlyName;

    @SerializedName("startDate")
    private Date startDate;

    @SerializedName("startTime")
    private Date startTime;

    @SerializedName("endDate")
    private Date endDate;

    /**
     * Boxed rather than primitive so an absent value stays null instead of 0, which the Parcel
     * code preserves.
     */
    @SerializedName("availableBalance")
    private Float availableBalance;

    @SerializedName("timeOffHours")
    private Float timeOffHours;

    @SerializedName("comments")
    private String comments;

    @SerializedName("reviewStatus")
    private String reviewStatus;

    @SerializedName("reviewComments")
    private String reviewComments;

    /**
     * Boxed Boolean, so it has three states: true, false and unset (null).
     */
    @SerializedName("acceptDuplicateRequests")
    private Boolean acceptDuplicateRequests;

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Float getTimeOffHours() {
        return timeOffHours;
    }

    public void setTimeOffHours(Float timeOffHours) {
        this.timeOffHours = timeOffHours;
    }

    public String getTimeOffCode() {
        return timeOffCode;
    }

    public void setTimeOffCode(String timeOffCode) {
        this.timeOffCode = timeOffCode;
    }

    public String getTimeOffCodeFriendlyName() {
        return timeOffCodeFriendlyName;
    }

    public void setTimeOffCodeFriendlyName(String timeOffCodeFriendlyName) {
        this.timeOffCodeFriendlyName = timeOffCodeFriendlyName;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public int getEmployeeID() {
        return employeeID;
    }

    public void setEmployeeID(int employeeID) {
        this.employeeID = employeeID;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }

    public Float getAvailableBalance() {
        return availableBalance;
    }

    public void setAvailableBalance(Float availableBalance) {
        this.availableBalance = availableBalance;
    }

    public String getReviewComments() {
        return reviewComments;
    }

    public void setReviewComments(String reviewComments) {
        this.reviewComments = reviewComments;
    }

    public String getReviewStatus() {
        return reviewStatus;
    }

    public void setReviewStatus(String reviewStatus) {
        this.reviewStatus = reviewStatus;
    }

    public Boolean getAcceptDuplicateRequests() {
        return acceptDuplicateRequests;
    }

    public void setAcceptDuplicateRequests(Boolean acceptDuplicateRequests) {
        this.acceptDuplicateRequests = acceptDuplicateRequests;
    }

    /**
     * Required by Parcelable: createFromParcel delegates to the private constructor, and newArray
     * gives a typed array of nulls of the given size.
     */
    public static final Creator<TimeOffRequest> CREATOR = new Creator<TimeOffRequest>() {

        public TimeOffRequest createFromParcel(Parcel in) {
            return new TimeOffRequest(in);
        }

        public TimeOffRequest[] newArray(int size) {
            return new TimeOffRequest[size];
        }
    };

    /**
     * Public no-argument constructor for Gson and for callers that fill the request through
     * setters.
     */
    public TimeOffRequest() {
    }

    private TimeOffRequest(Parcel in) {
        this.guid = in.readString();
        this.employeeID = in.readInt();
        this.employeeName = in.readString();
        this.timeOffCode = in.readString();
        this.timeOffCodeFriendlyName = in.readString();
        // All three longs are read before any is checked, matching the three writeLong calls in
        // writeToParcel.
        long startDateMillis = in.readLong();
        long startTimeMillis = in.readLong();
        long endDateMillis = in.readLong();
        // 0 stands for null on the wire, so a Date at exactly epoch millisecond 0 also comes back
        // as null.
        if (startDateMillis != 0)
            this.startDate = new Date(startDateMillis);
        if (startTimeMillis != 0)
            this.startTime = new Date(startTimeMillis);
        if (endDateMillis != 0)
            this.endDate = new Date(endDateMillis);
        // These are written as values, so a null comes back null.
        this.availableBalance = (Float) in.readValue(Float.class.getClassLoader());
        this.timeOffHours = (Float) in.readValue(Float.class.getClassLoader());
        this.comments = in.readString();
        this.reviewStatus = in.readString();
        this.reviewComments = in.readString();
        this.acceptDuplicateRequests = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Returns 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here defines the wire layout; adding or moving a field means changing the
     * constructor above at the same position, or every later read shifts.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.guid);
        out.writeInt(this.employeeID);
        out.writeString(this.employeeName);
        out.writeString(this.timeOffCode);
        out.writeString(this.timeOffCodeFriendlyName);
        // A null Date is written as 0 so each of the three slots always takes one long; for
        // example, a null startDate writes 0 and the reader leaves startDate null.
        if (this.getStartDate() != null)
            out.writeLong(this.startDate.getTime());
        else
            out.writeLong(0);
        if (this.getStartTime() != null)
            out.writeLong(this.startTime.getTime());
        else
            out.writeLong(0);
        if (this.getEndDate() != null)
            out.writeLong(this.endDate.getTime());
        else
            out.writeLong(0);
        out.writeValue(this.availableBalance);
        out.writeValue(this.timeOffHours);
        out.writeString(this.comments);
        out.writeString(this.reviewStatus);
        out.writeString(this.reviewComments);
        out.writeValue(this.acceptDuplicateRequests);
    }
}
