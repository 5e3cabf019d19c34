/*
 * Describes one workspace for the signed-in user: its name and IDs, enabled modules, manager
 * rights, theme colours, the time-off balance flag, inactivity timeout and the logged-in Employee.
 * fromJsonElement is the main way in: it reads each value by hand through JsonUtils, filters and
 * sorts modules and builds ManagerModule entries. It then hands the same JSON object to Gson to
 * build the Employee. Most setters are private, so most fields can only be filled by parsing, and
 * getMayManageIndirect combines the workspace-wide flag with the per-module flag.
 */
package com.mirorio.mobile.android.api.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.mirorio.mobile.android.JsonUtils;
import com.mirorio.mobile.android.Workspaces;
import com.mirorio.mobile.android.api.APIManager;

import java.util.ArrayList;

public class Workspace {
    @SerializedName("name")
    private String name;

    @SerializedName("employeeID")
    private int employeeID;

    @Deprecated
    @SerializedName("workspaceToken")
    private String token;

    @SerializedName("workspaceID")
    private int workspaceID;

    @SerializedName("modules")
    private ArrayList<String> modules;

    @SerializedName("showManagerCenter")
    private boolean managerCenterVisible;

    @SerializedName("isManager")
    private boolean isManager;

    @SerializedName("mayManageIndirect")
    private boolean mayManageIndirect;

    @SerializedName("colorThemePrimary")
    private String colorThemePrimary;

    @SerializedName("colorThemeSecondary")
    private String colorThemeSecondary;

    @SerializedName("colorThemeManager")
    private String colorThemeManager;

    @SerializedName("managerModules")
    private ArrayList<ManagerModule> managerModules;

    @SerializedName("showTimeOffAvailableBalance")
    private boolean showTimeOffAvailableBalance;

    @SerializedName("inactivityTimeout")
    private int inactivityTimeout;

    private Employee loggedInEmployee;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getWorkspaceID() {
        return workspaceID;
    }

    private void setWorkspaceID(int workspaceID) {
        this.workspaceID = workspaceID;
    }

    /**
     * Returns a new list on each call, so changes made by the caller do not reach the stored
     * modules.
     */
    public ArrayList<String> getModules() {
        return new ArrayList<>(modules);
    }

    public int getEmployeeID() {
        return employeeID;
    }

    public void setEmployeeID(int employeeID) {
        this.employeeID = employeeID;
    }

    private void setModules(ArrayList<String> modules) {
        this.modules = modules;
    }

    public boolean isManager() {
        return isManager;
    }

    private void setIsManager(boolean isManager) {
        this.isManager = isManager;
    }

    public boolean isManagerCenterVisible() {
        return managerCenterVisible;
    }

    private void setManagerCenterVisible(boolean managerCenterVisible) {
        this.managerCenterVisible = managerCenterVisible;
    }

    /**
     * True only when both the workspace-level mayManageIndirect flag and the first ManagerModule
     * whose module equals masterModule say so; with no matching entry or a null list, the module
     * part stays false. Example: mayManageIndirect true and the matching module's flag false gives
     * false, while both true gives true.
     */
    public boolean getMayManageIndirect(Workspaces.EmployeeModules masterModule) {
        boolean mayManageIndirectModule = false;

        // The first manager module matching the requested module decides
        if (managerModules != null) {
            for (ManagerModule managerModule : managerModules) {
                if (managerModule.getModule() == masterModule) {
                    mayManageIndirectModule = managerModule.getMayManageIndirect();
                    break;
                }
            }
        }

        return mayManageIndirect && mayManageIndirectModule;
    }

    private void setMayManageIndirect(boolean mayManageIndirect) {
        this.mayManageIndirect = mayManageIndirect;
    }

    public Employee getLoggedInEmployee() {
        return loggedInEmployee;
    }

    private void setLoggedInEmployee(Employee loggedInEmployee) {
        this.loggedInEmployee = loggedInEmployee;
    }

    public String getColorThemePrimary() {
        return colorThemePrimary;
    }

    private void setColorThemePrimary(String colorThemePrimary) {
        this.colorThemePrimary = colorThemePrimary;
    }

    public String getColorThemeSecondary() {
        return colorThemeSecondary;
    }

    private void setColorThemeSecondary(String colorThemeSecondary) {
        this.colorThemeSecondary = colorThemeSecondary;
    }

    public String getColorThemeManager() {
        return colorThemeManager;
    }

    private void setColorThemeManager(String colorThemeManager) {
        this.colorThemeManager = colorThemeManager;
    }

    /**
     * Unlike getModules, this returns the stored list itself, so changes made through it affect
     * this workspace.
     */
    public ArrayList<ManagerModule> getManagerModules() {
        return managerModules;
    }

    private void setManagerModules(ArrayList<ManagerModule> managerModules) {
        this.managerModules = managerModules;
    }

    public int getInactivityTimeout() {
        return inactivityTimeout;
    }

    private void setInactivityTimeout(int inactivityTimeout) {
        this.inactivityTimeout = inactivityTimeout;
    }

    /**
     * Returns null unless element is a non-null JSON object; otherwise it always returns a
     * Workspace, with missing keys left to whatever JsonUtils returns for them.
     */
    public static Workspace fromJsonElement(JsonElement element) {
        Workspace ws = null;

        if (element != null && !element.isJsonNull() && element.isJsonObject()) {
            JsonObject jo = element.getAsJsonObject();
            if (jo != null && !jo.isJsonNull()) {
                ws = new Workspace();

                // The name comes from the workspaceName key here, not from the name key on the
                // field's annotation, because this method reads keys by hand.
                ws.setName(JsonUtils.getString(element, "workspaceName"));
                ws.setWorkspaceID(JsonUtils.getInt(element, "workspaceID"));
                ws.setEmployeeID(JsonUtils.getInt(element, "employeeID"));

                ArrayList<Workspaces.EmployeeModules> modulesList = new ArrayList<>();

                // Always add the TaxForms module
                modulesList.add(Workspaces.EmployeeModules.TaxForms);

                // Module entries are kept only when they are non-null primitives that fromString
                // maps to something other than None; other entries are dropped rather than failing
                // the parse.
                JsonElement modulesEl = jo.get("modules");
                if (modulesEl != null && !modulesEl.isJsonNull() && modulesEl.isJsonArray()) {
                    for (JsonElement modEl : modulesEl.getAsJsonArray()) {
                        if (!modEl.isJsonNull() && modEl.isJsonPrimitive()) {
                            String val = modEl.getAsString();
                            Workspaces.EmployeeModules m = Workspaces.EmployeeModules.fromString(val);
                            if (m != Workspaces.EmployeeModules.None) {
                                modulesList.add(m);
                            }
                        }
                    }
                }

                // Sorting happens after TaxForms and the parsed modules are all in the list, so
                // TaxForms' final position depends on sortModules, not on being added first.
                ws.setModules(Workspaces.sortModules(modulesList));

                ArrayList<ManagerModule> managerModulesList = new ArrayList<>();
                JsonElement managerModulesEl = jo.get("managerModules");
                if (managerModulesEl != null && !managerModulesEl.isJsonNull() && managerModulesEl.isJsonArray()) {
                    // Each array item is read for moduleID, mayViewIndirectSubordinates and
                    // mayDelegate; the key for the indirect flag differs from the workspace-level
                    // mayManageIndirect key.
                    for (JsonElement modEl : managerModulesEl.getAsJsonArray()) {
                        ManagerModule mod = new ManagerModule();
                        mod.setModuleId(JsonUtils.getString(modEl, "moduleID"));
                        mod.setMayManageIndirect(JsonUtils.getBool(modEl, "mayViewIndirectSubordinates"));
                        mod.setMayDelegate(JsonUtils.getBool(modEl, "mayDelegate"));

                        // Entries whose module resolves to None are dropped, so
                        // getMayManageIndirect never matches them.
                        if (mod.getModule() != Workspaces.EmployeeModules.None) {
                            managerModulesList.add(mod);
                        }
                    }
                }
                // Set even when the key is missing, so managerModules is an empty list rather than
                // null after parsing.
                ws.setManagerModules(managerModulesList);

                ws.setIsManager(JsonUtils.getBool(element, "isManager"));
                ws.setManagerCenterVisible(JsonUtils.getBool(element, "showManagerCenter"));
                ws.setMayManageIndirect(JsonUtils.getBool(element, "mayManageIndirect"));

                ws.setColorThemeManager(JsonUtils.getString(element, "colorThemeManager"));
                ws.setColorThemePrimary(JsonUtils.getString(element, "colorThemePrimary"));
                ws.setColorThemeSecondary(JsonUtils.getString(element, "colorThemeSecondary"));

                // Passes an extra true argument, which no other getBool call here does;
                // hideTimeOffAvailableBalance later reports the inverse of the stored value.
                ws.setShowTimeOffAvailableBalance(JsonUtils.getBool(element, "showTimeOffAvailableBalance", true));
                ws.setInactivityTimeout(JsonUtils.getInt(element, "inactivityTimeout"));

                // The Employee is mapped from the same JSON object as the workspace, so its fields
                // come from keys at the workspace's top level.
                Employee employee = APIManager.gson.fromJson(jo, Employee.class);
                ws.setLoggedInEmployee(employee);
            }
        }

        return ws;
    }

    public boolean hideTimeOffAvailableBalance() {
        return !showTimeOffAvailableBalance;
    }

    private void setShowTimeOffAvailableBalance(boolean showTimeOffAvailableBalance)
    {
        this.showTimeOffAvailableBalance = showTimeOffAvailableBalance;
    }
}
