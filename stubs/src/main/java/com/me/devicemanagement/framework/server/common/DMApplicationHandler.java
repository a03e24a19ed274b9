// Stand-in for the host: which of the server's applications (modules) are switched on, kept in table DMApplicationStatus, written from the module's calls.
package com.me.devicemanagement.framework.server.common;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class DMApplicationHandler {
    private static final Logger LOGGER = Logger.getLogger("DMApplicationLogger");
    /** The module list the host hands to its web client, refreshed by setDCModulesInExtn. */
    private static volatile List<String> enabledModules = Collections.emptyList();

    public static synchronized void updateDMApplicationStatus(String applicationName, Boolean enabled) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            int updated;
            try (PreparedStatement ps = conn.prepareStatement("UPDATE DMApplicationStatus SET IS_ENABLED = ? WHERE APP_NAME = ?")) {
                ps.setBoolean(1, enabled);
                ps.setString(2, applicationName);
                updated = ps.executeUpdate();
            }
            if (updated == 0) {
                try (PreparedStatement ps = conn.prepareStatement("INSERT INTO DMApplicationStatus (APP_NAME, IS_ENABLED) VALUES (?, ?)")) {
                    ps.setString(1, applicationName);
                    ps.setBoolean(2, enabled);
                    ps.executeUpdate();
                }
            }
        }
        LOGGER.info("Application " + applicationName + " enabled: " + enabled);
    }

    /** Rebuilds the list of switched-on modules from the stored statuses. */
    public static void setDCModulesInExtn() throws Exception {
        List<String> modules = new ArrayList<>();
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT APP_NAME FROM DMApplicationStatus WHERE IS_ENABLED = ? ORDER BY APP_NAME")) {
            ps.setBoolean(1, true);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    modules.add(rs.getString(1));
                }
            }
        }
        enabledModules = Collections.unmodifiableList(modules);
        LOGGER.info("Enabled modules: " + enabledModules);
    }
}
