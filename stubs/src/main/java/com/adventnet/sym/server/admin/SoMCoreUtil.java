// Stand-in for the host: finds the managed computer an agent names (computer, domain, customer), written from the module's calls.
package com.adventnet.sym.server.admin;

import com.adventnet.db.api.RelationalAPI;
import com.me.dc.som.core.Computer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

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
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT r.RESOURCE_ID FROM Resource r JOIN ManagedComputer mc ON mc.RESOURCE_ID = r.RESOURCE_ID"
                     + " WHERE UPPER(r.NAME) = UPPER(?) AND UPPER(r.DOMAIN_NETBIOS_NAME) = UPPER(?) AND r.CUSTOMER_ID = ? AND mc.MANAGED_STATUS = ?"
                     + " ORDER BY r.RESOURCE_ID")) {
            ps.setString(1, computer.getComputerName());
            ps.setString(2, computer.getDomainName());
            ps.setObject(3, computer.getCustomerID());
            ps.setInt(4, SoMHandler.MANAGED);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }
}
