// Stand-in for the host: named values kept per customer in table CustomerParams, written from the module's calls.
package com.me.devicemanagement.framework.server.csv;

import host.HostDB;

public class CustomerParamsHandler {
    private static final CustomerParamsHandler INSTANCE = new CustomerParamsHandler();

    public static CustomerParamsHandler getInstance() {
        return INSTANCE;
    }

    /** The stored value, or null when the customer has no parameter of that name. */
    public String getParameterValue(String paramName, Long customerId) throws Exception {
        return (String) HostDB.single("SELECT PARAM_VALUE FROM CustomerParams WHERE PARAM_NAME = ? AND CUSTOMER_ID = ?", paramName, customerId);
    }

    public synchronized void addOrUpdateParameter(String paramName, String paramValue, Long customerId) throws Exception {
        HostDB.updateOrInsert("UPDATE CustomerParams SET PARAM_VALUE = ? WHERE PARAM_NAME = ? AND CUSTOMER_ID = ?", new Object[]{paramValue, paramName, customerId},
                "INSERT INTO CustomerParams (CUSTOMER_ID, PARAM_NAME, PARAM_VALUE) VALUES (?, ?, ?)", customerId, paramName, paramValue);
    }
}
