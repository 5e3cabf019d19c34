package com.mirorio.mobile.android.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * The basic employee fields shared by the richer employee models. Subclasses must not declare
 * these names again unless their Gson skips superclass duplicates.
 */
public class Employee {

    /**
     * Primitive, so it reads 0 when the JSON has no employeeID.
     */
    @SerializedName("employeeID")
    private int employeeID;

    @SerializedName("firstName")
    private String firstName;

    @SerializedName("lastName")
    private String lastName;

    public int getEmployeeID() {
        return employeeID;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * First and last name joined by a space. A null part is left out, so the result is never
     * null and has no stray space.
     */
    public String getFullName() {
        String first = firstName == null ? "" : firstName;
        String last = lastName == null ? "" : lastName;
        return (first + " " + last).trim();
    }
}
