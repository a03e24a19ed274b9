/*
 * Reacts to queued device-management events by parsing each payload as JSON and sending it, by its
 * numeric type, to a handler. The handlers keep application-control policy associations,
 * collection metadata files and discovery-and-remediation resource status in line with computer,
 * domain and custom-group changes. processData parses the payload once before choosing a handler,
 * and every handler it calls catches and logs its own exceptions, so a failed event does not reach
 * the queue. A custom-group change runs updateCollection twice, once for the "AppGroup" collection
 * and once for the "DiscoveryAndRemediation" collection. Both runs rebuild the group's properties
 * from the event through fillCGProperties, and the discovery run settles member status through
 * processModifiedMembers.
 */
package com.me.smp.applicationcontrol.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.config.TargetBasedConfigHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.smp.applicationcontrol.api.v1.model.DiscoveryAndRemediationBean;
import com.me.smp.applicationcontrol.api.v1.service.DiscoveryAndRemediationService;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.filehandling.AppCtrlCollnFileHandling;
import com.me.smp.applicationcontrol.core.listeners.policy.AppPolicyEvent;
import com.me.smp.applicationcontrol.core.listeners.policy.AppPolicyHandler;
import com.me.smp.applicationcontrol.core.util.AppCtrlAdvDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyCollectionUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlReqDBUtil;
import com.me.smp.applicationcontrol.core.util.DiscoveryAndRemediationDBUtil;
import com.me.smp.applicationcontrol.core.util.dataprovider.ACPDataProvider;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.dataprovider.ResourceDataProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queue processor whose only entry point is processData; every other method is private and driven
 * by it.
 */
public class ACPSomListenerDataProcessor extends DCQueueDataProcessor {

    /**
     * Named logger used by processData and the event handlers for both the per-event trace and the
     * failure reports.
     */
    private Logger queueLogger = Logger.getLogger("AppCtrlQueueLogger");

    public void processData(final DCQueueData qData) {
        try {
            int dataType = qData.queueDataType;
            // String.valueOf lets the payload arrive as a String or as any object whose text form
            // is JSON; invalid JSON throws here and is logged at 82, so even unhandled types must
            // parse.
            String qDataString = String.valueOf(qData.queueData);
            JSONObject jsonObject = new JSONObject(qDataString);
            switch (dataType) {
                case 3 -> {
                    queueLogger.log(Level.INFO, "ACPSomListenerDataProcessor: {0},{1}", new Object[]{dataType, qData.queueData});
                    customGroupDeleted(jsonObject);
                }
                case 100 -> {
                    queueLogger.log(Level.INFO, "ACPSomListenerDataProcessor: {0},{1}", new Object[]{dataType, qData.queueData});
                    computerAdded(jsonObject);
                }
                case 101 -> {
                    queueLogger.log(Level.INFO, "ACPSomListenerDataProcessor: {0},{1}", new Object[]{dataType, qData.queueData});
                    computerDeleted(jsonObject);
                }
                // Both types share domainAdded and pass the type on, because 102 writes
                // per-collection domain metadata while 112 forces the global and custom-group meta
                // regeneration; only the type is logged, not the payload.
                case 102, 112 -> {
                    queueLogger.log(Level.INFO, "ACPSomListenerDataProcessor: {0}", new Object[]{dataType});
                    domainAdded(jsonObject, dataType);
                }
                case 111 -> {
                    queueLogger.log(Level.INFO, "ACPSomListenerDataProcessor: {0},{1}", new Object[]{dataType, qData.queueData});
                    computerNotManaged(jsonObject);
                }
                case 2 -> {
                    queueLogger.log(Level.INFO, "ACPSomListenerDataProcessor: {0},{1}", new Object[]{dataType, qData.queueData});
                    customGroupModified(jsonObject);
                }
                // Unknown types are logged and dropped without touching any data.
                default -> queueLogger.log(Level.INFO, "No Impl for Application Control");
            }
        } catch (Exception ex) {
            queueLogger.log(Level.WARNING, "Exception occurred in ACPSomListenerDataProcessor:: ", ex);
        }
    }

    /**
     * This method will be called on deletion of a group. Members of the deleted group that are no longer part of the
     * custom groups of the discovery configuration are marked as removed.
     *
     * @param jsonObject
     */
    private void customGroupDeleted(JSONObject jsonObject) {
        try {
            // The payload needs "cgProperties" with a "GroupMemberList" array and a "customer_Id";
            // a missing key throws and ends up in the SEVERE log at 131.
            JSONObject cgPropsJson = (JSONObject) jsonObject.get("cgProperties");
            Long customerID = Long.valueOf(jsonObject.get("customer_Id").toString());
            List<Long> groupMemberIDs = new ArrayList<>();
            JSONArray resourceListObj = (JSONArray) cgPropsJson.get("GroupMemberList");
            for (int iterator = 0; iterator < resourceListObj.length(); iterator++) {
                // Going through String.valueOf accepts members given either as JSON numbers or as
                // numeric strings.
                Long resId = Long.valueOf(String.valueOf(resourceListObj.get(iterator)));
                groupMemberIDs.add(resId);
            }
            // The customer's discovery configuration decides whether a group deletion matters at
            // all; with no bean the method ends quietly.
            DiscoveryAndRemediationBean bean = DiscoveryAndRemediationService.getInstance().getDiscoveryAndRemediationData(customerID);
            if (bean != null) {
                // A null or -1 discovery id means no configuration exists for this customer.
                if (bean.getDiscId() == null || bean.getDiscId() == -1) {//if no config is added so we won't do anything here
                    return;
                }
                // Only configurations of type 1 track custom-group membership, so other types
                // ignore the deletion.
                if (!bean.getType().equals(1)) {
                    return;
                }
                List<Long> customGroupIds = bean.getCustomGroupIds();
                /**Any type of group is selected, so no need to remove From Resource*/
                if (DiscoveryAndRemediationDBUtil.getInstance().isAllComputerCustomGroupSelected(customGroupIds)) {
                    return;
                }
                // Members of the groups still configured, read after the deletion, form the set a
                // resource must belong to in order to stay tracked.
                List<Long> memberResourceIds = DiscoveryAndRemediationDBUtil.getInstance().getCustomGroupMemberIds(customGroupIds, customerID);
                List<Long> removedMembers = new ArrayList<>();
                /** Verifying for newly deleted changes stored in cgProperties*/
                for (int iterator = 0; iterator < resourceListObj.length(); iterator++) {
                    Long resource = Long.parseLong(String.valueOf(resourceListObj.get(iterator)));
                    if (!memberResourceIds.contains(resource)) {
                        removedMembers.add(resource);
                    }
                }
                if (!removedMembers.isEmpty()) {
                    Long[] tempRes = new Long[removedMembers.size()];
                    // Status 0 with the detach flag true is the same call processModifiedMembers
                    // makes for removed members, so both paths leave a resource in the same state.
                    DiscoveryAndRemediationService.getInstance().changeResourceStatus(customerID, removedMembers.toArray(tempRes), 0, true);
                }
            }

        } catch (Exception ex) {
            queueLogger.log(Level.SEVERE, ": Exception while deleting CG", ex);
        }
    }

    /**
     * This method updates the application control and discovery collections associated with the modified Custom Group.
     *
     * @param jsonObject
     */
    private void customGroupModified(JSONObject jsonObject) {
        try {
            Long customGroupID = Long.valueOf(jsonObject.get("customGroupID").toString());
            // The customer is resolved from the group's own resource id, because the event carries
            // only customGroupID.
            Long customerID = ResourceDataProvider.getInstance().getCustomerIdForResource(customGroupID);
            Long collectionId = SMPPolicyDataProvider.getInstance().getCollectionIDAssociatedToGroup(customGroupID, customerID, "AppGroup");
            Long discoveryCollectionId = SMPPolicyDataProvider.getInstance().getCollectionIDAssociatedToGroup(customGroupID, customerID, "DiscoveryAndRemediation");
            // The app-group collection is updated before the discovery one; both throw into the
            // same catch, so a failure in the first call skips the second.
            updateCollection(collectionId, customerID, jsonObject, true);
            updateCollection(discoveryCollectionId, customerID, jsonObject, false);
        } catch (Exception e) {
            queueLogger.log(Level.SEVERE, ": Exception while Regenerating Meta Files While modifying CG", e);
        }
    }

    /**
     * Method will be called once a computer is deleted from SOM and will delete its existing policy associations
     *
     * @param jsonObject
     */
    private void computerDeleted(JSONObject jsonObject) {
        List<Long> resourceIDs = new ArrayList<>();
        try {
            Long resourceId = Long.valueOf(jsonObject.get("resource_Id").toString());
            resourceIDs.add(resourceId);
            // The single id is wrapped in a list because the deletion utility works on batches.
            AppCtrlPolicyDBUtil.getInstance().deleteExistingResourcePolicies(resourceIDs, null);
        } catch (Exception e) {
            queueLogger.log(Level.SEVERE, "Exception in ACP computerDeleted Impl:: ", e);
        }
    }

    /**
     * This method is invoked whenever a new computer is added to SOM
     *
     * @param jsonObject
     */
    private void computerAdded(JSONObject jsonObject) {
        List<Long> resourceIDs = new ArrayList<>();
        // One timestamp is taken up front so both policy associations made below carry the same
        // time.
        Long currentTime = SyMUtil.getCurrentTimeInMillis();
        try {
            Long resourceId = Long.valueOf(jsonObject.get("resource_Id").toString());
            resourceIDs.add(resourceId);
            //Associating the resource with the all managed custom group policies
            Long policyID = AppCtrlPolicyDBUtil.getInstance().getAllManagedCustomGroupPolicyID(1, true);
            if (policyID != -1) {
                // The resource is linked with status 3 and the newly-added-device remark key, and
                // the same arguments are used for the second policy at 188.
                AppCtrlPolicyDBUtil.getInstance().addOrUpdateResourceAssociatedToPolicy(resourceIDs, policyID, 3, currentTime, "smp.appctrl.policystatus.newlyaddeddevice");
            }

            policyID = AppCtrlPolicyDBUtil.getInstance().getAllManagedCustomGroupPolicyID(1, false);
            if (policyID != -1) {
                AppCtrlPolicyDBUtil.getInstance().addOrUpdateResourceAssociatedToPolicy(resourceIDs, policyID, 3, currentTime, "smp.appctrl.policystatus.newlyaddeddevice");
            }

        } catch (Exception e) {
            queueLogger.log(Level.SEVERE, "Exception in ACP computerAdded Impl:: ", e);
        }
    }

    /**
     * This method is invoked whenever a new domain is added to SOM
     *
     * @param jsonObject
     * @param eventType
     */
    private void domainAdded(JSONObject jsonObject, Integer eventType) {
        try {
            JSONObject resourcePropJson = (JSONObject) jsonObject.get("resource_props");
            // The domain's NetBIOS name from "resource_props" is the only key used for the domain
            // metadata written below.
            String netBiasName = (String) resourcePropJson.get("DOMAIN_NETBIOS_NAME");
            Integer applyType = 2;
            Integer platFormID = 1;//Custom Group key will contain computer metadata
            Integer targetType = 1;
            Long customerID = Long.valueOf(jsonObject.get("customer_Id").toString());
            // Both lists hold maps keyed by "COLLECTION_ID" for the customer's dynamic custom
            // groups, one per module.
            List<HashMap<String, Object>> collectionIdList = SMPPolicyDataProvider.getInstance().getCollectionIDsForDynamicCGs(customerID, "AppGroup");
            List<HashMap<String, Object>> discoveryCollIdList = SMPPolicyDataProvider.getInstance().getCollectionIDsForDynamicCGs(customerID, "DiscoveryAndRemediation");

            // The advanced app-group constant is converted to an array because the DB lookup takes
            // varargs-style Integer[].
            Integer[] globalAppGroups = AppCtrlConstants.ADVANCE_APPGROUP.stream().toArray(Integer[]::new);
            HashMap<String, List<Long>> allDomainResourceMap = new HashMap<>();
            // The map always has exactly one key, the new domain mapped to an empty list, so the
            // emptiness checks on it at 234 and 250 are always true.
            allDomainResourceMap.put(netBiasName, new ArrayList<>());

            DataObject dataObject = AppCtrlAdvDBUtil.getInstance().getAdvAppGroupDO(customerID, globalAppGroups);
            // Global-settings domain meta is regenerated when the customer has any advanced app
            // group, or unconditionally for type 112.
            if (!dataObject.isEmpty() || (eventType == 112)) {
                AppCtrlCollnFileHandling.getInstance().regenerateDomainMetaForACPGlobalSettings(customerID, netBiasName);
            }

            for (HashMap<String, Object> collectionIdMap : collectionIdList) {
                Long collectionId = (Long) collectionIdMap.get("COLLECTION_ID");
                // Only type 102 writes per-collection metadata, and collections with a null or
                // non-positive id are skipped.
                if ((eventType == 102) && (collectionId != null && collectionId > 0)) {
                    Set<String> domainResourceSet = new HashSet<>();
                    String collnDataDirPath = DCMetaDataUtil.getInstance().getCollnFolderPath(customerID, collectionId);
                    // The domain name is written into the collection's folder metadata whenever it
                    // is non-null.
                    if (netBiasName != null && !domainResourceSet.contains(netBiasName)) {
                        domainResourceSet.add(netBiasName);
                        ConfigHandler.getInstance().addorUpdateCollectionMetaData(collectionId, collnDataDirPath, netBiasName);
                    }
                }
            }

            // The condition reduces to "at least one app-group collection exists, or the type is
            // 112"; the call uses collection id 0 and the fixed arguments 4 and 2000.
            if ((!collectionIdList.isEmpty() && !allDomainResourceMap.isEmpty()) || (eventType == 112)) {
                AppCtrlCollnFileHandling.getInstance().generateACMetaCG(customerID, 0L, 4, allDomainResourceMap, targetType, applyType, platFormID, 2000);
            }

            // Same per-collection metadata step as above, applied to the discovery collections.
            for (HashMap<String, Object> discoveryCollIdMap : discoveryCollIdList) {
                Long discoveryCollId = (Long) discoveryCollIdMap.get("COLLECTION_ID");
                if ((eventType == 102) && (discoveryCollId != null && discoveryCollId > 0)) {
                    Set<String> domainResourceSet = new HashSet<>();
                    String collnDataDirPath = DCMetaDataUtil.getInstance().getCollnFolderPath(customerID, discoveryCollId);
                    if (netBiasName != null && !domainResourceSet.contains(netBiasName)) {
                        domainResourceSet.add(netBiasName);
                        ConfigHandler.getInstance().addorUpdateCollectionMetaData(discoveryCollId, collnDataDirPath, netBiasName);
                    }
                }
            }

            // Mirrors the app-group call at 235, but with 1 and 2001 as the differing arguments,
            // and is gated on the discovery list instead.
            if ((!discoveryCollIdList.isEmpty() && !allDomainResourceMap.isEmpty()) || (eventType == 112)) {
                AppCtrlCollnFileHandling.getInstance().generateACMetaCG(customerID, 0L, 1, allDomainResourceMap, targetType, applyType, platFormID, 2001);
            }
        } catch (Exception e) {
            queueLogger.log(Level.SEVERE, "Exception in ACP domainAdded Impl:: ", e);
        }
    }

    /**
     * @param jsonObject :While modifying a cg, we have to find out the necessary information from jsonObject and fill cgProperties of policy
     * @return:cgProperties
     */
    private Properties fillCGProperties(JSONObject jsonObject) {
        // Only keys present in the event are copied, so absent ones stay absent; updateCollection
        // depends on this for its containsKey and getOrDefault checks.
        Properties properties = new Properties();
        try {
            if (jsonObject.has("newDomainAdded")) {
                // Values are stored with put rather than setProperty so Booleans and arrays keep
                // their types for the casts in updateCollection and processModifiedMembers.
                properties.put("newDomainAdded", jsonObject.get("newDomainAdded"));
            }

            if (jsonObject.has("domainRemoved")) {
                properties.put("domainRemoved", jsonObject.get("domainRemoved"));
            }

            if (jsonObject.has("newlyAddedDomains")) {
                JSONArray jsonArray = (JSONArray) jsonObject.get("newlyAddedDomains");
                List<String> addedDomains = new ArrayList<>();
                for (int iterator = 0; iterator < jsonArray.length(); iterator++) {
                    addedDomains.add((String) jsonArray.get(iterator));
                }
                // Domain lists are stored as String[] because updateCollection casts
                // "removedDomains" to String[].
                properties.put("newlyAddedDomains", addedDomains.toArray(new String[jsonArray.length()]));
            }

            if (jsonObject.has("removedDomains")) {
                JSONArray jsonArray = (JSONArray) jsonObject.get("removedDomains");
                List<String> removedDomains = new ArrayList<>();
                for (int iterator = 0; iterator < jsonArray.length(); iterator++) {
                    removedDomains.add((String) jsonArray.get(iterator));
                }
                properties.put("removedDomains", removedDomains.toArray(new String[jsonArray.length()]));

            }
            if (jsonObject.has("cgName")) {
                properties.put("cgName", jsonObject.get("cgName"));
            }
            if (jsonObject.has("newResourceAdded")) {
                properties.put("newResourceAdded", jsonObject.get("newResourceAdded"));
            }

            if (jsonObject.has("resourcesRemoved")) {
                properties.put("resourcesRemoved", jsonObject.get("resourcesRemoved"));
            }

            if (jsonObject.has("removedResourcesLongList")) {
                JSONArray jsonArray = (JSONArray) jsonObject.get("removedResourcesLongList");
                List<Long> removedResources = new ArrayList<>();
                for (int iterator = 0; iterator < jsonArray.length(); iterator++) {
                    removedResources.add(jsonArray.getLong(iterator));
                }
                // Resource ids are stored as Long[] because processModifiedMembers and
                // updateCollection cast these keys to Long[]; the stream yields the same values in
                // the same order.
                properties.put("removedResourcesLongList", removedResources.stream().mapToLong(num -> Long.parseLong(num.toString())).boxed().toArray(Long[]::new));
            }

            if (jsonObject.has("newlyAddedResourcesLongList")) {
                JSONArray jsonArray = (JSONArray) jsonObject.get("newlyAddedResourcesLongList");
                List<Long> addedResources = new ArrayList<>();
                for (int iterator = 0; iterator < jsonArray.length(); iterator++) {
                    addedResources.add(jsonArray.getLong(iterator));
                }
                properties.put("newlyAddedResourcesLongList", addedResources.stream().mapToLong(num -> Long.parseLong(num.toString())).boxed().toArray(Long[]::new));
            }

        } catch (Exception ex) {
            logger.log(Level.WARNING, "ACP processData Exception", ex);
            // A null result makes updateCollection throw at its first setProperty, and
            // customGroupModified then logs the exception.
            properties = null;
        }
        return properties;
    }

    /**
     * Settles discovery status for resources whose group membership changed, comparing the changed
     * ids with the current members of every configured discovery group.
     */
    private void processModifiedMembers(List<Long> customGroupIds, Properties cgProperties, Long customerID, Boolean isMemberDetached) throws Exception {
        List<Long> resourceIds = DiscoveryAndRemediationDBUtil.getInstance().getCustomGroupMemberIds(customGroupIds, customerID);
        List<Long> resourceList = new ArrayList<>();
        // The flag picks the matching id list; callers reach this only after the matching added or
        // removed flag is true, and the list key must also be present.
        Long[] changedResourceIds = (Long[]) cgProperties.get((isMemberDetached ? "removedResourcesLongList" : "newlyAddedResourcesLongList"));
        for (Long resourceId : changedResourceIds) {
            // When detaching, a resource counts only if no configured group still holds it; when
            // attaching, only if it is now a member. For example, added [5, 6] with 5 in a
            // configured group gives [5].
            if (isMemberDetached && !resourceIds.contains(resourceId)) {
                resourceList.add(resourceId);
            } else if (!isMemberDetached && resourceIds.contains(resourceId)) {
                resourceList.add(resourceId);
            }
        }
        if (!resourceList.isEmpty()) {
            Long[] resources = new Long[resourceList.size()];
            // Detached resources get status 0 and attached ones status 1, and the flag is passed
            // through so the service can tell the two apart.
            Integer status = isMemberDetached ? 0 : 1;
            DiscoveryAndRemediationService.getInstance().changeResourceStatus(customerID, resourceList.toArray(resources), status, isMemberDetached);
        }
    }

    /**
     * This method is responsible for updating collection when a Custom Group is modified
     *
     * @param collectionId : ID of the mapped collection with Device Bound Custom Group
     * @param customerID   : Customer ID belonging to the Collection associate with a Device Bounded Custom Group
     * @param customGroupEvent
     * @param isForCorePolicy
     * @throws Exception
     */
    private void updateCollection(Long collectionId, Long customerID, JSONObject customGroupEvent, Boolean isForCorePolicy) throws Exception {
        Properties cgProperties = fillCGProperties(customGroupEvent);
        // The modification remark is set on every call, so status updates from either module carry
        // it.
        cgProperties.setProperty("remarks", "smp.appctrl.policystatus.cgmodified");
        Long customGroupID = Long.valueOf(customGroupEvent.get("customGroupID").toString());
        Integer cgCategory = Integer.valueOf(customGroupEvent.get("cgCategory").toString());
        Long currentTime = SyMUtil.getCurrentTime();
        // A non-positive collection id skips all work, which happens when the group has no
        // collection for this module.
        if (collectionId > 0) {
            // Policy ids are looked up under the same module name that chose the collection, so
            // core and discovery policies never mix.
            List<Long> policyIDs = SMPPolicyDataProvider.getInstance().getPolicyIDAssociatedToGroup(customGroupID, (isForCorePolicy ? "AppGroup" : "DiscoveryAndRemediation"));
            // Collection metadata is updated from the group properties before the target version
            // call that follows, and "modifiedTime" is only added afterwards, so it reaches
            // listeners and status updates but not this metadata update.
            TargetBasedConfigHandler.getInstance().updateCollectionMetaDataDuringCGModify(collectionId, customerID, cgProperties);
            TargetBasedConfigHandler.getInstance().updateTargetVersion(collectionId, Boolean.FALSE, Boolean.FALSE);
            cgProperties.setProperty("modifiedTime", String.valueOf(currentTime));

            if (!policyIDs.isEmpty() && (collectionId != null && collectionId != -1)) {
                // File regeneration for the affected policies runs asynchronously and only when at
                // least one policy is linked to the group.
                AppCtrlPolicyCollectionUtil.getInstance().invokeCollnFileUpdationAsync(customerID, policyIDs, new ArrayList(Arrays.asList(collectionId)), null);
            }
            // A domain removal regenerates custom-group meta for each removed domain;
            // "removedDomains" must exist whenever "domainRemoved" is true.
            if (cgProperties.containsKey("domainRemoved") && (Boolean) cgProperties.get("domainRemoved")) {
                Integer applyType = 2;
                Integer platFormID = 1;//Custom Group will contain computer metadata
                Integer targetType = 1;
                HashMap<String, List<Long>> domainResourceMap = new HashMap<>();
                String[] removedDomainArray = (String[]) (cgProperties.get("removedDomains"));
                for (String domainName : removedDomainArray) {
                    // Each domain name appears once as a key even when listed twice, each mapped
                    // to an empty resource list.
                    if (!domainResourceMap.containsKey(domainName)) {
                        domainResourceMap.put(domainName, new ArrayList<>());
                    }
                }
                // Unlike domainAdded, the real collection id is passed and the platform argument
                // is taken from ACPDataProvider for that collection.
                AppCtrlCollnFileHandling.getInstance().generateACMetaCG(customerID, collectionId, ACPDataProvider.getInstance().osPlatformCollectionContains(collectionId, true), domainResourceMap, targetType, applyType, platFormID, 2000);
            }
            if (isForCorePolicy) {
                // The label tells the policy listeners that the change came from a custom-group
                // modification.
                cgProperties.setProperty("invokationLabel", "invokedByCG");
                Long loginID = null;
                // The group's extension row supplies the login that last modified it; loginID
                // stays null when the row or the column value is missing.
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroupExtn"));
                selectQuery.setCriteria(new Criteria(Column.getColumn("CustomGroupExtn", "RESOURCE_ID"), customGroupID, 0));
                selectQuery.addSelectColumn(Column.getColumn("CustomGroupExtn", "*"));
                DataObject resourceDO = SyMUtil.getPersistence().get(selectQuery);
                if (resourceDO != null && !resourceDO.isEmpty()) {
                    Row row = resourceDO.getRow("CustomGroupExtn");
                    if (row != null && row.get("LAST_MODIFIED_BY") != null) {
                        loginID = (Long) row.get("LAST_MODIFIED_BY");
                    }
                }
                // One time value is shared by every policy event built in the loop below.
                Long modifiedTime = System.currentTimeMillis();
                for (Long policyID : policyIDs) {
                    // Each policy first notifies the modify listeners and then has its status
                    // updated, and all of them share the same cgProperties instance.
                    AppPolicyEvent appPolicyEvent = new AppPolicyEvent(policyID, customGroupID, cgCategory, loginID, modifiedTime, cgProperties);
                    AppPolicyHandler.getInstance().invokeAppPolicyListeners(appPolicyEvent, AppCtrlConstants.APP_POLICY_MODIFY);
                    AppCtrlPolicyDBUtil.getInstance().updatePolicyStatusWhenCGModified(policyID, cgProperties, appPolicyEvent, customerID);
                }
                // Pending requests of removed members are deleted once, after all policies are
                // handled; "removedResourcesLongList" must be present when "resourcesRemoved" is
                // true.
                Boolean isMemberRemoved = (Boolean) cgProperties.getOrDefault("resourcesRemoved", null);
                if (isMemberRemoved != null && isMemberRemoved) {
                    Long[] resource = ((Long[]) (cgProperties.get("removedResourcesLongList")));
                    List<Long> removedResources = new ArrayList<>(Arrays.asList(resource));
                    AppCtrlReqDBUtil.getInstance().deleteRemovedResourcesRequestsWhenCGModified(removedResources);
                }
            } else {
                // Logic for Discovery Group
                Boolean isMembersAdded = (Boolean) cgProperties.getOrDefault("newResourceAdded", null);
                // The bean is fetched once and used for both the added and the removed checks,
                // which need the same configuration conditions as customGroupDeleted.
                Boolean isMemberRemoved = (Boolean) cgProperties.getOrDefault("resourcesRemoved", null);
                DiscoveryAndRemediationBean bean = DiscoveryAndRemediationService.getInstance().getDiscoveryAndRemediationData(customerID);
                // Additions are processed before removals, so a resource listed in both lists ends
                // with whichever status the removal check gives.
                if (isMembersAdded != null && isMembersAdded && bean != null && (bean.getDiscId() != null && bean.getDiscId() != -1) && bean.getType().equals(1)) {
                    {
                        List<Long> customGroupIds = bean.getCustomGroupIds();
                        /** If Any type of Group is selected, so no need to update Resource status*/
                        if (!DiscoveryAndRemediationDBUtil.getInstance().isAllComputerCustomGroupSelected(customGroupIds)) {
                            processModifiedMembers(customGroupIds, cgProperties, customerID, false);
                        }
                    }
                }

                // Removals repeat the configuration checks and skip status changes when an
                // all-computers group is selected, since every computer then stays covered.
                if (isMemberRemoved != null && isMemberRemoved && bean != null && (bean.getDiscId() != null && bean.getDiscId() != -1) && bean.getType().equals(1)) {

                        List<Long> customGroupIds = bean.getCustomGroupIds();
                        /**Any type of group is selected, so no need to remove From Resource*/
                        if (!DiscoveryAndRemediationDBUtil.getInstance().isAllComputerCustomGroupSelected(customGroupIds)) {
                            processModifiedMembers(customGroupIds, cgProperties, customerID, true);
                        }

                }
            }
        }
    }

    /**
     * Method will be called once a computer is no longer managed and will delete its requested apps
     *
     * @param jsonObject
     */
    private void computerNotManaged(JSONObject jsonObject) {
        List<Long> resourceIDs = new ArrayList<>();
        try {
            // Only the resource's requested apps are deleted here; its policy associations are
            // left as they are, unlike in computerDeleted.
            Long resourceId = Long.valueOf(jsonObject.get("resource_Id").toString());
            resourceIDs.add(resourceId);
            AppCtrlReqDBUtil.getInstance().deleteRequestedAppsForResource(resourceIDs);
        } catch (Exception e) {
            queueLogger.log(Level.SEVERE, "Exception in ACP computerNotManaged Impl:: ", e);
        }
    }
}
