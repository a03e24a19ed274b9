// Stand-in for the host: managed computers (tables Resource, Computer, ManagedComputer, SecurityManagedResource) added, deleted or unmanaged, domains managed, and the listeners told of it, written from the module's calls.
package com.adventnet.sym.server.admin;

import com.adventnet.db.api.RelationalAPI;
import com.me.dc.server.addons.listener.FreeAddOnsComputerListener;
import host.HostDB;
import host.HostEvents;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

public class SoMHandler {
    private static final Logger LOGGER = Logger.getLogger("SoMLogger");
    private static final SoMHandler INSTANCE = new SoMHandler();
    private static final int COMPUTER_RESOURCE_TYPE = 2;
    /** ManagedComputer.MANAGED_STATUS of a computer whose agent is installed and managed. */
    static final int MANAGED = 61;
    /** ManagedComputer.MANAGED_STATUS of a computer taken out of management. */
    static final int NOT_MANAGED = 0;
    private final List<SoMListener> listeners = new CopyOnWriteArrayList<>();
    private final List<FreeAddOnsComputerListener> addOnListeners = new CopyOnWriteArrayList<>();

    public static SoMHandler getInstance() {
        return INSTANCE;
    }

    public void addSoMListener(SoMListener listener) {
        listeners.add(listener);
    }

    /** An add-on that hears of every computer added, unmanaged or deleted (the launcher registers the add-ons). */
    public void addFreeAddOnsComputerListener(FreeAddOnsComputerListener listener) {
        addOnListeners.add(listener);
    }

    /**
     * Adds a managed computer of the customer and tells the listeners; when it is the customer's
     * first computer of that domain they also hear that the domain was added.
     */
    public Long addComputer(String computerName, String domainName, Long customerId, Integer osPlatform) throws SQLException {
        SoMEvent event = new SoMEvent();
        boolean newDomain;
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            newDomain = ((Number) HostDB.rows(conn, "SELECT COUNT(*) FROM Resource r JOIN Computer c ON c.RESOURCE_ID = r.RESOURCE_ID"
                    + " WHERE r.CUSTOMER_ID = ? AND r.DOMAIN_NETBIOS_NAME = ?", customerId, domainName).get(0)[0]).longValue() == 0;
            event.resourceID = HostDB.insert(conn, "INSERT INTO Resource (NAME, DOMAIN_NETBIOS_NAME, CUSTOMER_ID, RESOURCE_TYPE) VALUES (?, ?, ?, ?)", "RESOURCE_ID",
                    computerName, domainName, customerId, COMPUTER_RESOURCE_TYPE);
            HostDB.execute(conn, "INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (?, ?)", event.resourceID, osPlatform);
            // its friendly name is the computer name until someone changes it
            HostDB.execute(conn, "INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, FRIENDLY_NAME) VALUES (?, ?, ?)", event.resourceID, MANAGED, computerName);
            // This host manages every agent computer with the security add-ons as well.
            HostDB.execute(conn, "INSERT INTO SecurityManagedResource (RESOURCE_ID) VALUES (?)", event.resourceID);
        }
        event.customerID = customerId;
        event.domainNetBIOSName = domainName;
        if (newDomain) {
            fire(SoMListener::domainAdded, event);
        }
        fire(SoMListener::computerAdded, event);
        tellAddOns(event.resourceID);
        return event.resourceID;
    }

    /** Takes the computer out of management (its rows stay) and tells the listeners. */
    public void unmanageComputer(Long resourceId) throws SQLException {
        SoMEvent event = readComputer(resourceId);
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            HostDB.execute(conn, "UPDATE ManagedComputer SET MANAGED_STATUS = ? WHERE RESOURCE_ID = ?", NOT_MANAGED, resourceId);
        }
        fire(SoMListener::computerNotManaged, event);
        tellAddOns(resourceId);
    }

    /** Deletes the computer with its group memberships and tells the listeners, whose event holds it as it was. */
    public void deleteComputer(Long resourceId) throws SQLException {
        SoMEvent event = readComputer(resourceId);
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            HostDB.execute(conn, "DELETE FROM CustomGroupMemberRel WHERE MEMBER_RESOURCE_ID = ?", resourceId);
            HostDB.execute(conn, "DELETE FROM SecurityManagedResource WHERE RESOURCE_ID = ?", resourceId);
            HostDB.execute(conn, "DELETE FROM ManagedComputer WHERE RESOURCE_ID = ?", resourceId);
            HostDB.execute(conn, "DELETE FROM Computer WHERE RESOURCE_ID = ?", resourceId);
            HostDB.execute(conn, "DELETE FROM Resource WHERE RESOURCE_ID = ?", resourceId);
        }
        fire(SoMListener::computerDeleted, event);
        tellAddOns(resourceId);
    }

    /** Tells the listeners that the customer's domain is managed now; this host keeps no rows of its own for a domain. */
    public void manageDomain(String domainName, Long customerId) {
        SoMEvent event = new SoMEvent();
        event.customerID = customerId;
        event.domainNetBIOSName = domainName;
        fire(SoMListener::domainManaged, event);
    }

    private SoMEvent readComputer(Long resourceId) {
        List<Object[]> rows = HostDB.rows("SELECT r.DOMAIN_NETBIOS_NAME, r.CUSTOMER_ID FROM Resource r"
                + " JOIN Computer c ON c.RESOURCE_ID = r.RESOURCE_ID WHERE r.RESOURCE_ID = ?", resourceId);
        if (rows.isEmpty()) {
            throw new IllegalArgumentException("No computer " + resourceId);
        }
        Object[] row = rows.get(0);
        SoMEvent event = new SoMEvent();
        event.resourceID = resourceId;
        event.domainNetBIOSName = (String) row[0];
        event.customerID = row[1] == null ? null : ((Number) row[1]).longValue();
        return event;
    }

    private void fire(BiConsumer<SoMListener, SoMEvent> call, SoMEvent event) {
        HostEvents.fire(listeners, call, event, LOGGER);
    }

    private void tellAddOns(Long resourceId) {
        HostEvents.fire(addOnListeners, FreeAddOnsComputerListener::computersModified, new Long[]{resourceId}, LOGGER);
    }
}
