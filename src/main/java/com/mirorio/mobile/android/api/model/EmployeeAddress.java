/*
 * Holds an employee's address lines, city, state and zip, up to three phone numbers with
 * extensions, and an email, as mapped by Gson. Besides the accessors it has two formatters.
 * addressToString joins the non-blank address parts into a multi-line block. The static
 * getFirstValidPhone picks the first non-blank of three phones and adds that phone's extension.
 * Both treat null and whitespace-only strings as absent and never return null; when nothing is
 * present, each returns an empty string.
 */
package com.mirorio.mobile.android.api.model;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class EmployeeAddress {

    /**
     * A primitive int, so when the key is missing from the JSON it stays 0.
     */
    @SerializedName("employeeID")
    private int employeeID;

    @SerializedName("employeeAddressID")
    private String employeeAddressID;

    @SerializedName("addressOne")
    private String addressOne;

    @SerializedName("addressTwo")
    private String addressTwo;

    @SerializedName("addressThree")
    private String addressThree;

    @SerializedName("city")
    private String city;

    @SerializedName("state")
    private String state;

    @SerializedName("zipCode")
    private String zipCode;

    @SerializedName("phoneOne")
    private String phoneOne;

    @SerializedName("phoneOneExtension")
    private String phoneOneExtension;

    @SerializedName("phoneTwo")
    private String phoneTwo;

    @SerializedName("phoneTwoExtension")
    private String phoneTwoExtension;

    @SerializedName("phoneThree")
    private String phoneThree;

    @SerializedName("phoneThreeExtension")
    private String phoneThreeExtension;

    @SerializedName("email")
    private String email;

    public int getEmployeeID() {
        return employeeID;
    }

    public void setEmployeeID(int employeeID) {
        this.employeeID = employeeID;
    }

    public String getEmployeeAddressID() {
        return employeeAddressID;
    }

    public void setEmployeeAddressID(String employeeAddressID) {
        this.employeeAddressID = employeeAddressID;
    }

    public String getAddressOne() {
        return addressOne;
    }

    public void setAddressOne(String addressOne) {
        this.addressOne = addressOne;
    }

    public String getAddressTwo() {
        return addressTwo;
    }

    public void setAddressTwo(String addressTwo) {
        this.addressTwo = addressTwo;
    }

    public String getAddressThree() {
        return addressThree;
    }

    public void setAddressThree(String addressThree) {
        this.addressThree = addressThree;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getPhoneOne() {
        return phoneOne;
    }

    public void setPhoneOne(String phoneOne) {
        this.phoneOne = phoneOne;
    }

    public String getPhoneOneExtension() {
        return phoneOneExtension;
    }

    public void setPhoneOneExtension(String phoneOneExtension) {
        this.phoneOneExtension = phoneOneExtension;
    }

    public String getPhoneTwo() {
        return phoneTwo;
    }

    public void setPhoneTwo(String phoneTwo) {
        this.phoneTwo = phoneTwo;
    }

    public String getPhoneTwoExtension() {
        return phoneTwoExtension;
    }

    public void setPhoneTwoExtension(String phoneTwoExtension) {
        this.phoneTwoExtension = phoneTwoExtension;
    }

    public String getPhoneThree() {
        return phoneThree;
    }

    public void setPhoneThree(String phoneThree) {
        this.phoneThree = phoneThree;
    }

    public String getPhoneThreeExtension() {
        return phoneThreeExtension;
    }

    public void setPhoneThreeExtension(String phoneThreeExtension) {
        this.phoneThreeExtension = phoneThreeExtension;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Writes up to three street lines, then city, ", state" and " zip" on the final line. Each
     * part after the first writes its separator whenever the part itself is present, even if
     * earlier parts were blank. So a blank addressOne with a present addressTwo starts the text
     * with a newline. Example: "1 Main St", city "Springfield", state "IL", zip "62701" gives "1
     * Main St\nSpringfield, IL 62701".
     */
    public String addressToString() {
        StringBuilder sb = new StringBuilder();
        // trim() is used only for the blank test; the appended value keeps its original spacing.
        if (addressOne != null && addressOne.trim().length() > 0) {
            sb.append(addressOne);
        }
        if (addressTwo != null && addressTwo.trim().length() > 0) {
            sb.append("\n");
            sb.append(addressTwo);
        }
        if (addressThree != null && addressThree.trim().length() > 0) {
            sb.append("\n");
            sb.append(addressThree);
        }
        if (city != null && city.trim().length() > 0) {
            sb.append("\n");
            sb.append(city);
        }
        // If city is blank, the state follows the last street line directly, e.g. "1 Main St, IL".
        if (state != null && state.trim().length() > 0) {
            sb.append(", ");
            sb.append(state);
        }
        if (zipCode != null && zipCode.trim().length() > 0) {
            sb.append(" ");
            sb.append(zipCode);
        }

        return sb.toString();
    }

    /**
     * Static, so callers can pass any three phone/extension pairs, not only this object's fields.
     * Earlier phones win: phone1 is used whenever it is non-blank, even if later phones are set
     * too. Only the chosen phone's extension is added, and an extension whose phone is blank is
     * ignored. Example: phone1 "" with phone2 "555-0100" and extension "12" gives "555-0100 (ext:
     * 12)".
     */
    public static String getFirstValidPhone(String phone1, String phone1Extension,
                                            String phone2, String phone2Extension,
                                            String phone3, String phone3Extension){

        // Starting from the empty string makes that the result when all three phones are blank, so
        // the method never returns null.
        String validPhone = "";

        if(phone1 != null && phone1.trim().length() > 0){
            validPhone = phone1;
            if(phone1Extension != null && phone1Extension.trim().length() > 0){
                validPhone += " (ext: " + phone1Extension + ")";
            }
        } else if (phone2 != null && phone2.trim().length() > 0){
            validPhone = phone2;
            if(phone2Extension != null && phone2Extension.trim().length() > 0){
                validPhone += " (ext: " + phone2Extension + ")";
            }
        } else if (phone3 != null && phone3.trim().length() > 0){
            validPhone = phone3;
            if(phone3Extension != null && phone3Extension.trim().length() > 0){
                validPhone += " (ext: " + phone3Extension + ")";
            }
        }

        return validPhone;
    }
}
