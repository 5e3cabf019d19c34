/*
 * Receives the result of GsApi's profile-picture upload: a single string that Gson reads from the
 * profilePictureCDNThumbnail key.
 */
package com.mirorio.mobile.android.api.model;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class EmployeeProfilePicture {
    @SerializedName("profilePictureCDNThumbnail")
    private String profilePictureCDNThumbnail;

    public String getProfilePictureCDNThumbnail() {
        return profilePictureCDNThumbnail;
    }

    public void setProfilePictureCDNThumbnail(String profilePictureCDNThumbnail) {
        this.profilePictureCDNThumbnail = profilePictureCDNThumbnail;
    }
}
