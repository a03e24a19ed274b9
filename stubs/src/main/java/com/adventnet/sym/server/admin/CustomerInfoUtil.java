// Stand-in for the host: the customers of table CustomerInfo, the customer of the current call, the product edition and the add-on's enabled state, written from the module's calls.
package com.adventnet.sym.server.admin;

import com.me.devicemanagement.framework.server.authentication.AuthUtilAccessAPI;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import host.HostDB;

import java.util.List;

public class CustomerInfoUtil {
    private static final CustomerInfoUtil INSTANCE = new CustomerInfoUtil();
    /** The edition the host runs as: -Dhost.edition=MSP or SAS; anything else is a single-company server. */
    private static final String EDITION_PROPERTY = "host.edition";
    /** -Dhost.product=ACP runs the host as the stand-alone application-control product. */
    private static final String PRODUCT_PROPERTY = "host.product";
    private static final String ADDON_PARAM = "ACP_ADDON_ENABLED";
    /** Set only by setIsACPAddonEnabledProperty; until then the customer parameter decides. */
    private static volatile String acpAddonEnabledProperty;

    public static CustomerInfoUtil getInstance() {
        return INSTANCE;
    }

    /** The customer of the current request or thread. */
    public Long getCustomerId() {
        return AuthUtilAccessAPI.getInstance().getCustomerID();
    }

    /** Every customer ID, in ascending order. */
    public Long[] getCustomers() {
        List<Long> ids = HostDB.ids("SELECT CUSTOMER_ID FROM CustomerInfo ORDER BY CUSTOMER_ID");
        return ids.toArray(new Long[0]);
    }

    /** The first customer (lowest ID), or null when there is none. */
    public Long getDefaultCustomer() {
        Long[] customers = getCustomers();
        return customers.length == 0 ? null : customers[0];
    }

    /** The customer owning the resource, or null for an unknown resource. */
    public Long getCustomerIDForResID(Long resourceId) {
        Object customerId = HostDB.single("SELECT CUSTOMER_ID FROM Resource WHERE RESOURCE_ID = ?", resourceId);
        return customerId == null ? null : ((Number) customerId).longValue();
    }

    public boolean isMSP() {
        return "MSP".equalsIgnoreCase(System.getProperty(EDITION_PROPERTY));
    }

    public boolean isMSPorSAS() {
        return isMSP() || isSAS();
    }

    public static boolean isSAS() {
        return "SAS".equalsIgnoreCase(System.getProperty(EDITION_PROPERTY));
    }

    public static boolean isACPProduct() {
        return "ACP".equalsIgnoreCase(System.getProperty(PRODUCT_PROPERTY));
    }

    /**
     * The add-on's enabled state, as AppCtrlAddonHandler.addOnPreHandling last wrote it: the value
     * it set through setIsACPAddonEnabledProperty, or else the current customer's parameter
     * ACP_ADDON_ENABLED. Disabled while neither holds "true".
     */
    public static boolean isACPAddonEnabled() {
        String value = acpAddonEnabledProperty;
        if (value == null) {
            try {
                value = CustomerParamsHandler.getInstance().getParameterValue(ADDON_PARAM, INSTANCE.getCustomerId());
            } catch (Exception ex) {
                throw new IllegalStateException("Cannot read " + ADDON_PARAM, ex);
            }
        }
        return Boolean.parseBoolean(value);
    }

    public static void setIsACPAddonEnabledProperty(String value) {
        acpAddonEnabledProperty = value;
    }
}
