// Stand-in for the host: the customer's built-in all-managed groups (CustomGroup category 10), written from the module's calls.
package com.adventnet.sym.server.admin;

import host.HostDB;

public class CustomGroupingHandler {
    private static final int ALL_MANAGED_CATEGORY = 10;

    /** The ID of the customer's all-managed group of that group type (1 computers, 2 users), or -1 when it has none. */
    public static Long getAllManagedGroupResourceId(Long customerId, int groupType) {
        Object groupId = HostDB.single("SELECT cg.RESOURCE_ID FROM CustomGroup cg JOIN Resource r ON r.RESOURCE_ID = cg.RESOURCE_ID"
                + " WHERE r.CUSTOMER_ID = ? AND cg.GROUP_CATEGORY = ? AND cg.GROUP_TYPE = ? ORDER BY cg.RESOURCE_ID", customerId, ALL_MANAGED_CATEGORY, groupType);
        return groupId == null ? -1L : ((Number) groupId).longValue();
    }
}
