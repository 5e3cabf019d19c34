package com.mirorio.mobile.android.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * One employee's profile: job placement, key dates, home address and emergency contact. Each
 * placement comes as a raw code plus an optional friendly name.
 */
public class EmployeeProfile extends EmployeeFull {

    @SerializedName("hireDate")
    private Date hireDate;

    @SerializedName("birthDate")
    private Date birthDate;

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

    @SerializedName("supervisorFullName")
    private String supervisorFullName;

    @SerializedName("address")
    private EmployeeAddress address;

    @SerializedName("emergencyContact")
    private EmployeeContact emergencyContact;

    public Date getHireDate() {
        return hireDate;
    }

    public void setHireDate(Date hireDate) {
        this.hireDate = hireDate;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocationFriendlyName() {
        return locationFriendlyName;
    }

    public void setLocationFriendlyName(String locationFriendlyName) {
        this.locationFriendlyName = locationFriendlyName;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getDepartmentFriendlyName() {
        return departmentFriendlyName;
    }

    public void setDepartmentFriendlyName(String departmentFriendlyName) {
        this.departmentFriendlyName = departmentFriendlyName;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getPositionFriendlyName() {
        return positionFriendlyName;
    }

    public void setPositionFriendlyName(String positionFriendlyName) {
        this.positionFriendlyName = positionFriendlyName;
    }

    public String getSupervisorFullName() {
        return supervisorFullName;
    }

    public void setSupervisorFullName(String supervisorFullName) {
        this.supervisorFullName = supervisorFullName;
    }

    public EmployeeAddress getAddress() {
        return address;
    }

    public void setAddress(EmployeeAddress address) {
        this.address = address;
    }

    public EmployeeContact getEmergencyContact() {
        return emergencyContact;
    }

    public void setEmergencyContact(EmployeeContact emergencyContact) {
        this.emergencyContact = emergencyContact;
    }
}
