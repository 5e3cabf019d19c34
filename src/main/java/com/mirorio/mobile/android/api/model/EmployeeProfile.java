/*
 * Gson fills the profile fields from a profile response, on top of the ID, names and native ID
 * inherited from EmployeeFull and Employee, so profiles sort by name like other employees. The
 * address and the emergency contact arrive as nested objects and are parsed into their own model
 * classes. Each getter returns its field as parsed, null when the JSON left it out.
 */
package com.mirorio.mobile.android.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * One employee's profile: job placement, key dates, home address and emergency contact. Each
 * placement comes as a raw code plus an optional friendly name.
 */
public class EmployeeProfile extends EmployeeFull {

    /**
     * No field name here may repeat one from EmployeeFull or Employee. The Gson instance in use
     * turns the date text into a Date.
     */
    @SerializedName("hireDate")
    private Date hireDate;

    @SerializedName("birthDate")
    private Date birthDate;

    /**
     * The raw code. The friendly name beside it is optional, so a caller showing it must handle
     * null.
     */
    @SerializedName("location")
    private String location;

    @SerializedName("locationFriendlyName")
    private String locationFriendlyName;

    @SerializedName("department")
    private String department;

    @SerializedName("departmentFriendlyName")
    private String departmentFriendlyName;

    @SerializedName("position")
    private String position;

    @SerializedName("positionFriendlyName")
    private String positionFriendlyName;

    /**
     * Arrives as one ready-made string, unlike the employee's own name parts that getFullName
     * joins.
     */
    @SerializedName("supervisorFullName")
    private String supervisorFullName;

    @SerializedName("address")
    private EmployeeAddress address;

    @SerializedName("emergencyContact")
    private EmployeeContact emergencyContact;

    public Date getHireDate() {
        return hireDate;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public String getLocation() {
        return location;
    }

    public String getLocationFriendlyName() {
        return locationFriendlyName;
    }

    public String getDepartment() {
        return department;
    }

    public String getDepartmentFriendlyName() {
        return departmentFriendlyName;
    }

    public String getPosition() {
        return position;
    }

    public String getPositionFriendlyName() {
        return positionFriendlyName;
    }

    public String getSupervisorFullName() {
        return supervisorFullName;
    }

    public EmployeeAddress getAddress() {
        return address;
    }

    public EmployeeContact getEmergencyContact() {
        return emergencyContact;
    }
}
