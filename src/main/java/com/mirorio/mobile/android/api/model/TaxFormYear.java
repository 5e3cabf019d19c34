/*
 * Pairs a tax form type with a year, keeping the raw formType string for Gson and a transient
 * parsed copy for code that reads the type.
 */
package com.mirorio.mobile.android.api.model;

import com.google.gson.annotations.SerializedName;

public class TaxFormYear {

    public TaxFormYear()
    {

    }

    /**
     * Sets only the transient formType; formTypeString stays null, and getFormType returns the
     * value passed in.
     */
    public TaxFormYear(TaxFormTypes formType, int year)
    {
        this.formType = formType;
        this.year = year;
    }

    private transient TaxFormTypes formType;

    @SerializedName("formType")
    private String formTypeString;

    /**
     * Updates the raw string and the parsed value together so getFormType cannot return a type
     * from an older string.
     */
    public void setFormTypeString(String formTypeString) {
        this.formTypeString = formTypeString;
        this.formType = TaxFormTypes.fromRawValue(formTypeString);
    }

    public TaxFormTypes getFormType()
    {
        if (this.formType != null) return this.formType;

        return TaxFormTypes.fromRawValue(this.formTypeString);
    }

    @SerializedName("year")
    private int year;


    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public String friendlyName() {
        return Integer.toString(this.year) + " " + this.getFormType().friendlyName();
    }
}
