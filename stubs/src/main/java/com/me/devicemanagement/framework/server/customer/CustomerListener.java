// Stand-in for the host: the listener of customer changes, written from the module's calls.
package com.me.devicemanagement.framework.server.customer;

public interface CustomerListener {
    void customerAdded(CustomerEvent customerEvent);

    void firstCustomerAdded(CustomerEvent customerEvent);

    void customerUpdated(CustomerEvent customerEvent);

    void customerDeleted(CustomerEvent customerEvent);
}
