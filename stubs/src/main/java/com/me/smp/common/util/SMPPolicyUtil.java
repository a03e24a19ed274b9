// Stand-in for the host: policy housekeeping of the security add-ons on the host's collection tables, written from the module's calls.
package com.me.smp.common.util;

import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.config.ConfigHandler;
import host.HostDB;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SMPPolicyUtil {
    private static final Logger LOGGER = Logger.getLogger("SMPLogger");
    private static final SMPPolicyUtil INSTANCE = new SMPPolicyUtil();

    public static SMPPolicyUtil getInstance() {
        return INSTANCE;
    }

    /**
     * In the free edition a configuration may only be deployed to the customer's all-managed
     * computers group: deletes (through the host's ConfigHandler) every collection of the
     * configuration for the customer that targets any other group.
     */
    public void clearAllCollectionWithoutFreeEditionCGTarget(int configId, Long customerId) throws Exception {
        Long freeEditionGroup = CustomGroupingHandler.getAllManagedGroupResourceId(customerId, 1);
        List<Long> collectionIds = HostDB.ids("SELECT DISTINCT cr.COLLECTION_ID FROM CollnToCustomerRel cr"
                + " JOIN CfgDataToCollection cc ON cc.COLLECTION_ID = cr.COLLECTION_ID JOIN ConfigData cd ON cd.CONFIG_DATA_ID = cc.CONFIG_DATA_ID"
                + " JOIN FilterToCollection fc ON fc.COLLECTION_ID = cr.COLLECTION_ID JOIN FilterToCustomGroupRel fg ON fg.FILTER_ID = fc.FILTER_ID"
                + " WHERE cr.CUSTOMER_ID = ? AND cd.CONFIG_ID = ? AND fg.GROUP_RESOURCE_ID <> ? ORDER BY 1", customerId, configId, freeEditionGroup);
        for (Long collectionId : collectionIds) {
            ConfigHandler.getInstance().deleteCollection(collectionId);
            LOGGER.log(Level.INFO, "Collection {0} of configuration {1} removed: not deployed to the free edition group", new Object[]{collectionId, configId});
        }
    }
}
