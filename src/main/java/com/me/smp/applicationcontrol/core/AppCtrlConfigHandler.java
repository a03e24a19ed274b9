/*
 * Adapts the generic configuration handler for application control collections. It marks incoming
 * configurations as user-defined, tags their properties and extracts target group IDs, then leaves
 * persisting and deploying to the base class. After every deploy it regenerates the collection's
 * policy and metadata files through the shared file-handling instance. On delete it first gathers
 * the collection's customer, resources and metadata, so the metadata files can be rebuilt after
 * removal. One instance is shared through getInstance, and the combined methods fix the order:
 * persist, then deploy.
 */
package com.me.smp.applicationcontrol.core;

import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.smp.applicationcontrol.core.filehandling.AppCtrlCollnFileHandling;
import com.me.smp.applicationcontrol.core.util.dataprovider.ACPDataProvider;
import com.me.smp.common.collections.ISMPPolicyDataProvider;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.util.SMPResourceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppCtrlConfigHandler extends ConfigHandler {

    private static AppCtrlConfigHandler appCtrlConfigHandler;

    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

    private static String sourceClass = AppCtrlConfigHandler.class.getName();

    private AppCtrlCollnFileHandling fileHandling;

    private AppCtrlConfigHandler() {
        this.fileHandling = AppCtrlCollnFileHandling.getInstance();
    }

    /**
     * Holder class: the JVM creates INSTANCE only when getInstance first touches this class, and
     * class initialisation guarantees that creation happens once even under concurrent calls.
     */
    private static class SingletonClass {
        private static final AppCtrlConfigHandler INSTANCE = new AppCtrlConfigHandler();
    }

    public static AppCtrlConfigHandler getInstance() {
            return SingletonClass.INSTANCE;
    }

    @Override
    public Properties constructSingleConfigProps(ConfigCollection collnObject, String action, Long loginId) throws DCAPIException {
        // Set before the base call so the base class builds the properties with the user-defined
        // flag already in place.
        collnObject.isUserDefTemplate = Boolean.TRUE;
        Properties collectionProps = super.constructSingleConfigProps(collnObject, action, loginId);
        collectionProps.put("isACConfig", true);
        collectionProps.put("platformID", collnObject.platform);
        collectionProps.put("generateTargetData", "false");
        String targetString = collnObject.targetData;
        try {
            // Null or empty target data skips target parsing, so selectedCGList is then absent
            // from the returned properties.
            if (targetString != null && !targetString.equals("")) {
                JSONObject targets = new JSONObject(targetString);
                JSONArray jsonArray = (JSONArray) targets.get("cgList");
                List<Long> cgList = new ArrayList<>();
                for (int index = 0; index < jsonArray.length(); index++) {
                    // Each element is read through toString, so numeric and string entries both
                    // parse: a cgList of [12, "34"] gives [12, 34]. A missing cgList key or a
                    // non-numeric entry throws and ends in the catch below.
                    cgList.add(Long.parseLong(jsonArray.get(index).toString()));
                }
                collectionProps.put("selectedCGList", cgList);
            }
            return collectionProps;
        }
        catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, "Unable to create the collection props for application control. Exception::", ex);
            // Every failure, JSON or number parsing, is logged with its cause and rethrown as a
            // generic internal-error API exception that does not carry the cause.
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Unable to create the collection props for application control. ");
        }
    }

    @Override
    public Properties persistCollection(Properties collectionProps) throws SyMException {
        collectionProps = super.persistCollection(collectionProps);
        return collectionProps;
    }

    @Override
    public Properties persistModifiedCollection(Properties collectionProps) throws SyMException {
        collectionProps = super.persistModifiedCollection(collectionProps);
        return collectionProps;
    }

    public Properties persistAndDeployCollection(Properties collectionProps) throws SyMException {
        // Deploy receives the properties returned by persist, so anything persist adds is visible
        // to it; both calls dispatch through this class, so the overridden deployCollection also
        // regenerates the metadata files.
        collectionProps = this.persistCollection(collectionProps);
        collectionProps = this.deployCollection(collectionProps);
        return collectionProps;
    }

    public Properties persistAndDeployModifiedCollection(Properties collectionProps) throws SyMException {
        collectionProps = this.persistModifiedCollection(collectionProps);
        collectionProps = this.deployCollection(collectionProps);
        return collectionProps;
    }

    @Override
    public Properties deleteCollection(Long collectionId) {
        String sourceMethod = "deleteCollection";
        Properties props = null;
        int targetResourceType = -1;
        HashMap<String, Object> metaHashMap = null;
        try {
            // Customer, resources, OS type, domain map, target type and metadata are all read
            // before the policy mapping and the collection are deleted, because the metadata
            // regeneration at the end still needs them.
            ISMPPolicyDataProvider smpPolicyDataProvider = SMPPolicyDataProvider.getInstance();
            Long customerID = smpPolicyDataProvider.getCustomerIDFromCollection(collectionId);
            List<Long> resourceIds = smpPolicyDataProvider.getResourceIDsAssociatedToCollection(collectionId);
            int osType = ACPDataProvider.getInstance().osPlatformCollectionContains(collectionId, true);
            HashMap<String, List<Long>> domainResourceMap = SMPPolicyDataProvider.getInstance().getDomainNameResourceMap(resourceIds);
            try {
                // If the resources resolve to no single type, the error is only logged and
                // targetResourceType stays -1, which is passed on to the metadata generation as
                // is.
                targetResourceType = SMPResourceUtil.getInstance().getTargetResourceType(resourceIds);
            }
            catch (DCAPIException e) {
                appCtrlLogger.log(Level.SEVERE, "Exception occurred while processing : " + sourceMethod + " :: " + sourceClass + "Resources Does Not belong to a Type");
            }
            if (metaHashMap == null) {
                metaHashMap = smpPolicyDataProvider.getCollectionMetaData(collectionId);
            }
            SMPPolicyDataProvider.getInstance().deleteConfigIDToPolicyMapping(collectionId);
            try {
                // A failure here is logged but does not stop folder cleanup or metadata
                // regeneration; props then stays null, and null is returned.
                props = super.deleteCollection(collectionId);
            }
            catch (Exception e) {
                appCtrlLogger.log(Level.SEVERE, "AppCtrlConfigHandler : deleteCollection : Exception occurred while deleting collection in ConfigHandler", e);
                SecurityOneLineLogger.log("ApplicationControl", "COLLECTION_DELETION_ISSUE_IN_CONFIG_HANDLER", "COLLECTION ID:{0}", new Object[]{collectionId}, Level.SEVERE);
            }
            List collnFolders = new ArrayList();
            // The folder removed is the customer's client data directory, then collections, then
            // the collection ID.
            collnFolders.add(DCMetaDataUtil.getInstance().getClientDataDir(customerID) + File.separator + "collections" + File.separator + collectionId);
            super.deleteCollectionMetaDataFolders(collnFolders);
            if (metaHashMap != null) {
                // OS type comes from the stored metadata when it has an osType entry, otherwise
                // from the value read from ACPDataProvider. targetType, applyType, platFormID and
                // configID must all be present: a missing one throws, and the outer catch only
                // logs it.
                fileHandling.generateACMetaData(customerID, collectionId,
                        Integer.parseInt(
                                metaHashMap.containsKey("osType") ? metaHashMap.get("osType").toString() : String.valueOf(osType)),
                        domainResourceMap,
                        Integer.parseInt(metaHashMap.get("targetType").toString()),
                        Integer.parseInt(metaHashMap.get("applyType").toString()),
                        Integer.parseInt(metaHashMap.get("platFormID").toString()),
                        Integer.parseInt(metaHashMap.get("configID").toString()), targetResourceType
                );
            }
        }
        catch(Exception e) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "Exception : ", e);
        }
        return props;
    }

    @Override
    public Properties deployCollection(Properties props) throws SyMException {
        props = super.deployCollection(props);
        // Both file generations run only after the base deploy has returned and work from its
        // returned properties; this one runs first.
        fileHandling.generateAppPolicyCollnMeta(props);
        fileHandling.generateACMetaData(props);
        return props;
    }

    public void updateVersionsAndGenerateXml(ArrayList<Long> collnIDList, Long customerId){
        String sourceMethod= "updateVersionsAndGenerateXml";
        try {
            // Errors from the base update are logged and swallowed, so callers get no failure
            // signal.
            super.updateVersionsAndGenerateXml(collnIDList);
        }
        catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "Exception : ", ex);
        }
    }
}
