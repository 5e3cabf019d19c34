/*
 * Keeps the signed-in user's workspaces, the selected index and cached time off options in static
 * fields shared across the app, and routes the user to a module screen. Workspaces are appended
 * through add, a selection through setSelectedWorkspace clears the time off cache and immediately
 * opens the first matching module, and logout or clearAll empties the list. Module names are plain
 * strings such as "Pay Statements", produced from server codes by EmployeeModules.fromString and
 * sortModules and matched again by goToFirstAvailableModule.
 */
package com.mirorio.mobile.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.mirorio.mobile.android.activity.DocumentUploadActivity;
import com.mirorio.mobile.android.activity.LoginActivity;
import com.mirorio.mobile.android.activity.PayStatementsActivity;
import com.mirorio.mobile.android.activity.ReceiptUploadActivity;
import com.mirorio.mobile.android.activity.TaxFormActivity;
import com.mirorio.mobile.android.activity.TimeEntryActivity;
import com.mirorio.mobile.android.activity.TimeOffActivity;
import com.mirorio.mobile.android.api.model.TimeOffOptions;
import com.mirorio.mobile.android.api.model.Workspace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Workspaces {
    /**
     * Static and shared by every screen; entries stay in insertion order, so indexes from
     * getAvailableWorkspaceNames match selectedWorkspaceIndex.
     */
    private static ArrayList<Workspace> availableWorkspaces = new ArrayList<>();
    /**
     * A value of -1 means nothing is selected; any index outside the list is treated the same way
     * by getSelectedWorkspace.
     */
    private static int selectedWorkspaceIndex = -1;
    /**
     * Cleared on each workspace switch and on logout, so options loaded for one workspace are not
     * reused for another.
     */
    private static TimeOffOptions timeOffOptions;
    /**
     * The context must be an Activity, because goToFirstAvailableModule casts it before caching
     * the company name.
     */
    public static void setSelectedWorkspace(Context context, int i){
        // Discard time off options cached for the previously selected workspace
        timeOffOptions = null;
        selectedWorkspaceIndex = i;
        goToFirstAvailableModule(context);
    }
    static int getSelectedWorkspaceIndex(){
        return selectedWorkspaceIndex;
    }
    /**
     * With no valid selection this returns a fresh list of "Tax Forms" and "Pay Statements";
     * otherwise it returns the workspace's own module list.
     */
    static ArrayList<String> getAvailableModules(){
        ArrayList<String> modules;
        Workspace selectedWorkspace = getSelectedWorkspace();
        if(selectedWorkspace == null) {
            modules = new ArrayList<>();
            modules.add("Tax Forms");
            modules.add("Pay Statements");
        } else {
            modules = selectedWorkspace.getModules();
        }
        return modules;
    }
    public static Workspace getSelectedWorkspace(){
        if (selectedWorkspaceIndex >= 0 && availableWorkspaces.size() > selectedWorkspaceIndex) {
            return availableWorkspaces.get(selectedWorkspaceIndex);
        }
        return null;
    }

    public static boolean getSelectedWorkspaceIsManger() {
        Workspace workspace = getSelectedWorkspace();
        return workspace != null && workspace.isManager();
    }

    public static ArrayList<String> getAvailableWorkspaceNames(){
        ArrayList<String> availableWorkspaceNames = new ArrayList<>();
        for (Workspace workspace: availableWorkspaces) {
            availableWorkspaceNames.add(workspace.getName());
        }
        return availableWorkspaceNames;
    }
    /**
     * True only for exactly one module named "Tax Forms"; with no selection the default list has
     * two entries, so the result is false.
     */
    public static boolean isYearEndFormsOnlyUser() {
        ArrayList<String> modules = getAvailableModules();
        return modules.size() == 1 && modules.contains("Tax Forms");
    }
    /**
     * The company name is cached first, while the selection is still readable.
     */
    static void goToFirstAvailableModule(Context context) {
        cacheCompanyName((Activity) context);
        Intent destination = null;
        // With no list, an index out of range or a workspace without modules, the tax forms screen
        // is the fallback.
        if (availableWorkspaces.isEmpty() || selectedWorkspaceIndex < 0 ||
                availableWorkspaces.size() <= selectedWorkspaceIndex ||
                availableWorkspaces.get(selectedWorkspaceIndex).getModules().isEmpty()) {
            destination = new Intent(context, TaxFormActivity.class);
        } else {
            // Pay statements win whenever present, whatever their position in the list.
            if (availableWorkspaces.get(selectedWorkspaceIndex).getModules().contains("Pay Statements")) {
                destination = new Intent(context, PayStatementsActivity.class);
            } else {
                // Otherwise the first module decides; a name matching no case leaves destination
                // null, and no screen is started.
                switch (availableWorkspaces.get(selectedWorkspaceIndex).getModules().get(0)) {
                    case "Pay Statements":
                        destination = new Intent(context, PayStatementsActivity.class);
                        break;
                    case "Tax Forms":
                        destination = new Intent(context, TaxFormActivity.class);
                        break;
                    case "Receipt Upload":
                        destination = new Intent(context, ReceiptUploadActivity.class);
                        break;
                    case "Document Upload":
                        destination = new Intent(context, DocumentUploadActivity.class);
                        break;
                    case "Time Entry":
                        destination = new Intent(context, TimeEntryActivity.class);
                        break;
                    case "Time Off":
                        destination = new Intent(context, TimeOffActivity.class);
                        break;
                }
            }
        }
        if (destination != null) {
            // Every screen opened from here is flagged as a first-time login.
            destination.putExtra("firstTimeLogin", true);
            context.startActivity(destination);
        }
    }
    /**
     * No duplicate check; adding the same workspace twice lists it twice.
     */
    public static void add(Workspace workspace){
        availableWorkspaces.add(workspace);
    }
    public static int size(){
        return availableWorkspaces.size();
    }

    /**
     * The company name is cached before the list is cleared, because cacheCompanyName reads the
     * selected workspace, which is gone afterwards. When sp is given, the stored password is
     * removed and RememberMe and isLoggedIn are turned off.
     */
    public static void logout(Activity context, SharedPreferences sp) {
        cacheCompanyName(context);
        timeOffOptions = null;
        availableWorkspaces.clear();
        selectedWorkspaceIndex = -1;
        if (sp != null) {
            SharedPreferences.Editor prefsEditor = sp.edit();
            prefsEditor.putString("Password", null);
            prefsEditor.putBoolean("RememberMe", false);
            prefsEditor.putBoolean("isLoggedIn", false);
            prefsEditor.apply();
        }
        LoginActivity.isLoggedIn = false;
        Intent login = new Intent(context, LoginActivity.class);
        // If a LoginActivity is already in the task, the activities above it are finished instead
        // of stacking a new login screen on top.
        login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(login);
    }

    /**
     * A null context skips caching without error.
     */
    private static void cacheCompanyName(Activity context) {
        if (context == null) {
            return;
        }
        // Cache the selected workspace name under the company code in preferences
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("CompanyPref", Context.MODE_PRIVATE);
        // The code is upper-cased for the key, so "abc" and "ABC" share "CompanyKey=ABC"; a blank
        // code or blank workspace name writes nothing.
        String code = prefs.getString("CompanyCode", "").toUpperCase();
        Workspace selectedWorkspace = getSelectedWorkspace();
        if (selectedWorkspace != null) {
            String name = selectedWorkspace.getName();
            if (code != null && code.trim().length() > 0 && name != null && name.trim().length() > 0) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString("CompanyKey=" + code, name);
                prefsEditor.apply();
            }
        }
    }

    /**
     * Delegates to the enum's natural order, which is declaration order: None, PayStatements,
     * TaxForms, TimeEntry, TimeOff, ReceiptUpload, DocumentUpload.
     */
    public static class EmployeeTaskComparator implements Comparator<EmployeeModules>{
        @Override
        public int compare(EmployeeModules lhs, EmployeeModules rhs) {
            return lhs.compareTo(rhs);
        }
    }
    /**
     * Sorts the caller's list in place, then maps each value to its display name; None has no case
     * and is dropped, so [TimeOff, None, PayStatements] gives ["Pay Statements", "Time Off"].
     */
    public static ArrayList<String> sortModules(ArrayList<Workspaces.EmployeeModules> modules){
        ArrayList<String> moduleNames = new ArrayList<>();
        Collections.sort(modules, new Workspaces.EmployeeTaskComparator());
        for(Workspaces.EmployeeModules module:modules){
            switch (module){
                case PayStatements:
                    moduleNames.add("Pay Statements");
                    break;
                case TaxForms:
                    moduleNames.add("Tax Forms");
                    break;
                case DocumentUpload:
                    moduleNames.add("Document Upload");
                    break;
                case ReceiptUpload:
                    moduleNames.add("Receipt Upload");
                    break;
                case TimeEntry:
                    moduleNames.add("Time Entry");
                    break;
                case TimeOff:
                    moduleNames.add("Time Off");
                    break;
            }
        }
        return moduleNames;
    }
    public enum EmployeeModules{
        None,
        PayStatements,
        TaxForms,
        TimeEntry,
        TimeOff,
        ReceiptUpload,
        DocumentUpload;
        /**
         * Input is trimmed and lower-cased, so " EMP-Paystub" maps to PayStatements; null or any
         * unknown code gives None, and no code here maps to TaxForms.
         */
        public static EmployeeModules fromString(String module){
            if (module != null)
                switch(module.trim().toLowerCase()){
                    case "emp-paystub":
                        return PayStatements;
                    case "emp-exp":
                        return ReceiptUpload;
                    case "emp-asd":
                        return DocumentUpload;
                    case "emp-ate":
                        return TimeEntry;
                    case "emp-timeoff":
                        return TimeOff;
                }
            return None;
        }
    }
    /**
     * Unlike logout, this touches no preferences, cached company name or time off options, and
     * starts no activity.
     */
    public static void clearAll(){
        availableWorkspaces = new ArrayList<>();
        selectedWorkspaceIndex = -1;
    }
    public static TimeOffOptions getTimeOffOptions() {
        return timeOffOptions;
    }
    public static void setTimeOffOptions(TimeOffOptions timeOffOptions) {
        Workspaces.timeOffOptions = timeOffOptions;
    }
}
