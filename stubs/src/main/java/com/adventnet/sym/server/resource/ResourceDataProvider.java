// Stand-in for the host: names and types of the host's resources (table Resource: computers, users, custom groups), written from the module's calls.
package com.adventnet.sym.server.resource;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ResourceDataProvider {

    /** The resource's name, or null for an unknown resource. */
    public static String getResourceName(Long resourceId) {
        Object name = readColumn("NAME", resourceId);
        return name == null ? null : name.toString();
    }

    /** The resource's type: 1 user, 2 computer, 101 custom group; -1 for an unknown resource. */
    public static int getResourceType(Long resourceId) {
        Object type = readColumn("RESOURCE_TYPE", resourceId);
        return type == null ? -1 : ((Number) type).intValue();
    }

    private static Object readColumn(String column, Long resourceId) {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT " + column + " FROM Resource WHERE RESOURCE_ID = ?")) {
            ps.setObject(1, resourceId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Cannot read " + column + " of resource " + resourceId, ex);
        }
    }
}
