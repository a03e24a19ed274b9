// Stand-in for the host: facts about the host's resources and custom groups (tables Resource, CustomGroup), written from the module's calls.
package com.me.smp.common.dataprovider;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import host.HostDB;

public class ResourceDataProvider {
    private static final ResourceDataProvider INSTANCE = new ResourceDataProvider();

    public static ResourceDataProvider getInstance() {
        return INSTANCE;
    }

    /** The current customer's resource of that name (the lowest ID when several), or null when it has none. */
    public Long getResourceID(String resourceName) {
        Object id = HostDB.single("SELECT RESOURCE_ID FROM Resource WHERE NAME = ? AND CUSTOMER_ID = ? ORDER BY RESOURCE_ID",
                resourceName, CustomerInfoUtil.getInstance().getCustomerId());
        return id == null ? null : ((Number) id).longValue();
    }

    /** The category (GROUP_CATEGORY) of the customer's custom group, or null when the customer has no such group. */
    public Integer getCGCategoryID(Long customGroupId, Long customerId) {
        Object category = HostDB.single("SELECT cg.GROUP_CATEGORY FROM CustomGroup cg JOIN Resource r ON r.RESOURCE_ID = cg.RESOURCE_ID"
                + " WHERE cg.RESOURCE_ID = ? AND r.CUSTOMER_ID = ?", customGroupId, customerId);
        return category == null ? null : ((Number) category).intValue();
    }

    /** The name of the custom group, or null when there is no such group. */
    public String getGroupName(Long customGroupId) {
        Object name = HostDB.single("SELECT r.NAME FROM Resource r JOIN CustomGroup cg ON cg.RESOURCE_ID = r.RESOURCE_ID WHERE r.RESOURCE_ID = ?", customGroupId);
        return name == null ? null : name.toString();
    }

    /** The customer owning the resource, or null for an unknown resource. */
    public Long getCustomerIdForResource(Long resourceId) {
        return CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceId);
    }
}
