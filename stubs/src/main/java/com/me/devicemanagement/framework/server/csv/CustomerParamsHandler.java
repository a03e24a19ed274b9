// Stand-in for the host: named values kept per customer in table CustomerParams, written from the module's calls.
package com.me.devicemanagement.framework.server.csv;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class CustomerParamsHandler {
    private static final CustomerParamsHandler INSTANCE = new CustomerParamsHandler();

    public static CustomerParamsHandler getInstance() {
        return INSTANCE;
    }

    /** The stored value, or null when the customer has no parameter of that name. */
    public String getParameterValue(String paramName, Long customerId) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT PARAM_VALUE FROM CustomerParams WHERE PARAM_NAME = ? AND CUSTOMER_ID = ?")) {
            ps.setString(1, paramName);
            ps.setLong(2, customerId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    public synchronized void addOrUpdateParameter(String paramName, String paramValue, Long customerId) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            int updated;
            try (PreparedStatement ps = conn.prepareStatement("UPDATE CustomerParams SET PARAM_VALUE = ? WHERE PARAM_NAME = ? AND CUSTOMER_ID = ?")) {
                ps.setString(1, paramValue);
                ps.setString(2, paramName);
                ps.setLong(3, customerId);
                updated = ps.executeUpdate();
            }
            if (updated == 0) {
                try (PreparedStatement ps = conn.prepareStatement("INSERT INTO CustomerParams (CUSTOMER_ID, PARAM_NAME, PARAM_VALUE) VALUES (?, ?, ?)")) {
                    ps.setLong(1, customerId);
                    ps.setString(2, paramName);
                    ps.setString(3, paramValue);
                    ps.executeUpdate();
                }
            }
        }
    }
}
