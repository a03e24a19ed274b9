// Stand-in for the host: the customers (table CustomerInfo) with their all-managed custom groups, and the listeners told when one is added, changed or removed, written from the module's calls.
package com.me.devicemanagement.framework.server.customer;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.logging.Level;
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
            try (PreparedStatement count = conn.prepareStatement("SELECT COUNT(*) FROM CustomerInfo");
                 ResultSet rs = count.executeQuery()) {
                rs.next();
                first = rs.getLong(1) == 0;
            }
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO CustomerInfo (CUSTOMER_NAME) VALUES (?)", new String[]{"CUSTOMER_ID"})) {
                ps.setString(1, customerName);
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    keys.next();
                    customerId = keys.getLong(1);
                }
            }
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

    public void updateCustomer(Long customerId, String customerName) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("UPDATE CustomerInfo SET CUSTOMER_NAME = ? WHERE CUSTOMER_ID = ?")) {
            ps.setString(1, customerName);
            ps.setLong(2, customerId);
            if (ps.executeUpdate() == 0) {
                throw new IllegalArgumentException("No customer " + customerId);
            }
        }
        fire(CustomerListener::customerUpdated, new CustomerEvent(customerId));
    }

    /** Removes the customer with its customer parameters and tells the listeners. */
    public void deleteCustomer(Long customerId) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement("DELETE FROM CustomerParams WHERE CUSTOMER_ID = ?")) {
                ps.setLong(1, customerId);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = conn.prepareStatement("DELETE FROM CustomerInfo WHERE CUSTOMER_ID = ?")) {
                ps.setLong(1, customerId);
                if (ps.executeUpdate() == 0) {
                    throw new IllegalArgumentException("No customer " + customerId);
                }
            }
        }
        fire(CustomerListener::customerDeleted, new CustomerEvent(customerId));
    }

    private static void addAllManagedGroup(Connection conn, Long customerId, String groupName, int groupType) throws Exception {
        long groupId;
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO Resource (NAME, CUSTOMER_ID, RESOURCE_TYPE) VALUES (?, ?, 101)", new String[]{"RESOURCE_ID"})) {
            ps.setString(1, groupName);
            ps.setLong(2, customerId);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                keys.next();
                groupId = keys.getLong(1);
            }
        }
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY) VALUES (?, ?, 10)")) {
            ps.setLong(1, groupId);
            ps.setInt(2, groupType);
            ps.executeUpdate();
        }
    }

    private void fire(BiConsumer<CustomerListener, CustomerEvent> call, CustomerEvent event) {
        for (CustomerListener listener : listeners) {
            try {
                call.accept(listener, event);
            } catch (RuntimeException ex) {
                LOGGER.log(Level.SEVERE, "Customer listener " + listener.getClass().getName() + " failed", ex);
            }
        }
    }
}
