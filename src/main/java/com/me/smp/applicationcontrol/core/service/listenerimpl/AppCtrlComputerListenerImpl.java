package com.me.smp.applicationcontrol.core.service.listenerimpl;

import com.adventnet.sym.server.admin.SoMEvent;
import com.adventnet.sym.server.admin.SoMListener;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.smp.applicationcontrol.core.constants.ACPListenerConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Computer events are not processed here. Each one is turned into JSON and posted to the
 * "acp-som-listener-queue", where ACPSomListenerDataProcessor handles type 100 (computer added),
 * 101 (deleted), 111 (no longer managed), 102 (domain added) and 112 (domain managed). Every method catches and logs all
 * exceptions, so a failure never reaches the host and that event is simply not queued.
 */
public class AppCtrlComputerListenerImpl implements SoMListener {

    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

    @Override
    public void computerAdded(SoMEvent event) {
        addToQueue(event, ACPListenerConstants.COMPUTERS_ADDED);
    }

    @Override
    public void computerDeleted(SoMEvent event) {
        addToQueue(event, ACPListenerConstants.COMPUTERS_DELETED);
    }

    @Override
    public void computerNotManaged(SoMEvent event) {
        addToQueue(event, ACPListenerConstants.COMPUTER_NOT_MANAGED);
    }

    @Override
    public void domainAdded(SoMEvent event) {
        addToQueue(event, ACPListenerConstants.DOMAINS_ADDED);
    }

    @Override
    public void domainManaged(SoMEvent event) {
        addToQueue(event, ACPListenerConstants.DOMAINS_MANAGED);
    }

    /**
     * The data holds resource_Id, customer_Id (the current customer when the event has none) and
     * resource_props with the DOMAIN_NETBIOS_NAME. For example, computer 7 added at time 1000
     * gives the file name "7-acp-computer-100-1000.txt".
     */
    private void addToQueue(SoMEvent event, int queueDataType) {
        try {
            Long customerID = event.customerID != null ? event.customerID : CustomerInfoUtil.getInstance().getCustomerId();
            JSONObject resourceProps = new JSONObject();
            resourceProps.put("DOMAIN_NETBIOS_NAME", event.domainNetBIOSName);
            JSONObject qData = new JSONObject();
            qData.put("resource_Id", event.resourceID);
            qData.put("customer_Id", customerID);
            qData.put("resource_props", resourceProps);
            Long postedTime = System.currentTimeMillis();
            String qFileName = event.resourceID + "-acp-computer-" + queueDataType + "-" + postedTime + ".txt";
            DCQueue queue = DCQueueHandler.getQueue("acp-som-listener-queue");
            DCQueueData queueData = new DCQueueData();
            queueData.postTime = postedTime;
            queueData.customerID = customerID;
            queueData.queueData = qData.toString();
            queueData.queueDataType = queueDataType;
            queueData.fileName = qFileName;
            queue.addToQueue(queueData, qData.toString());
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, "Exception while handling computer listener of type " + queueDataType, ex);
        }
    }
}
