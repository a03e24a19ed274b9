// Stand-in for the host: the customers (table CustomerInfo) with their all-managed custom groups, and the listeners told when one is added, written from the module's calls.
package com.me.devicemanagement.framework.server.customer;

import com.adventnet.db.api.RelationalAPI;
import host.HostDB;
import host.HostEvents;

import java.sql.Connection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

public class CustomerHandler {
    private static final Logger LOGGER = Logger.getLogger("CustomerLogger");
    private static final CustomerHandler INSTANCE = new CustomerHandler();
    private final List<CustomerListener> listeners = new CopyOnWriteArrayList<>();

    public static CustomerHandler getInstance() {
        return INSTANCE;
    }

    public void addCustomerListener(CustomerListener listener) {
        listeners.add(listener);
    }

    /** Adds a customer row and tells the listeners; the first customer of an empty table is also announced as such. */
    public Long addCustomer(String customerName) throws Exception {
        Long customerId;
        boolean first;
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            first = HostDB.rows(conn, "SELECT 1 FROM CustomerInfo LIMIT 1").isEmpty();
            customerId = HostDB.insert(conn, "INSERT INTO CustomerInfo (CUSTOMER_NAME) VALUES (?)", "CUSTOMER_ID", customerName);
            // every customer has its built-in all-managed groups (category 10) of computers (type 1) and users (type 2)
            addAllManagedGroup(conn, customerId, "All Computers Group", 1);
            addAllManagedGroup(conn, customerId, "All Users Group", 2);
        }
        CustomerEvent event = new CustomerEvent(customerId);
        if (first) {
            fire(CustomerListener::firstCustomerAdded, event);
        }
        fire(CustomerListener::customerAdded, event);
        return customerId;
    }

    private static void addAllManagedGroup(Connection conn, Long customerId, String groupName, int groupType) throws Exception {
        Long groupId = HostDB.insert(conn, "INSERT INTO Resource (NAME, CUSTOMER_ID, RESOURCE_TYPE) VALUES (?, ?, 101)", "RESOURCE_ID", groupName, customerId);
        HostDB.execute(conn, "INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY) VALUES (?, ?, 10)", groupId, groupType);
    }

    private void fire(BiConsumer<CustomerListener, CustomerEvent> call, CustomerEvent event) {
        HostEvents.fire(listeners, call, event, LOGGER);
    }
}
