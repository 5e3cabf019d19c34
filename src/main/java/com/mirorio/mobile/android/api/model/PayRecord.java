package com.mirorio.mobile.android.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * One pay statement as listed: its id and check date. PayRecordDetail adds the amounts, so no
 * field name of that class may be declared here.
 */
public class PayRecord {

    @SerializedName("payRecordId")
    private int payRecordId;

    @SerializedName("checkDate")
    private Date checkDate;

    public int getPayRecordId() {
        return payRecordId;
    }

    public Date getCheckDate() {
        return checkDate;
    }
}
