// Stand-in for the host: finds the managed computer an agent names (computer, domain, customer), written from the module's calls.
package com.adventnet.sym.server.admin;

import com.me.dc.som.core.Computer;
import host.HostDB;

public class SoMCoreUtil {
    private static final SoMCoreUtil INSTANCE = new SoMCoreUtil();

    public static SoMCoreUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The resource ID of the customer's managed computer of that name in that domain (names
     * compared ignoring case), or null when there is none.
     */
    public Long getManagedCompResourceId(Computer computer) throws Exception {
        Object resourceId = HostDB.single("SELECT r.RESOURCE_ID FROM Resource r JOIN ManagedComputer mc ON mc.RESOURCE_ID = r.RESOURCE_ID"
                + " WHERE UPPER(r.NAME) = UPPER(?) AND UPPER(r.DOMAIN_NETBIOS_NAME) = UPPER(?) AND r.CUSTOMER_ID = ? AND mc.MANAGED_STATUS = ?"
                + " ORDER BY r.RESOURCE_ID", computer.getComputerName(), computer.getDomainName(), computer.getCustomerID(), SoMHandler.MANAGED);
        return resourceId == null ? null : ((Number) resourceId).longValue();
    }
}
