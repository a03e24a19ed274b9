// Stand-in for the host: the security add-on flags: the licence answer (always "not licensed") and whether an add-on is in force, written from the module's calls.
package com.me.ems.framework.featureflags;

import com.adventnet.sym.server.admin.CustomerInfoUtil;

public class SecurityAddOnFlags {
    private static final SecurityAddOnFlags INSTANCE = new SecurityAddOnFlags();
    private static final String APPLICATION_CONTROL = "ApplicationControl";

    public static SecurityAddOnFlags getInstance() {
        return INSTANCE;
    }

    /** The licence answer of this host: no add-on is ever licensed. */
    public boolean isAddonLicensed(String addonName) {
        return false;
    }

    /**
     * Whether the add-on is in force: its enabled state as the add-on's own handler last wrote it
     * (for ApplicationControl the customer parameter ACP_ADDON_ENABLED, written only by
     * AppCtrlAddonHandler.addOnPreHandling); disabled until then. Other add-ons have no state here.
     */
    public boolean isAddonApplicable(String addonName) {
        return APPLICATION_CONTROL.equals(addonName) && CustomerInfoUtil.isACPAddonEnabled();
    }

    /** This host runs no free edition of the security add-ons. */
    public boolean isSecurityFreeEdition() {
        return false;
    }
}
