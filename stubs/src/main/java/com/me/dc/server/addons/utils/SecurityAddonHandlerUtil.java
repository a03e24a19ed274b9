// Stand-in for the host: whether a security add-on's agent is switched off, written from the module's calls.
package com.me.dc.server.addons.utils;

import com.me.ems.framework.featureflags.SecurityAddOnFlags;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityAddonHandlerUtil {

    private static final Logger LOGGER = Logger.getLogger(SecurityAddonHandlerUtil.class.getName());

    /**
     * The agent is off while the add-on does not apply. That rests on the add-on's enabled state,
     * which only the add-on's own pre handling writes; a failure to read it counts as off.
     */
    public boolean isAddonAgentDisabled(String addonName) {
        try {
            return !SecurityAddOnFlags.getInstance().isAddonApplicable(addonName);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the state of add-on " + addonName, ex);
            return true;
        }
    }
}
