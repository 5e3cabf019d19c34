package com.mirorio.mobile.android.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * An employee as listed for managers, with the payroll system's own employee number. The natural
 * order is by last name, then first name, ignoring case; both names must be non-null to compare.
 */
public class EmployeeFull extends Employee implements Comparable<EmployeeFull> {

    @SerializedName("nativeID")
    private String nativeID;

    public String getNativeID() {
        return nativeID;
    }

    @Override
    public int compareTo(EmployeeFull other) {
        int result = getLastName().compareToIgnoreCase(other.getLastName());
        if (result == 0) {
            result = getFirstName().compareToIgnoreCase(other.getFirstName());
        }
        return result;
    }
}
