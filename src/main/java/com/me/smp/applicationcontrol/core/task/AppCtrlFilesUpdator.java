/*
 * Regenerates application control policy and collection files for one app group as a scheduled
 * task. The app group, customer, policy ids, collection ids and platform come from the task
 * properties. The id lists arrive as JSON array text, and when either list is missing or empty it
 * is filled from the app group's associations. It writes per-policy JSON for each policy whose
 * type is known and is not "DiscoveryAndRemediation". It then updates versions and XML for all the
 * collections together. Last, it writes metadata for each collection that has deploy data.
 */
package com.me.smp.applicationcontrol.core.task;

import com.adventnet.persistence.DataObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.smp.applicationcontrol.core.AppCtrlConfigHandler;
import com.me.smp.applicationcontrol.core.filehandling.AppCtrlCollnFileHandling;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyDBUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCtrlFilesUpdator implements SchedulerExecutionInterface {

    private Logger logger = Logger.getLogger("AppCtrlLogger");
    private static String sourceClass = AppCtrlFilesUpdator.class.getName();

    @Override
    public void executeTask(Properties properties) {
        String sourceMethod = "executeTask";
        try {

            // Absent ids become -1; a present value is parsed from its text, so "42" gives 42 and
            // non-numeric text goes to the catch below.
            Long appGroupId = properties.get("appGroupID") != null ? Long.parseLong(properties.get("appGroupID").toString()) : -1l;
            Long customerId = properties.get("customerID") != null ? Long.parseLong(properties.get("customerID").toString()) : -1l;

            //extract serialized data from String
            List<Long> policyIDs = properties.get("policyIDs") != null ? Arrays.asList(new ObjectMapper().readValue(properties.get("policyIDs").toString(),Long[].class)) : null;
            // Expects JSON array text such as "[11,12]", which becomes the list [11, 12];
            // Arrays.asList gives a fixed-size list.
            List<Long> collectionIds = properties.get("collectionIDs") != null ? Arrays.asList(new ObjectMapper().readValue(properties.get("collectionIDs").toString(),Long[].class))  : null;

            // The platform stays -1 when the key is absent or its value is null.
            Integer platformID = -1;
            if (properties.containsKey("platformType")) {
                platformID = properties.get("platformType") != null ? Integer.parseInt(properties.get("platformType").toString()) : -1;
            }

            AppCtrlCollnFileHandling fileHandling = AppCtrlCollnFileHandling.getInstance();
            logger.log(Level.INFO, sourceClass + ":" + sourceMethod, "**********Application Control File Update Task**************");
            // A missing or empty list is replaced by the app group's associations, and that lookup
            // receives -1 when no app group id was given.
            if (policyIDs == null || policyIDs.isEmpty()) {
                policyIDs = AppCtrlPolicyDBUtil.getInstance().getPoliciesAssociatedToAppGroup(appGroupId);
            }
            if (collectionIds == null || collectionIds.isEmpty()) {
                collectionIds = AppCtrlPolicyDBUtil.getInstance().getCollectionAssociatedToAppGroup(appGroupId);
            }

            // Policy types are fetched in one lookup for all ids instead of one query per policy.
            HashMap<Long, String> policyTypeMap = AppCtrlDBUtil.getInstance().getPolicyType(policyIDs);
            for (Long policyID : policyIDs) {
                // Policies missing from the type map are skipped, as are DiscoveryAndRemediation
                // policies.
                if (policyTypeMap.keySet().contains(policyID) && !policyTypeMap.get(policyID).equals("DiscoveryAndRemediation")) {
                    //Generate policy data like overrides,Elevate etc separately
                    fileHandling.generateAppPolicyJSON(policyID, customerId);
                }
            }
            //Generating application control collection json data
            AppCtrlConfigHandler.getInstance().updateVersionsAndGenerateXml(new ArrayList<Long>(collectionIds), customerId);
            //Generating application meta data json xml
            for (Long collectionId : collectionIds) {
                DataObject policyDO = AppCtrlPolicyDBUtil.getInstance().getPolicyDeployData(collectionId);
                // Collections without deploy data get no metadata files.
                if (!policyDO.isEmpty()) {
                    fileHandling.generateAppPolicyCollnMeta(policyDO, collectionId, customerId, Integer.valueOf(2000));
                    fileHandling.generateACMetaData(collectionId, customerId,platformID);
                }
            }

        } catch (Exception ex) {
            // Any exception ends the work early and is logged at SEVERE with its stack trace. The
            // completion line below is then skipped.
            logger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + " Unable to perform Application Control File Update Task", ex);
            return;
        }
        logger.log(Level.INFO, sourceClass + ":" + sourceMethod, "**********Application Control File Update Task Completed**************");
    }
}
