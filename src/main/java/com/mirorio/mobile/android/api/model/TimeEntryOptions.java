/*
 * Gson-mapped choices and switches for recording time: the lists of departments, locations,
 * positions and time codes to pick from, default ids for each, custom fields, and flags that turn
 * options and displays on or off. Several Boolean getters replace a missing value with a fixed
 * default, so callers get a usable answer when the server leaves a key out; the lists, default
 * ids, comment condition and allowTravelEntry come back exactly as stored, null included.
 */
package com.mirorio.mobile.android.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TimeEntryOptions {

    @Expose
    @SerializedName("departments")
    private List<IdAndDescription> departments;

    @Expose
    @SerializedName("locations")
    private List<IdAndDescription> locations;

    @Expose
    @SerializedName("positions")
    private List<IdAndDescription> positions;

    @Expose
    @SerializedName("timeCodes")
    private List<IdAndDescription> timeCodes;

    @Expose
    @SerializedName("hasLunchOption")
    private Boolean hasLunchOption;

    @Expose
    @SerializedName("hasTransferOption")
    private Boolean hasTransferOption;

    /**
     * Default ids are Strings even for position, whereas TimeEntryEvent holds positionID as an
     * Integer, so the two types differ when a default position is compared with or copied into an
     * event.
     */
    @Expose
    @SerializedName("defaultDepartmentId")
    private String defaultDepartmentId;

    @Expose
    @SerializedName("defaultLocationId")
    private String defaultLocationId;

    @Expose
    @SerializedName("defaultPositionId")
    private String defaultPositionId;

    @Expose
    @SerializedName("defaultTimeCodeId")
    private String defaultTimeCodeId;

    /**
     * The requireClockInComments key holds a String here, not a flag, and its getter returns it
     * unchanged.
     */
    @Expose
    @SerializedName("requireClockInComments")
    private String requireClockInCommentsCondition;

    @Expose
    @SerializedName("enableTimeClockComments")
    private Boolean enableTimeClockComments;

    @Expose
    @SerializedName("showDepartment")
    private Boolean showDepartment;

    @Expose
    @SerializedName("showLocation")
    private Boolean showLocation;

    @Expose
    @SerializedName("showPosition")
    private Boolean showPosition;

    @Expose
    @SerializedName("customFields")
    private List<EntryCustomField> customFields;

    @Expose
    @SerializedName("allowTravelEntry")
    private Boolean allowTravelEntry;

    public List<IdAndDescription> getDepartments() {
        return departments;
    }

    /**
     * The list setters take ArrayList while the fields and getters use List, so a caller holding
     * another List type has to copy it into an ArrayList first.
     */
    public void setDepartments(ArrayList<IdAndDescription> departments) {
        this.departments = departments;
    }

    public List<IdAndDescription> getLocations() {
        return locations;
    }

    public void setLocations(ArrayList<IdAndDescription> locations) {
        this.locations = locations;
    }

    public List<IdAndDescription> getPositions() {
        return positions;
    }

    public void setPositions(ArrayList<IdAndDescription> positions) {
        this.positions = positions;
    }

    public List<IdAndDescription> getTimeCodes() {
        return timeCodes;
    }

    public void setTimeCodes(ArrayList<IdAndDescription> timeCodes) {
        this.timeCodes = timeCodes;
    }

    /**
     * The ternary unboxes to boolean, so this never returns null: a missing hasLunchOption reads
     * as false, and hasTransferOption below follows the same rule.
     */
    public Boolean getHasLunchOption() {
        return hasLunchOption == null ? false : hasLunchOption;
    }

    public void setHasLunchOption(Boolean hasLunchOption) {
        this.hasLunchOption = hasLunchOption;
    }

    public Boolean getHasTransferOption() {
        return hasTransferOption == null ? false : hasTransferOption;
    }

    public void setHasTransferOption(Boolean hasTransferOption) {
        this.hasTransferOption = hasTransferOption;
    }

    public String getDefaultDepartmentId() {
        return defaultDepartmentId;
    }

    public void setDefaultDepartmentId(String defaultDepartmentId) {
        this.defaultDepartmentId = defaultDepartmentId;
    }

    public String getDefaultLocationId() {
        return defaultLocationId;
    }

    public void setDefaultLocationId(String defaultLocationId) {
        this.defaultLocationId = defaultLocationId;
    }

    public String getDefaultPositionId() {
        return defaultPositionId;
    }

    public void setdefaultPositionId(String defaultPositionId) {
        this.defaultPositionId = defaultPositionId;
    }

    public String getDefaultTimeCodeId() {
        return defaultTimeCodeId;
    }

    public void setDefaultTimeCodeId(String defaultTimeCodeId) {
        this.defaultTimeCodeId = defaultTimeCodeId;
    }

    /**
     * Here null reads as true, the opposite default to the lunch and transfer options, e.g. JSON
     * without enableTimeClockComments or showDepartment turns both on, while {"showDepartment":
     * false} turns only that one off.
     */
    public Boolean getEnableTimeClockComments() {
        return enableTimeClockComments == null ? true : enableTimeClockComments;
    }

    public void setEnableTimeClockComments(Boolean enableTimeClockComments) {
        this.enableTimeClockComments = enableTimeClockComments;
    }

    public String getRequireClockInCommentsCondition() {
        return requireClockInCommentsCondition;
    }

    public void setRequireClockInCommentsCondition(String requireClockInCommentsCondition) {
        this.requireClockInCommentsCondition = requireClockInCommentsCondition;
    }

    public Boolean getShowDepartment() {
        return showDepartment == null ? true : showDepartment;
    }

    public void setShowDepartment(Boolean showDepartment) {
        this.showDepartment = showDepartment;
    }

    public Boolean getShowLocation() {
        return showLocation == null ? true : showLocation;
    }

    public void setShowLocation(Boolean showLocation) {
        this.showLocation = showLocation;
    }

    public Boolean getShowPosition() {
        return showPosition == null ? true : showPosition;
    }

    public void setShowPosition(Boolean showPosition) {
        this.showPosition = showPosition;
    }

    public List<EntryCustomField> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(List<EntryCustomField> customFields) {
        this.customFields = customFields;
    }

    /**
     * Unlike the other flags, allowTravelEntry has no default and can return null, so unboxing it
     * straight to boolean throws NullPointerException when the key was absent.
     */
    public Boolean getAllowTravelEntry() {
        return allowTravelEntry;
    }

    public void setAllowTravelEntry(Boolean allowTravelEntry) {
        this.allowTravelEntry = allowTravelEntry;
    }
}
