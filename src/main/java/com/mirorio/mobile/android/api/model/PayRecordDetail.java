/*
 * Gson-mapped detail view of one pay record that adds, on top of what PayRecord already carries,
 * itemised lists and a matching total for taxes, benefits, deductions and earnings, plus gross and
 * net totals, the pay period dates and two flags. It holds no logic: Gson fills the private fields
 * by their serialized names, and each accessor reads or replaces one field directly. Keys missing
 * from the JSON leave object fields null and the two boolean flags false.
 */
package com.mirorio.mobile.android.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class PayRecordDetail extends PayRecord {

    /**
     * Each category pairs a list of line items with a separate total object; nothing here computes
     * the total or checks it against the list, so both stay as sent.
     */
    @SerializedName("taxes")
    private List<PayRecordAmount> taxes;

    @SerializedName("taxesTotal")
    private PayRecordAmount taxesTotal;

    @SerializedName("benefits")
    private List<PayRecordAmount> benefits;

    @SerializedName("benefitsTotal")
    private PayRecordAmount benefitsTotal;

    @SerializedName("deductions")
    private List<PayRecordAmount> deductions;

    @SerializedName("deductionsTotal")
    private PayRecordAmount deductionsTotal;

    /**
     * Earnings has no total field of its own in this class, unlike the other three lists.
     */
    @SerializedName("earnings")
    private List<PayRecordAmount> earnings;

    @SerializedName("grossWagesTotal")
    private PayRecordAmount grossWagesTotal;

    @SerializedName("netWagesTotal")
    private PayRecordAmount netWagesTotal;

    /**
     * Gson converts these values to Date with the date format configured on the Gson instance
     * doing the parsing, and a value that does not fit that format makes the parse fail.
     */
    @SerializedName("periodStartDate")
    private Date periodStartDate;

    @SerializedName("periodEndDate")
    private Date periodEndDate;

    /**
     * The JSON key is hideBenefits while the field and accessors say benefitsHidden, so the
     * SerializedName string must stay as it is when either side is renamed.
     */
    @SerializedName("hideBenefits")
    private boolean benefitsHidden;

    @SerializedName("isCheck")
    private boolean check;

    public Date getPeriodStartDate() {
        return periodStartDate;
    }

    public void setPeriodStartDate(Date periodStartDate) {
        this.periodStartDate = periodStartDate;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }

    public void setPeriodEndDate(Date periodEndDate) {
        this.periodEndDate = periodEndDate;
    }

    public PayRecordAmount getGrossWagesTotal() {
        return grossWagesTotal;
    }

    public void setGrossWagesTotal(PayRecordAmount grossWagesTotal) {
        this.grossWagesTotal = grossWagesTotal;
    }

    public PayRecordAmount getNetWagesTotal() {
        return netWagesTotal;
    }

    public void setNetWagesTotal(PayRecordAmount netWagesTotal) {
        this.netWagesTotal = netWagesTotal;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it show up in this object.
     */
    public List<PayRecordAmount> getEarnings() {
        return earnings;
    }

    public void setEarnings(List<PayRecordAmount> earnings) {
        this.earnings = earnings;
    }

    public PayRecordAmount getBenefitsTotal() {
        return benefitsTotal;
    }

    public void setBenefitsTotal(PayRecordAmount benefitsTotal) {
        this.benefitsTotal = benefitsTotal;
    }

    public List<PayRecordAmount> getBenefits() {
        return benefits;
    }

    public void setBenefits(List<PayRecordAmount> benefits) {
        this.benefits = benefits;
    }

    public PayRecordAmount getDeductionsTotal() {
        return deductionsTotal;
    }

    public void setDeductionsTotal(PayRecordAmount deductionsTotal) {
        this.deductionsTotal = deductionsTotal;
    }

    public List<PayRecordAmount> getDeductions() {
        return deductions;
    }

    public void setDeductions(List<PayRecordAmount> deductions) {
        this.deductions = deductions;
    }

    public PayRecordAmount getTaxesTotal() {
        return taxesTotal;
    }

    public void setTaxesTotal(PayRecordAmount taxesTotal) {
        this.taxesTotal = taxesTotal;
    }

    public List<PayRecordAmount> getTaxes() {
        return taxes;
    }

    public void setTaxes(List<PayRecordAmount> taxes) {
        this.taxes = taxes;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

	public boolean isBenefitsHidden()
	{
		return benefitsHidden;
	}

	public void setBenefitsHidden(boolean benefitsHidden)
	{
		this.benefitsHidden = benefitsHidden;
	}
}
