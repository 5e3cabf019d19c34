/*
 * Holds the relative endpoint paths as package-private string constants; none has a leading slash.
 */
package com.mirorio.mobile.android.api;

/**
 * Container for the API endpoints that can be called.
 */

final class APIEndpoint {
    static final String CompanyCodesV2 = "v2/sso/company-codes";
    static final String CompanyCodesSearchV2 = "v2/sso/company-codes/search";
    static final String SSOAccounts = "sso/accounts";
    static final String Login = "employee/token";
    static final String UnMigratedLogin = "token";
    static final String Employees = "Employees";
    /**
     * GsApi repeats this path as a literal in its own annotations, so editing this constant does
     * not change those calls.
     */
    static final String TimeOffRequests = "TimeOff/Requests";
    static final String ClockedInTimeEntryEvents = "TimeEntry/Events/ClockedIn";
    static final String TimeEntryEvents = "TimeEntry/Events";
    static final String TimeEntryOptions = "TimeEntry/Options";
    static final String TaxForms = "PayHistory/TaxForms";
    static final String TaskList = "Notifications/Tasks";
}
