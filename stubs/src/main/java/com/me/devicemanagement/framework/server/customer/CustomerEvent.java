// Stand-in for the host: the customer event handed to customer listeners, written from the module's calls.
package com.me.devicemanagement.framework.server.customer;

public class CustomerEvent {
    public Long customerID;

    public CustomerEvent(Long customerID) {
        this.customerID = customerID;
    }
}
