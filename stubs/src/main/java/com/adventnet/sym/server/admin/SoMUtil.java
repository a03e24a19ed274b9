// Stand-in for the host: the agent state of a managed computer (table ManagedComputer), written from the module's calls.
package com.adventnet.sym.server.admin;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class SoMUtil {
    private static final SoMUtil INSTANCE = new SoMUtil();

    public static SoMUtil getInstance() {
        return INSTANCE;
    }

    /** True while the computer is managed, its agent installed (MANAGED_STATUS 61). */
    public boolean isAgentInstalled(Long resourceId) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM ManagedComputer WHERE RESOURCE_ID = ? AND MANAGED_STATUS = ?")) {
            ps.setObject(1, resourceId);
            ps.setInt(2, SoMHandler.MANAGED);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1) > 0;
            }
        }
    }
}
