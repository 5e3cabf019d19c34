package com.mirorio.mobile.android.api.model;

import com.google.gson.annotations.SerializedName;
import com.mirorio.mobile.android.Workspaces;

/**
 * Contains more detailed permission for a particular module to a manager.
 * We can tell from these properties if the manager should have access to indirect reports and if they may delegate
 * this module to other users.
 */
@SuppressWarnings("unused")
public class ManagerModule {

    @SerializedName("mayManageIndirect")
    private boolean mayManageIndirect;
    @SerializedName("mayDelegate")
    private boolean mayDelegate;
    @SerializedName("moduleID")
    private String moduleId;

    /**
     * Only code in this package can read indirect-management rights or the module, and only it can
     * set any field.
     */
    boolean getMayManageIndirect() {
        return mayManageIndirect;
    }

    void setMayManageIndirect(boolean mayManageIndirect) {
        this.mayManageIndirect = mayManageIndirect;
    }

    public boolean isMayDelegate() {
        return mayDelegate;
    }

    void setMayDelegate(boolean mayDelegate) {
        this.mayDelegate = mayDelegate;
    }

    /**
     * Resolved again from the stored ID on every call. What a null or unknown ID gives depends on
     * Workspaces.EmployeeModules.fromString.
     */
    Workspaces.EmployeeModules getModule() {
        return Workspaces.EmployeeModules.fromString(moduleId);
    }

    public String getModuleId() {
        return moduleId;
    }

    void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

}
