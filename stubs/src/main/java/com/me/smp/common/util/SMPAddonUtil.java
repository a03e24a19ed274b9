// Stand-in for the host: renews the customer's meta data files for the distribution of the security add-ons' files, written from the module's calls.
package com.me.smp.common.util;

import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import host.HostDB;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SMPAddonUtil {
    private static final Logger LOGGER = Logger.getLogger("SMPLogger");
    private static final SMPAddonUtil INSTANCE = new SMPAddonUtil();

    public static SMPAddonUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Writes again the meta data of every domain of the customer's managed computers and the
     * customer's own meta data; false when that fails.
     */
    public boolean updatedDSMetaDataFiles(Long customerId) {
        try {
            List<String> domains = new ArrayList<>();
            for (Object domain : HostDB.column("SELECT DISTINCT r.DOMAIN_NETBIOS_NAME FROM ManagedComputer mc JOIN Resource r ON r.RESOURCE_ID = mc.RESOURCE_ID"
                    + " WHERE mc.MANAGED_STATUS = 61 AND r.CUSTOMER_ID = ? AND r.DOMAIN_NETBIOS_NAME IS NOT NULL ORDER BY 1", customerId)) {
                domains.add((String) domain);
            }
            DCMetaDataUtil.getInstance().generateMetaData(customerId, domains);
            DCMetaDataUtil.getInstance().generateCustomerMetaData(customerId, false);
            return true;
        } catch (IllegalStateException | SyMException ex) {
            LOGGER.log(Level.SEVERE, "Cannot renew the meta data files of customer " + customerId, ex);
            return false;
        }
    }
}
