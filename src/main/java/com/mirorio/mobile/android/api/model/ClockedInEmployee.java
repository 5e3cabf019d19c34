/*
 * Extends Employee with the time of the last clock-in and its time code, both read from JSON by
 * Gson, and adds a comparator for ordering such employees.
 */
package com.mirorio.mobile.android.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.Comparator;
import java.util.Date;

public class ClockedInEmployee extends Employee {
    @SerializedName("lastClockIn")
    private Date lastClockIn;
    @SerializedName("timeCodeID")
    private String timeCodeID;

    public Date getLastClockIn() {
        return lastClockIn;
    }

    public void setLastClockIn(Date lastClockIn) {
        this.lastClockIn = lastClockIn;
    }

    public String getTimeCodeID() {
        return timeCodeID;
    }

    public void setTimeCodeID(String timeCodeID) {
        this.timeCodeID = timeCodeID;
    }

    public static class ClockedInEmployeeComparator implements Comparator<ClockedInEmployee> {

        @Override
        public int compare(ClockedInEmployee o1, ClockedInEmployee o2) {
            // The arguments are swapped so the latest clock-in sorts first, e.g. 9:00 before 8:00.
            // Both lastClockIn values must be non-null.
            return o2.getLastClockIn().compareTo(o1.getLastClockIn());
        }
    }
}
