/*
 * Turns application-control policy events into JSON messages on the internal queue
 * "acp-internal-listener-queue", one message per event, with one method each for associate, modify
 * and de-associate. Each method takes the policy and custom group ids from the event, adds the
 * current customer id and login name, and looks up the custom group category when the event has
 * none. It then posts the message under its own data type code so the consumer can tell the three
 * kinds apart: 123 for associate, 124 for modify and 125 for de-associate. Any failure inside the
 * try is logged and swallowed, so the caller gets no exception and no message is posted.
 */
package com.me.smp.applicationcontrol.core.service.listenerimpl;

import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.smp.applicationcontrol.core.listeners.policy.AppPolicyEvent;
import com.me.smp.applicationcontrol.core.listeners.policy.AppPolicyListener;
import com.me.smp.common.dataprovider.ResourceDataProvider;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;

public class AppPolicyListenerImpl implements AppPolicyListener {

    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

    @Override
    public void associateAppCtrlPolicy(AppPolicyEvent appPolicyEvent) {
        // These two reads are outside the try, so an exception from the event getters reaches the
        // caller instead of the log.
        Long policyID = appPolicyEvent.getPolicyID();
        Long customGroupID = appPolicyEvent.getCustomGroupID();
        try {
            Integer cgCategory = appPolicyEvent.getCgCategory();
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            Properties appProps = appPolicyEvent.getAppPolicyProps();
            Long policyModifiedTime = appPolicyEvent.getModifiedTime();
            String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            // The event must carry properties with a "remarks" entry; otherwise the exception is
            // caught below and nothing is queued.
            String remarks = appProps.get("remarks").toString();

            // A null or negative category means the event did not supply one, so it is looked up
            // from the group and customer.
            if (cgCategory == null || cgCategory < 0) {
                cgCategory = ResourceDataProvider.getInstance().getCGCategoryID(customGroupID, customerID);
            }

            JSONObject qData = new JSONObject();
            qData.put("policyID", policyID);
            qData.put("customGroupID", customGroupID);
            qData.put("cgCategory", cgCategory);
            qData.put("customerID", customerID);
            qData.put("policyModifiedTime", policyModifiedTime);
            qData.put("remarks", remarks);
            qData.put("loginName", loginName);
            Long postedTime = System.currentTimeMillis();
            // For example, group 5, policy 7 and postedTime 1000 give "5-acp-7-policy-1000.txt";
            // postTime reuses the same value, so the name and the timestamp match.
            String qFileName = customGroupID + "-acp-" + policyID + "-policy-" + postedTime + ".txt";
            DCQueue queue = DCQueueHandler.getQueue("acp-internal-listener-queue");
            DCQueueData queueData = new DCQueueData();
            queueData.postTime = postedTime;
            queueData.queueData = qData.toString();
            // Type 123 marks an association message for the queue consumer.
            queueData.queueDataType = 123;
            queueData.fileName = qFileName;
            queue.addToQueue(queueData, qData.toString());
        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, "Exception while handling policy associate listener", e);
        }
    }

    @Override
    public void modifyAppCtrlPolicy(AppPolicyEvent appPolicyEvent) {
        Long policyID = appPolicyEvent.getPolicyID();
        Long customGroupID = appPolicyEvent.getCustomGroupID();
        try {
            Integer cgCategory = appPolicyEvent.getCgCategory();
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            // Defaults to now and the logged-in user; the event's own values replace these below
            // when they are present.
            Long policyModifiedTime = System.currentTimeMillis();
            Long policyModifiedBy = SyMUtil.getInstance().getLoggedInUserID();
            String loginName = "";
            if (appPolicyEvent.getModifiedTime() != null) {
                policyModifiedTime = appPolicyEvent.getModifiedTime();
            }
            if (appPolicyEvent.getModifiedBy() != null) {
                policyModifiedBy = appPolicyEvent.getModifiedBy();
            }

            Properties appProps = appPolicyEvent.getAppPolicyProps();
            loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            // Unlike associate, missing properties or a missing "remarks" entry fall back to an
            // empty string.
            String remarks = (appProps != null && appProps.containsKey("remarks")) ? appProps.get("remarks").toString() : "";

            if (cgCategory == null || cgCategory < 0) {
                cgCategory = ResourceDataProvider.getInstance().getCGCategoryID(customGroupID, customerID);
            }

            JSONObject qData = new JSONObject();
            qData.put("policyID", policyID);
            qData.put("customGroupID", customGroupID);
            qData.put("policyModifiedTime", policyModifiedTime);
            qData.put("policyModifiedBy", policyModifiedBy);
            qData.put("cgCategory", cgCategory);
            qData.put("customerID", customerID);

            // The invocation label is read from the properties first, then from the event's JSON,
            // and is null if neither has it.
            String typeOfInvocation = (appProps != null && appProps.containsKey("invokationLabel")) ? appProps.get("invokationLabel").toString() : (appPolicyEvent.getAppPolicyJson().containsKey("invokationLabel")) ? appPolicyEvent.getAppPolicyJson().get("invokationLabel").toString() : null;
            if (typeOfInvocation != null) {
                qData.put("typeOfInvocation", typeOfInvocation);
                if (typeOfInvocation.equals("invokedByCG")) {
                    // Removed resources are added only when the stored flag is the Boolean.TRUE
                    // object.
                    if (appProps != null && appProps.get("resourcesRemoved") != null && appProps.get("resourcesRemoved") == Boolean.TRUE) {
                        // The value must be a Long array; any other type throws
                        // ClassCastException, which is caught below, and nothing is queued.
                        Long[] removedResourcesLongList = (Long[]) appProps.get("removedResourcesLongList");
                        // The array is converted to a List so the JSON output writes it as a JSON
                        // array, e.g. {3, 9} becomes [3,9].
                        List<Long> removedList = Arrays.stream(removedResourcesLongList).mapToLong(i -> Long.parseLong(i.toString())).boxed().collect(Collectors.toList());
                        qData.put("resourcesRemoved", appProps.get("resourcesRemoved"));
                        qData.put("removedResourcesLongList", removedList);
                    }
                } else if (typeOfInvocation != null && typeOfInvocation.equals("invokedByAG")) {
                    // For app-group invocations, the group type and id are parsed from the event
                    // JSON, and remarks and login name are replaced by the JSON's values, which
                    // may be null.
                    Integer appGroupType = Integer.parseInt(appPolicyEvent.getAppPolicyJson().get("appGroupType").toString());
                    Long appGroupID = Long.parseLong(appPolicyEvent.getAppPolicyJson().get("appGroupID").toString());
                    remarks = (String) appPolicyEvent.getAppPolicyJson().get("remarks");
                    loginName = (String) appPolicyEvent.getAppPolicyJson().get("loginName");
                    qData.put("appGroupType", appGroupType);
                    qData.put("appGroupID", appGroupID);
                }
            }
            // Written after the branches so that values replaced for app-group invocations reach
            // the message.
            qData.put("loginName", loginName);
            qData.put("remarks", remarks);
            Long postedTime = System.currentTimeMillis();
            String qFileName = customGroupID + "-acp-" + policyID + "-policy-" + postedTime + ".txt";
            DCQueue queue = DCQueueHandler.getQueue("acp-internal-listener-queue");
            DCQueueData queueData = new DCQueueData();
            queueData.postTime = postedTime;
            queueData.queueData = qData.toString();
            // Type 124 marks a modification message.
            queueData.queueDataType = 124;
            queueData.fileName = qFileName;
            queue.addToQueue(queueData, qData.toString());
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, "Exception while handling policy modified listener", ex);
        }
    }

    @Override
    public void deAssociateAppCtrlPolicy(AppPolicyEvent appPolicyEvent) {
        Long policyID = appPolicyEvent.getPolicyID();
        Long customGroupID = appPolicyEvent.getCustomGroupID();
        try {
            Integer cgCategory = appPolicyEvent.getCgCategory();
            Properties appPolicyProperties = appPolicyEvent.getAppPolicyProps();
            // The properties must not be null; policyType is null when the key is absent.
            String policyType = appPolicyProperties.containsKey("policyType") ? appPolicyProperties.getProperty("policyType") : null;
            String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            if (cgCategory == null || cgCategory < 0) {
                cgCategory = ResourceDataProvider.getInstance().getCGCategoryID(customGroupID, customerID);
            }
            JSONObject qData = new JSONObject();
            qData.put("policyID", policyID);
            qData.put("customGroupID", customGroupID);
            qData.put("policyType", policyType);
            qData.put("customerID", customerID);
            qData.put("loginName", loginName);
            qData.put("cgCategory", cgCategory);
            Long postedTime = System.currentTimeMillis();
            String qFileName = customGroupID + "-acp-" + policyID + "-policy-" + postedTime + ".txt";
            DCQueue queue = DCQueueHandler.getQueue("acp-internal-listener-queue");
            DCQueueData queueData = new DCQueueData();
            queueData.postTime = postedTime;
            queueData.queueData = qData.toString();
            // Type 125 marks a de-association message.
            queueData.queueDataType = 125;
            queueData.fileName = qFileName;
            queue.addToQueue(queueData, qData.toString());
        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, "Exception while handling policy associate listener", e);
        }
    }

}
