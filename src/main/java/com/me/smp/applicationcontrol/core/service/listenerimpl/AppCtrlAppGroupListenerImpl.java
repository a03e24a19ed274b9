package com.me.smp.applicationcontrol.core.service.listenerimpl;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.smp.applicationcontrol.core.constants.ACPListenerConstants;
import com.me.smp.applicationcontrol.core.listeners.appgroup.AppGroupEvent;
import com.me.smp.applicationcontrol.core.listeners.appgroup.AppGroupListener;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

/**
 * App group events are not processed here. Each one is turned into JSON and posted to the
 * "acp-internal-listener-queue" with type 120 (created), 121 (modified) or 122 (deleted), where
 * ACPInternalListenerDP hands it to PostAppGroupTaskUtil. The modify and delete data also serve as
 * the policy JSON of the policy modify events that follow, so they carry the "invokedByAG"
 * invocation label, remarks and login name. Every method catches and logs all exceptions, so a
 * failure never reaches the caller and that event is simply not queued.
 */
public class AppCtrlAppGroupListenerImpl implements AppGroupListener {

    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

    @Override
    public void createAppGroup(AppGroupEvent appGroupEvent) {
        try {
            JSONObject qData = getAppGroupData(appGroupEvent);
            addToQueue(qData, appGroupEvent.getAppGroupID(), ACPListenerConstants.APP_GROUP_CREATED);
        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, "Exception while handling app group create listener", e);
        }
    }

    @Override
    public void modifyAppGroup(AppGroupEvent appGroupEvent) {
        try {
            JSONObject qData = getAppGroupModifiedData(appGroupEvent);
            addToQueue(qData, appGroupEvent.getAppGroupID(), ACPListenerConstants.APP_GROUP_MODIFIED);
        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, "Exception while handling app group modify listener", e);
        }
    }

    @Override
    public void deleteAppGroup(AppGroupEvent appGroupEvent) {
        try {
            JSONObject qData = getAppGroupModifiedData(appGroupEvent);
            // The policies that held the group; the deletion handler prunes the emptied ones.
            qData.put("policyIDs", appGroupEvent.getAppGroupProps().get("policyIDs"));
            addToQueue(qData, appGroupEvent.getAppGroupID(), ACPListenerConstants.APP_GROUP_DELETED);
        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, "Exception while handling app group delete listener", e);
        }
    }

    /**
     * Group ID, customer and group type.
     */
    private JSONObject getAppGroupData(AppGroupEvent appGroupEvent) {
        JSONObject qData = new JSONObject();
        qData.put("appGroupID", appGroupEvent.getAppGroupID());
        qData.put("customerID", appGroupEvent.getCustomerID());
        qData.put("appGroupType", appGroupEvent.getAppGroupProps().get("appGroupType"));
        return qData;
    }

    /**
     * Adds the modifier, modified time, platform, login name and the labels the policy modify
     * events read.
     */
    private JSONObject getAppGroupModifiedData(AppGroupEvent appGroupEvent) {
        Properties appGroupProps = appGroupEvent.getAppGroupProps();
        JSONObject qData = getAppGroupData(appGroupEvent);
        qData.put("modifiedTime", appGroupProps.get("modifiedTime"));
        qData.put("modifiedBy", appGroupProps.get("modifiedBy"));
        qData.put("platformType", appGroupProps.get("platformType"));
        qData.put("loginName", ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName());
        qData.put("invokationLabel", "invokedByAG");
        qData.put("remarks", "smp.appctrl.policystatus.appgroupmodified");
        return qData;
    }

    /**
     * For example, group 5 modified at time 1000 gives the file name "5-acp-appgroup-121-1000.txt".
     */
    private void addToQueue(JSONObject qData, Long appGroupID, int queueDataType) throws Exception {
        Long postedTime = System.currentTimeMillis();
        String qFileName = appGroupID + "-acp-appgroup-" + queueDataType + "-" + postedTime + ".txt";
        DCQueue queue = DCQueueHandler.getQueue("acp-internal-listener-queue");
        DCQueueData queueData = new DCQueueData();
        queueData.postTime = postedTime;
        queueData.queueData = qData.toString();
        queueData.queueDataType = queueDataType;
        queueData.fileName = qFileName;
        queue.addToQueue(queueData, qData.toString());
    }
}
