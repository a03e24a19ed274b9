package com.me.smp.applicationcontrol.core.service.listenerimpl;

import com.adventnet.sym.server.admin.CustomGroupEvent;
import com.adventnet.sym.server.admin.CustomGroupListener;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.smp.applicationcontrol.core.constants.ACPListenerConstants;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Custom group events are not processed here. Each one is turned into JSON and posted to the
 * "acp-som-listener-queue", where ACPSomListenerDataProcessor handles type 2 (modified) and 3
 * (deleted). Every method catches and logs all exceptions, so a failure never reaches the host and
 * that event is simply not queued.
 */
public class AppCtrlCGListenerImpl implements CustomGroupListener {

    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

    /**
     * The change is written at the top level, in the keys the processor copies into the policy's
     * custom group properties: the added and removed members and domains, each with its flag.
     */
    @Override
    public void customGroupModified(CustomGroupEvent event) {
        try {
            JSONObject qData = getCustomGroupData(event);
            qData.put("cgName", event.groupName);
            qData.put("newResourceAdded", event.addedMemberIds != null && event.addedMemberIds.length > 0);
            qData.put("newlyAddedResourcesLongList", toJSONArray(event.addedMemberIds));
            qData.put("resourcesRemoved", event.removedMemberIds != null && event.removedMemberIds.length > 0);
            qData.put("removedResourcesLongList", toJSONArray(event.removedMemberIds));
            qData.put("newDomainAdded", event.addedDomains != null && event.addedDomains.length > 0);
            qData.put("newlyAddedDomains", toJSONArray(event.addedDomains));
            qData.put("domainRemoved", event.removedDomains != null && event.removedDomains.length > 0);
            qData.put("removedDomains", toJSONArray(event.removedDomains));
            addToQueue(qData, event.groupId, ACPListenerConstants.CUSTOM_GROUP_MODIFIED);
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, "Exception while handling custom group modified listener", ex);
        }
    }

    /**
     * The members the group had before the deletion go in cgProperties as GroupMemberList.
     */
    @Override
    public void customGroupDeleted(CustomGroupEvent event) {
        try {
            JSONObject qData = getCustomGroupData(event);
            JSONObject cgProperties = new JSONObject();
            cgProperties.put("cgName", event.groupName);
            cgProperties.put("GroupMemberList", toJSONArray(event.memberIds));
            qData.put("cgProperties", cgProperties);
            addToQueue(qData, event.groupId, ACPListenerConstants.CUSTOM_GROUP_DELETED);
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, "Exception while handling custom group deleted listener", ex);
        }
    }

    /**
     * Group ID, category and customer (the current one when the event has none).
     */
    private JSONObject getCustomGroupData(CustomGroupEvent event) {
        Long customerID = event.customerId != null ? event.customerId : CustomerInfoUtil.getInstance().getCustomerId();
        JSONObject qData = new JSONObject();
        qData.put("customGroupID", event.groupId);
        qData.put("cgCategory", event.groupCategory);
        qData.put("customer_Id", customerID);
        return qData;
    }

    private JSONArray toJSONArray(Object[] values) {
        return values != null ? new JSONArray(Arrays.asList(values)) : new JSONArray();
    }

    /**
     * For example, group 5 modified at time 1000 gives the file name "5-acp-cg-2-1000.txt".
     */
    private void addToQueue(JSONObject qData, Long customGroupID, int queueDataType) throws Exception {
        Long postedTime = System.currentTimeMillis();
        String qFileName = customGroupID + "-acp-cg-" + queueDataType + "-" + postedTime + ".txt";
        DCQueue queue = DCQueueHandler.getQueue("acp-som-listener-queue");
        DCQueueData queueData = new DCQueueData();
        queueData.postTime = postedTime;
        queueData.customerID = qData.getLong("customer_Id");
        queueData.queueData = qData.toString();
        queueData.queueDataType = queueDataType;
        queueData.fileName = qFileName;
        queue.addToQueue(queueData, qData.toString());
    }
}
