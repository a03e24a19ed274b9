/*
 * Reacts to customer lifecycle events from the device management framework, and only the add event
 * does any work. When a customer is added, this seeds that customer's app group templates through
 * the AppCtrlServiceHandler singleton. The update, delete and first-customer callbacks do nothing.
 */
package com.me.smp.applicationcontrol.core.listeners;

import com.me.devicemanagement.framework.server.customer.CustomerEvent;
import com.me.devicemanagement.framework.server.customer.CustomerListener;
import com.me.smp.applicationcontrol.core.service.AppCtrlServiceHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ApplicationControlCustomerListener implements CustomerListener {

    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

    @Override
    public void customerUpdated(CustomerEvent customerEvent) {
    }

    @Override
    public void customerDeleted(CustomerEvent customerEvent) {

    }

    @Override
    public void customerAdded(CustomerEvent customerEvent) {
        Long customer_ID = customerEvent.customerID;
        appCtrlLogger.log(Level.INFO, "ACPCustomerListener::CustomerAdded: Customer_ID: {0}",customer_ID);
        // The null test comes first because comparing a null Long would unbox it and throw. An ID
        // of -1 or lower is skipped: customer 5 gets templates, customer -1 gets none.
        if((customer_ID != null) && (customer_ID > -1)){
            AppCtrlServiceHandler.getInstance().populateAppGroupTemplate(customer_ID);
        }
    }

    @Override
    public void firstCustomerAdded(CustomerEvent customerEvent) {

    }


}
