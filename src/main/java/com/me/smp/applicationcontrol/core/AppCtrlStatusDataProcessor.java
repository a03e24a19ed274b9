/*
 * Handles queued application-control status items: it first checks the item's resource id in its
 * JSON using a key that depends on the type, then hands the item to AppCtrlAgentDataHandler by
 * queueDataType. Any exception while doing so is logged as a warning and not rethrown.
 */
package com.me.smp.applicationcontrol.core;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.smp.common.util.SMPUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCtrlStatusDataProcessor extends DCQueueDataProcessor
{
    private Logger queueLogger;
    
    public AppCtrlStatusDataProcessor() {
        this.queueLogger = Logger.getLogger("AppCtrlQueueLogger");
    }
    
    public void processData(final DCQueueData qData) {
        try {
            final int dataType = qData.queueDataType;
            // The resource-id key differs by payload type: 558 uses "RESOURCE_ID", 578 uses "RI",
            // and every other type uses "resource_id".
            String jsonKey = "resource_id";
            if (dataType == 558) {
                jsonKey = "RESOURCE_ID";
            }
            else if (dataType == 578) {
                jsonKey = "RI";
            }
            if (!SMPUtil.getInstance().validateQueueResourceID(qData, jsonKey)) {
                // A failed check drops the item silently here, before even the entry log line.
                return;
            }
            this.queueLogger.log(Level.INFO, "Entering to App Ctrl Queue ProcessData::" + dataType);
            // Types other than 553, 557, 578 and 558 match no case and are only logged on entry
            // and exit.
            switch (dataType) {
                case 553: {
                    AppCtrlAgentDataHandler.getInstance().processPolicyStatusData(qData);
                    break;
                }
                case 557:
                case 578: {
                    AppCtrlAgentDataHandler.getInstance().processDiscoveryAndRemediationData(qData);
                    break;
                }
                case 558: {
                    AppCtrlAgentDataHandler.getInstance().processDiscoveryAndRemediationStatus(qData);
                    break;
                }
            }
            this.queueLogger.log(Level.INFO, "Exiting from App Ctrl ProcessData :: " + dataType);
        }
        catch (final Exception ex) {
            this.queueLogger.log(Level.WARNING, "App Ctrl processData Exception", ex);
        }
    }
}
