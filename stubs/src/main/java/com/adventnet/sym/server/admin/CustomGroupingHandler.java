// Stand-in for the host: the customer's built-in "all managed computers" group (CustomGroup category 10), written from the module's calls.
package com.adventnet.sym.server.admin;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class CustomGroupingHandler {
    private static final int ALL_MANAGED_CATEGORY = 10;

    /** The ID of the customer's all-managed group of that group type (1 computers, 2 users), or -1 when it has none. */
    public static Long getAllManagedGroupResourceId(Long customerId, int groupType) {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT cg.RESOURCE_ID FROM CustomGroup cg JOIN Resource r ON r.RESOURCE_ID = cg.RESOURCE_ID"
                     + " WHERE r.CUSTOMER_ID = ? AND cg.GROUP_CATEGORY = ? AND cg.GROUP_TYPE = ? ORDER BY cg.RESOURCE_ID")) {
            ps.setObject(1, customerId);
            ps.setInt(2, ALL_MANAGED_CATEGORY);
            ps.setInt(3, groupType);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : -1L;
            }
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot read the all-managed group of customer " + customerId, ex);
        }
    }
}
