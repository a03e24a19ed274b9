// Stand-in for the host: which of the server's applications (modules) are switched on, kept in table DMApplicationStatus, written from the module's calls.
package com.me.devicemanagement.framework.server.common;

import host.HostDB;

import java.util.logging.Logger;

public class DMApplicationHandler {
    private static final Logger LOGGER = Logger.getLogger("DMApplicationLogger");

    public static synchronized void updateDMApplicationStatus(String applicationName, Boolean enabled) throws Exception {
        HostDB.updateOrInsert("UPDATE DMApplicationStatus SET IS_ENABLED = ? WHERE APP_NAME = ?", new Object[]{enabled, applicationName},
                "INSERT INTO DMApplicationStatus (APP_NAME, IS_ENABLED) VALUES (?, ?)", applicationName, enabled);
        LOGGER.info("Application " + applicationName + " enabled: " + enabled);
    }

    /** Reads the switched-on modules from the stored statuses and logs them. */
    public static void setDCModulesInExtn() throws Exception {
        LOGGER.info("Enabled modules: " + HostDB.column("SELECT APP_NAME FROM DMApplicationStatus WHERE IS_ENABLED = ? ORDER BY APP_NAME", true));
    }
}
