package com.mirorio.mobile.android.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * A contact person with a home and a work phone, each with its own extension, all as text.
 */
public class EmployeeContact {

    @SerializedName("name")
    private String name;

    @SerializedName("homePhone")
    private String homePhone;

    @SerializedName("homePhoneExtension")
    private String homePhoneExtension;

    @SerializedName("workPhone")
    private String workPhone;

    @SerializedName("workPhoneExtension")
    private String workPhoneExtension;

    public String getName() {
        return name;
    }

    public String getHomePhone() {
        return homePhone;
    }

    public String getHomePhoneExtension() {
        return homePhoneExtension;
    }

    public String getWorkPhone() {
        return workPhone;
    }

    public String getWorkPhoneExtension() {
        return workPhoneExtension;
    }
}
