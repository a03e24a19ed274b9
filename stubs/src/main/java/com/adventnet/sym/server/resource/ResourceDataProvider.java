// Stand-in for the host: names and types of the host's resources (table Resource: computers, users, custom groups), written from the module's calls.
package com.adventnet.sym.server.resource;

import host.HostDB;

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
        return HostDB.single("SELECT " + column + " FROM Resource WHERE RESOURCE_ID = ?", resourceId);
    }
}
