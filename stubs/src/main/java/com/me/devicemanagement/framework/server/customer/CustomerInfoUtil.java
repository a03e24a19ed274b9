// Stand-in for the host: the customer of the current call; hands on to the host's admin CustomerInfoUtil, written from the module's calls.
package com.me.devicemanagement.framework.server.customer;

public class CustomerInfoUtil {
    private static final CustomerInfoUtil INSTANCE = new CustomerInfoUtil();

    public static CustomerInfoUtil getInstance() {
        return INSTANCE;
    }

    public Long getCustomerId() {
        return com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().getCustomerId();
    }
}
