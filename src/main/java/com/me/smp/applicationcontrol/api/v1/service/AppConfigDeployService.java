/*
 * A singleton service that creates, updates, reads and deploys application-control policies bound
 * to a group resource, and checks whether a login may reach those groups. The main path is
 * addUpdateDefaultPolicy. It validates the resource type and looks up the group's existing
 * collection. If there is none, it builds a bean, saves it through addAppCtrlPolicy and
 * addUpdateAppCtrlPolicy (database row, settings, policy JSON), turns it into a deploy map with
 * createMapFields, deploys it and fires an associate event. Otherwise it reloads the policy with
 * getAppPolicyDetails, merges the new app group, updates, redeploys the existing collection and
 * fires a modify event. The read methods copy persistence rows into beans, and every call shares
 * the helper objects held by the one instance.
 */
package com.me.smp.applicationcontrol.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.service.ConfigDeployService;
import com.me.dc.configuration.api.v1.service.ConfigService;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.smp.applicationcontrol.api.v1.model.ACPCommonSettingsBean;
import com.me.smp.applicationcontrol.api.v1.model.AppCtrlPolicyBean;
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import com.me.smp.applicationcontrol.api.v1.model.MessageSettingBean;
import com.me.smp.applicationcontrol.api.v1.model.PolicySettingBean;
import com.me.smp.applicationcontrol.api.v1.model.SummaryCardBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.filehandling.AppCtrlCollnFileHandling;
import com.me.smp.applicationcontrol.core.listeners.policy.AppPolicyEvent;
import com.me.smp.applicationcontrol.core.listeners.policy.AppPolicyHandler;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyCollectionUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyDBUtil;
import com.me.smp.applicationcontrol.core.util.PolicySettingsDBUtil;
import com.me.smp.common.api.v1.service.SMPResourceService;
import com.me.smp.common.collections.ISMPPolicyDataProvider;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.dataprovider.ResourceDataProvider;
import com.me.smp.common.util.SMPDataProviderUtil;
import com.me.smp.common.util.SMPResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class AppConfigDeployService
{
    private static AppConfigDeployService appConfigDeployService;
    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    private static String sourceClass = AppConfigDeployService.class.getName();
    /**
     * These helpers are created once along with the single instance and are shared by every
     * caller. The deploy and config services are new objects owned here; the other two come from
     * their own getInstance.
     */
    private AppCtrlCollnFileHandling fileHandling = AppCtrlCollnFileHandling.getInstance();
    private ConfigDeployService deployService = new ConfigDeployService();
    private SingleConfigUtil util = SingleConfigUtil.getInstance();
    private ConfigService cfgService = new ConfigService();

    private AppConfigDeployService() {

    }

    /**
     * Holder idiom: the JVM builds INSTANCE when getInstance first touches this nested class, so
     * only one instance is made, without explicit locking.
     */
    private static class SingletonClass {
        private static final AppConfigDeployService INSTANCE = new AppConfigDeployService();
    }

    public static AppConfigDeployService getInstance() {
        return SingletonClass.INSTANCE;
    }

    /**
     * Builds the request map that deployConfiguration consumes. configDetails is a one-element
     * list holding {configName, details:[{policyID}]}, and targetData holds cgList with just the
     * bean's resource ID. isCorePolicy chooses the config name and sets both applyAlways and
     * applyAtStartupLogon. Example: a core policy whose bean name is "Sales" yields label
     * "AppCtrlConfig_Sales", configName APP_CONTROL and applyAlways true; a non-core one gets
     * APP_CONTROL_DISCOVERY_REMEDIATION and false.
     */
    public Map createMapFields(AppCtrlPolicyBean policyBean,String configType, boolean isCorePolicy){
        Map hashMap = new HashMap();
        LinkedHashMap configDetailsMap = new LinkedHashMap();
        LinkedHashMap policyMap = new LinkedHashMap();
        LinkedHashMap targetData = new LinkedHashMap();
        List details = new ArrayList();
        List configDetails = new ArrayList();
        List resourceMap = new ArrayList();
        boolean applyAlways=false;
        if(isCorePolicy){
            applyAlways=true;
        }
        // The policy ID must already be set on the bean, so this map is built only after the
        // policy has been saved.
        policyMap.put("policyID",policyBean.getPolicyID());
        details.add(policyMap);
        configDetailsMap.put("configName",isCorePolicy?"APP_CONTROL":"APP_CONTROL_DISCOVERY_REMEDIATION");
        configDetailsMap.put("details",details);
        configDetails.add(configDetailsMap);
        resourceMap.add(policyBean.getResourceID());
        targetData.put("cgList",resourceMap);
        hashMap.put("label","AppCtrlConfig_"+policyBean.getName());
        hashMap.put("configCategory",1);
        hashMap.put("collectionType",1);
        hashMap.put("configType",configType);
        // The numeric platform ID is sent in the string form produced by SWPackageUtil.
        hashMap.put("platform",SWPackageUtil.getInstance().getPlatformInStr(policyBean.getPlatformID()));
        // Retry counts are filled in even though enableRetry is false.
        hashMap.put("enableRetry",false);
        hashMap.put("noOfRetries",2);
        hashMap.put("refreshMinRetry",1);
        hashMap.put("logonStartupMinRetry",1);
        hashMap.put("applyAlways",applyAlways);
        hashMap.put("applyAtStartupLogon",applyAlways);
        hashMap.put("enableEmailNotify",false);
        hashMap.put("configDetails",configDetails);
        hashMap.put("targetData",targetData);
        // targetType 2 is the same value deployModifiedConfiguration puts in its lookup table.
        hashMap.put("targetType",2);

        return hashMap;
    }


    /**
     * Creates a new policy for the bean's resource. It stamps the creator and modifier, fills the
     * default message IDs and refuses a group that already has a collection. It then saves with
     * isModify false and writes the new ID back. Any failure, including the already-mapped
     * rejection, is logged and rethrown as a generic deploy DCAPIException, so the caller never
     * sees the specific message.
     */
    public AppCtrlPolicyBean addAppCtrlPolicy(AppCtrlPolicyBean policyBean, Long customerID, Long userId) throws Exception {
        String sourceMethod = "addAppCtrlPolicy";
        Long collectionID = null;
        Long policyID = null;
        Boolean isModify = false;
        policyBean.setCreatedUserID(userId);
        policyBean.setModifiedUserID(userId);
        policyBean.setCreatedUser(DMUserHandler.getUserNameFromUserID(userId));
        policyBean.setModifiedUser(DMUserHandler.getUserNameFromUserID(userId));
        // Default message IDs are looked up by message type; the privilege self-elevate and
        // blocked IDs then reuse the approve and denied IDs.
        policyBean.setDeniedMsgId(AppCtrlPolicyDBUtil.getInstance().getDefaultMessageIdByType(AppCtrlConstants.DENIED_MSG_TYPE));
        policyBean.setSelfApproveMsgId(AppCtrlPolicyDBUtil.getInstance().getDefaultMessageIdByType(AppCtrlConstants.APPROVE_MSG_TYPE));
        policyBean.setPrivSelfElevateId(policyBean.getSelfApproveMsgId());
        policyBean.setPrivBlockedId(policyBean.getDeniedMsgId());
        try {
            // A null or non-positive collection ID means the group has no policy yet; anything
            // above zero blocks creation.
            collectionID = SMPPolicyDataProvider.getInstance().getCollectionIDAssociatedToGroup(policyBean.getResourceID(), customerID, "AppGroup");
            if (collectionID != null && collectionID > 0)
            {
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"GroupID already mapped with policy.Please edit existing instead of creating.");
            }
            policyID = addUpdateAppCtrlPolicy(policyBean, isModify, customerID, userId);
            policyBean.setPolicyID(policyID);

            return  policyBean;
        } catch (Exception e) {

            AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0}::{1}::Exception while Deploying PolicyID:{2} and  collectionID:{3}", new Object[]{sourceClass, sourceMethod,policyID,collectionID}, e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"Exception Occurred While Deploying Configuration :: ");
        }
    }

    /**
     * Updates an existing policy. It first makes sure the group's default allow (type 0) and block
     * (type 1) app groups for platforms 1 and 2 are in the bean's list, then resets the name and
     * description to the defaults for resource type 0. It returns false after deleting the group's
     * policies when the list is still empty, throws when the group has no policy or a different
     * one, and returns true after a successful save.
     */
    public Boolean updateAppCtrlPolicy(AppCtrlPolicyBean policyBean, Long customerID, Long userId) throws Exception {
        String sourceMethod = "updateAppCtrlPolicy";
        Boolean isModify = true;
        Long policyID = policyBean.getPolicyID();
        // The caller's modified time is read here and written back below, so
        // addUpdateDefaultPolicy's timestamp survives.
        Long currentTime = policyBean.getModifiedTime();
        Long resourceID = policyBean.getResourceID();
        List platformTypes = new ArrayList();
        platformTypes.add(Integer.valueOf(1));
        platformTypes.add(Integer.valueOf(2));
        List defaultWhiteListID = AppCtrlDBUtil.getInstance().getDefaultAppGroupID(resourceID, 0, platformTypes);
        List defaultBlackListID = AppCtrlDBUtil.getInstance().getDefaultAppGroupID(resourceID, 1, platformTypes);
        // The bean must carry a non-null list; the defaults are appended to that same list object.
        List<Long> appGroupIDs = policyBean.getAppGroupIds();

        // The whole default list is appended when any one entry is missing. Example: ids [5] with
        // default block list [5,7] become [5,5,7].
        if(!defaultBlackListID.isEmpty() && !appGroupIDs.containsAll(defaultBlackListID)){
            appGroupIDs.addAll(defaultBlackListID);
        }
        if(!defaultWhiteListID.isEmpty() && !appGroupIDs.containsAll(defaultWhiteListID)){
            appGroupIDs.addAll(defaultWhiteListID);
        }
        policyBean.setAppGroupIds(appGroupIDs);
        // Policy IDs are looked up by the group's resource ID with the "AppGroup" type key used
        // throughout this service.
        List<Long> policyIDs = SMPPolicyDataProvider.getInstance().getPolicyIDAssociatedToGroup(policyBean.getResourceID(), "AppGroup");
        policyBean.setModifiedTime(currentTime);
        policyBean.setModifiedUserID(userId);
        policyBean.setModifiedUser(DMUserHandler.getUserNameFromUserID(userId));
        policyBean.setPolicyName(AppCtrlPolicyDBUtil.getInstance().getDefaultPolicyName(policyBean.getResourceID(),0));
        policyBean.setDescription(AppCtrlPolicyDBUtil.getInstance().getDefaultPolicyDescription(policyBean.getResourceID(),0));

        // The list can only be empty here when the bean had no groups and the group has no default
        // lists either.
        if (policyBean.getAppGroupIds().isEmpty())
        {
            AppCtrlPolicyCollectionUtil.getInstance().deleteAppCtrlPolicy(policyIDs,customerID,"AppGroup");
            return false;
        }
        else if(policyIDs.isEmpty()){
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"No App groups are associated for particular GroupID.");
        }
        else if(policyIDs.get(0).longValue() != policyID.longValue()){
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"Policy is not associated with given Custom Group");
        }
        else {
            try {
                addUpdateAppCtrlPolicy(policyBean, isModify, customerID, userId);
            }
            catch (Exception e) {

                AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0}::{1}::Exception Occurred While updating policy Data :PolicyID {2} ", new Object[]{sourceClass, sourceMethod,policyID}, e);
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"Exception Occurred While updating policy Data :: ");
            }
        }
        return true;
    }


    /**
     * Shared save step for both create and update. The bean is flattened with fetchMap, tagged
     * with actionType 2 and saved to get the policy ID. Settings are written only when
     * PolicySettingService reports a change, and then the policy JSON is regenerated for that ID.
     * Failures are logged with the whole map and the modify flag, then rethrown unchanged.
     */
    public Long addUpdateAppCtrlPolicy(AppCtrlPolicyBean policyBean,Boolean isModify,Long customerID,Long userId) throws Exception {
        String sourceMethod = "addUpdateAppCtrlPolicy";
        Long policyID=-1L;

        try
        {
            HashMap<String, Object> policyDetails = policyBean.fetchMap();
            policyDetails.put("actionType", 2);
            policyID = AppCtrlPolicyDBUtil.getInstance().addUpdateAppCtrlPolicyData(policyDetails, isModify, customerID);
            Boolean isSettingsModified = PolicySettingService.getInstance().isPolicySettingsModified(policyBean.getPolicySettingBean(),policyID);
            if(isSettingsModified){
                PolicySettingService.getInstance().addOrUpdatePolicySettings(policyBean.getPolicySettingBean(), policyID, isModify, customerID,userId);
            }
            // The JSON is generated last, after the policy and settings are saved.
            fileHandling.generateAppPolicyJSON(policyID, customerID);

            return policyID;
        }

        catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "Exception Occurred while generating Json with properties " + policyBean.fetchMap() + "Modify " + isModify, e);
            e.printStackTrace();
            throw e;
        }
    }
    /**
     * Deploys a new configuration from a map such as createMapFields builds. The map must pass
     * checkValidApiProps for configId, or CONFIG_INVALID_INPUT_DATA is thrown. mimeVersion and
     * deployAction are then added and the map is persisted. configType must be present, because it
     * is dereferenced without a null check.
     */
    public Hashtable deployConfiguration(int configId, Boolean isImmediate, Map configFieldsMap,Long customerID, DCUser dcUser,String mimeVersion) throws DCAPIException {

        boolean isValidApiProps = util.checkValidApiProps(configFieldsMap, configId);
        if(!isValidApiProps) {
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "dc.config.errormsg.input_missing");
        }
        // mimeVersion is added after validation, so checkValidApiProps never sees it.
        configFieldsMap.put("mimeVersion", mimeVersion);

        String configType = (String) configFieldsMap.get("configType");
        // A User-type configuration is always deployed as non-immediate, whatever the caller asked
        // for.
        if (configType.equalsIgnoreCase("User")) {
            isImmediate = false;
        }
        configFieldsMap.put("deployAction", util.getDeployAction(isImmediate));
        return deployService.persistConfiguration(customerID, configFieldsMap, dcUser);

    }

    /**
     * Redeploys an existing collection. Its current details are fetched using a table carrying
     * mimeVersion and targetType 2, then mimeVersion and configCategory 1 are put onto the
     * returned map. The same User rule decides the deploy action before the modified config is
     * persisted.
     */
    public Hashtable deployModifiedConfiguration(Long customerID, DCUser dcUser, String mimeVersion, Long collectionId, Boolean isImmediate) throws DCAPIException {

        Hashtable configFieldsTable = new Hashtable();
        configFieldsTable.put("mimeVersion",mimeVersion);
        configFieldsTable.put("targetType", 2);
        Map configFieldsMap = cfgService.getCollectionDetails(collectionId,configFieldsTable,dcUser);
        configFieldsMap.put("mimeVersion", mimeVersion);
        configFieldsMap.put("configCategory",1);
        String configType = (String) configFieldsMap.get("configType");

        if (configType.equalsIgnoreCase("User")){
            isImmediate = false;
        }
        configFieldsMap.put("deployAction", util.getDeployAction(isImmediate));
        return deployService.persistModifiedSingleConfig(collectionId,customerID,configFieldsMap,dcUser);

    }

    /**
     * Turns the ApplicationGroupDetails rows returned for a customer and optional custom group
     * into AppGroupBeans. For each row, the creator's first name is taken from the AaaUser row
     * whose USER_ID matches the row's CREATED_BY. A null or empty result yields an empty list.
     * Only DataAccessException is caught, logged and rethrown; other exceptions pass straight
     * through.
     */
    public List<AppGroupBean> getAppGroupList(Long customerID, Long customGroupID) throws Exception {
        String sourceMethod = "getAppGroupList";
        List<AppGroupBean> appGroupList = new ArrayList<>();
        DataObject policyDO = null;

        try {
            policyDO = AppCtrlDBUtil.getInstance().getAllAppGroups(customerID, customGroupID);

            if (policyDO != null && !policyDO.isEmpty()) {
                Iterator iterator = policyDO.getRows("ApplicationGroupDetails");
                while (iterator.hasNext()) {
                    Row appGroupRow = (Row) iterator.next();
                    AppGroupBean appGroupBean = new AppGroupBean();
                    Long appGroupID = (Long) appGroupRow.get("APP_GROUP_ID");
                    String appGroupName = (String) appGroupRow.get("GROUP_NAME");
                    Integer appGroupType = (Integer) appGroupRow.get("GROUP_TYPE");
                    Integer appGroupCategory = (Integer) appGroupRow.get("GROUP_CATEGORY");
                    Integer platformID = (Integer) appGroupRow.get("PLATFORM_ID");
                    Long lastModifiedTime = (Long) appGroupRow.get("LAST_UPDATED_TIME");
                    Long lastUpdatedBy = (Long) appGroupRow.get("LAST_MODIFIED_BY");
                    Long createdBy = (Long) appGroupRow.get("CREATED_BY");
                    // The user row is searched inside the same DataObject, so getAllAppGroups must
                    // have loaded AaaUser alongside the groups.
                    Row userRow = policyDO.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), createdBy, 0));
                    String createdByUser = (String) userRow.get("FIRST_NAME");

                    appGroupBean.setCustomerID(customerID);
                    appGroupBean.setGroupID(appGroupID);
                    appGroupBean.setAppGroupName(appGroupName);
                    appGroupBean.setAppGroupType(appGroupType);
                    appGroupBean.setPlatformID(platformID);
                    appGroupBean.setAppGroupCategory(appGroupCategory);
                    appGroupBean.setModifiedTime(lastModifiedTime);
                    appGroupBean.setModifiedBy(lastUpdatedBy);
                    appGroupBean.setCreatedBy(createdBy);
                    appGroupBean.setCreatedByUser(createdByUser);

                    appGroupList.add(appGroupBean);

                }
            }

            return appGroupList;
        }
        catch (DataAccessException ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "Exception ",ex);
            ex.printStackTrace();
            throw ex;

        }
    }

    /**
     * Passes null as the custom group ID to the two-argument form.
     */
    public List<AppGroupBean> getAppGroupList(Long customerID) throws Exception
    {
        return getAppGroupList(customerID, null);
    }

    /**
     * Loads a group's policy into a bean. When no policy is tied to the group, an empty bean is
     * returned, with even the resource ID unset. Otherwise the resource ID, group name and CG
     * category are always filled, and policy, detail, app-group and settings fields are copied
     * from their tables when present.
     */
    public AppCtrlPolicyBean getAppPolicyDetails(Long groupId, Long customerID)throws DataAccessException, SyMException{

        List<Long> appGroupIds = new ArrayList<>();
        AppCtrlPolicyBean policyBean = new AppCtrlPolicyBean();

        ISMPPolicyDataProvider smpPolicyDataProvider = SMPPolicyDataProvider.getInstance();
        List<Long> policyIDs = smpPolicyDataProvider.getPolicyIDAssociatedToGroup(groupId, "AppGroup");
        if(!policyIDs.isEmpty()) {
            DataObject policyDO = AppCtrlPolicyDBUtil.getInstance().getAppPolicyDataFromDB(policyIDs);
            Row policyRow  = policyDO.getFirstRow("Policy");
            Row appPolicyRow = policyDO.getFirstRow("ApplicationPolicyDetails");
            // Each ApplicationPolicyToGroupRel row adds one app group ID, in iteration order.
            Iterator rowIterator = policyDO.getRows("ApplicationPolicyToGroupRel");
            policyBean.setResourceID(groupId);
            policyBean.setName(SMPResourceUtil.getInstance().getGroupName(groupId));
            policyBean.setCgCategory(ResourceDataProvider.getInstance().getCGCategoryID(groupId,customerID));
            if(policyRow != null) {
                policyBean.setPolicyID((Long) policyRow.get("POLICY_ID"));
                policyBean.setPolicyType((String) policyRow.get("POLICY_TYPE"));
                policyBean.setCreatedTime((Long) policyRow.get("CREATED_TIME"));
                policyBean.setModifiedTime((Long) policyRow.get("MODIFIED_TIME"));
                policyBean.setCreatedUserID((Long) policyRow.get("CREATED_BY"));
                policyBean.setModifiedUserID((Long) policyRow.get("MODIFIED_BY"));
                policyBean.setActionType((Integer) policyRow.get("STATUS"));
                policyBean.setPlatformID((Integer) policyRow.get("PLATFORM_ID"));
                policyBean.setCreatedUser(DMUserHandler.getUserNameFromUserID(policyBean.getCreatedUserID()));
                policyBean.setModifiedUser(DMUserHandler.getUserNameFromUserID(policyBean.getModifiedUserID()));

            }
            if(appPolicyRow != null){

                policyBean.setFlexibility((Integer) appPolicyRow.get("FLEXIBILITY"));
                policyBean.setSelfApproveMsgId((Long) appPolicyRow.get("APP_APPROVE_MESSAGE_ID"));
                policyBean.setDeniedMsgId((Long) appPolicyRow.get("APP_DENIED_MESSAGE_ID"));
                policyBean.setNeedPrivilege((Boolean) appPolicyRow.get("NEED_PRIVILEGE"));
                policyBean.setPrivSelfElevateId((Long) appPolicyRow.get("PRIVILEGE_SELF_ELEVATE_ID"));
                policyBean.setPrivBlockedId((Long) appPolicyRow.get("PRIVILEGE_BLOCKED_ID"));

            }
            while (rowIterator.hasNext()) {
                Row groupRow = (Row) rowIterator.next();
                appGroupIds.add((Long) groupRow.get("APP_GROUP_ID"));
            }
            policyBean.setAppGroupIds(appGroupIds);
            // Settings are loaded only for the first policy ID, even when the group lists several.
            DataObject policySettingDO = PolicySettingsDBUtil.getInstance().getPolicySettingsDO(policyIDs.get(0));
            if (!policySettingDO.isEmpty()) {
                Row settingRow = policySettingDO.getFirstRow("AppCtrlPolicySettingsTemplate");
                PolicySettingBean policySettingBean = new PolicySettingBean();
                // Each setting value goes through toString and then a parse, so a null column
                // throws instead of leaving the field empty.
                policySettingBean.setTemplateID(Long.parseLong(settingRow.get("TEMPLATE_ID").toString()));
                policySettingBean.setTemplateName(settingRow.get("TEMPLATE_NAME").toString());
                policySettingBean.setTemplateDescription(settingRow.get("TEMPLATE_DESCRIPTION").toString());
                policySettingBean.setCustomerID(Long.parseLong(settingRow.get("CUSTOMER_ID").toString()));
                policySettingBean.setCreatedBy(Long.parseLong(settingRow.get("CREATED_BY").toString()));
                policySettingBean.setModifiedBy(Long.parseLong(settingRow.get("MODIFIED_BY").toString()));
                policySettingBean.setCreatedTime(Long.parseLong(settingRow.get("CREATION_TIME").toString()));
                policySettingBean.setModifiedTime(Long.parseLong(settingRow.get("MODIFIED_TIME").toString()));

                // Message and common settings are optional tables, and their beans stay unset when
                // the table is absent.
                if (policySettingDO.containsTable("BlockedMessageSettings")) {
                    Row msgSettingRow = policySettingDO.getFirstRow("BlockedMessageSettings");
                    MessageSettingBean msgSettingBean = new MessageSettingBean();
                    msgSettingBean.setMessageID(Long.parseLong(msgSettingRow.get("CUSTOM_MSG_ID").toString()));
                    msgSettingBean.setTemplateID(Long.parseLong(msgSettingRow.get("TEMPLATE_ID").toString()));
                    msgSettingBean.setIsEnabled(Integer.parseInt(msgSettingRow.get("IS_ENABLED").toString()));
                    msgSettingBean.setBlockMsgContent(msgSettingRow.get("BLOCKED_MESSAGE_CONTENT").toString());
                    policySettingBean.setMessageSettingBean(msgSettingBean);
                }
                if (policySettingDO.containsTable("CommonPolicySettings")) {
                    Row commonSettingsRow = policySettingDO.getFirstRow("CommonPolicySettings");
                    ACPCommonSettingsBean commonSettingsBean = new ACPCommonSettingsBean();
                    commonSettingsBean.setCommonSettingsID(Long.parseLong(commonSettingsRow.get("COM_SET_ID").toString()));
                    commonSettingsBean.setTemplateID(Long.parseLong(commonSettingsRow.get("TEMPLATE_ID").toString()));
                    commonSettingsBean.setIsAppRequestable(Integer.parseInt(commonSettingsRow.get("IS_APP_REQUESTABLE").toString()));
                    policySettingBean.setCommonSettingBean(commonSettingsBean);
                }
                policyBean.setPolicySettingBean(policySettingBean);

            }
        }
        return policyBean;

    }

    /**
     * Makes sure the group has an application-control policy that includes resultBean's app group,
     * then deploys it and notifies listeners. The resource type is checked before any lookup.
     * Category 2 replaces the config type with the custom group's own type name. A collection ID
     * of -1 selects the create path; any other value selects the update path.
     */
    public void addUpdateDefaultPolicy(Long resourceId, Integer cgCategory, AppGroupBean resultBean, Long customerID, DCUser dcUser,Integer platform,String mimeVersion) throws Exception {
        Long userId = dcUser.getUserID();
        List<Long> appGroupIds = new ArrayList<>();
        Integer appGroupCategory = resultBean.getAppGroupCategory();
        String configType = SMPDataProviderUtil.getInstance().getResourceTypeName(appGroupCategory);
        validateResourceType(resourceId, appGroupCategory);
        Long collectionId = SMPPolicyDataProvider.getInstance().getCollectionIDAssociatedToGroup(resourceId, "AppGroup");

        if(appGroupCategory.equals(2)) {
            configType = SMPDataProviderUtil.getInstance().getResourceTypeName(SMPDataProviderUtil.getInstance().getCustomGroupType(resourceId));
        }
        // The -1 sentinel comes from the two-argument lookup; the create path later repeats the
        // check using the customer-scoped lookup.
        if (collectionId.equals(-1L)){  //no policy association

            AppCtrlPolicyBean policyBean;
            // The new bean gets the resource type as its app-group category, and a single app
            // group: the one just supplied.
            policyBean = createAppCtrlPolicyBean(resourceId,cgCategory, appGroupCategory, userId, platform);
            appGroupIds.add(resultBean.getGroupID());
            policyBean.setAppGroupIds(appGroupIds);
            policyBean = this.getInstance().addAppCtrlPolicy(policyBean, customerID, userId);
            HashMap configFieldsMap = (HashMap) this.getInstance().createMapFields(policyBean, configType, true);
            // Deploys as a core policy under config id 2000 and asks for an immediate deploy,
            // which deployConfiguration overrides for User types.
            deployConfiguration(2000, true, configFieldsMap, customerID, dcUser,mimeVersion);
            // The listener is fired only after both the save and the deploy succeed;
            // "invokedByDAG" switches its remark.
            invokeAppPolicyListener(policyBean, AppCtrlConstants.APP_POLICY_ASSOCIATE, "invokedByDAG");

        }
        else {
            AppCtrlPolicyBean policyBean = getAppPolicyDetails(resourceId, customerID);
            // The reloaded list gets the new group only when it is not already there, so repeated
            // calls do not add it twice.
            appGroupIds = policyBean.getAppGroupIds();
            Long defaultGroupID = resultBean.getGroupID();
            if(!appGroupIds.contains(defaultGroupID)){
                appGroupIds.add(resultBean.getGroupID());
            }
            policyBean.setAppGroupIds(appGroupIds);
            // The modification time is set to now; updateAppCtrlPolicy keeps this value instead of
            // reading the database.
            policyBean.setModifiedTime(SyMUtil.getCurrentTimeInMillis());
            this.getInstance().updateAppCtrlPolicy(policyBean,customerID, userId);
            // The existing collection is redeployed as immediate rather than a new one being
            // created.
            deployModifiedConfiguration(customerID,dcUser,mimeVersion,collectionId,true);
            invokeAppPolicyListener(policyBean, AppCtrlConstants.APP_POLICY_MODIFY, "invokedByDAG");
        }

    }

    /**
     * Builds an unsaved bean for a group without a policy. The resource type chooses the default
     * name and description, and the policy type is "AppGroup", the key later lookups use.
     */
    private AppCtrlPolicyBean createAppCtrlPolicyBean(Long resourceId, Integer cgCategory, Integer resourceType, Long userId, Integer platformId) throws Exception {
        AppCtrlPolicyBean policyBean = new AppCtrlPolicyBean();
        policyBean.setResourceID(resourceId);
        policyBean.setCgCategory(cgCategory);
        policyBean.setName(SMPResourceUtil.getInstance().getGroupName(resourceId));
        policyBean.setPolicyName(AppCtrlPolicyDBUtil.getInstance().getDefaultPolicyName(resourceId, resourceType));
        policyBean.setDescription(AppCtrlPolicyDBUtil.getInstance().getDefaultPolicyDescription(policyBean.getResourceID(), resourceType));
        policyBean.setCreatedUserID(userId);
        policyBean.setModifiedUserID(userId);
        policyBean.setCreatedUser(DMUserHandler.getUserNameFromUserID(userId));
        policyBean.setModifiedUser(DMUserHandler.getUserNameFromUserID(userId));
        policyBean.setPlatformID(platformId);
        policyBean.setPolicyType("AppGroup");
        return policyBean;
    }

    /**
     * Category 1 accepts only resource types 1 and 2, and category 2 only type 101. Any other
     * category passes with no check. A mismatch is logged at FINEST and thrown as a generic
     * internal error.
     */
    private void validateResourceType(Long resourceId, Integer resourceType) throws Exception {
        String sourceMethod = "validateResourceType";
        switch (resourceType){
            case 1:
                // Fully qualified because the ResourceDataProvider imported at the top is a
                // different class.
                int resType = com.adventnet.sym.server.resource.ResourceDataProvider.getResourceType(resourceId);
                if(resType != 1 && resType != 2){
                    appCtrlLogger.log(Level.FINEST, sourceClass + ":" + sourceMethod + "Resource Type does not match. The resource is not a User or Computer Resource");
                    throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"Resource Type Mismatch :: ");
                }
                break;
            case 2:
                int cgType = com.adventnet.sym.server.resource.ResourceDataProvider.getResourceType(resourceId);
                if(cgType != 101){
                    appCtrlLogger.log(Level.FINEST, sourceClass + ":" + sourceMethod + "Resource Type does not match. The resource is not a CG Resource");
                    throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"Resource Type Mismatch :: ");
                }
                break;
        }
    }

    /**
     * Builds an AppPolicyEvent from the bean's policy, resource, category, modifier and modified
     * time, and hands it to the handler with the given method type. The remark defaults to
     * waiting-for-agent and becomes app-group-modified for "invokedByDAG"; any non-null label is
     * also stored. Exceptions are logged and swallowed, so callers continue even when notification
     * fails.
     */
    public void invokeAppPolicyListener(AppCtrlPolicyBean policyBean, Integer invokeMethodType, String typeOfInvocation){
        String sourceMethod = "invokeAppPolicyListener";
        Properties props = new Properties();
        appCtrlLogger.log(Level.INFO,"{0}::{1}::Invoked",new Object[]{sourceClass, sourceMethod});
        try {
            props.setProperty("remarks", "smp.appctrl.policystatus.waitingforagent");
            if(typeOfInvocation != null) {
                props.setProperty("invokationLabel", typeOfInvocation);
                if(typeOfInvocation.equals("invokedByDAG") ) {
                    props.setProperty("remarks", "smp.appctrl.policystatus.appgroupmodified");
                }
            }
            AppPolicyEvent appPolicyEvent = new AppPolicyEvent(policyBean.getPolicyID(), policyBean.getResourceID(), policyBean.getCgCategory(), policyBean.getModifiedUserID(), policyBean.getModifiedTime(), props);
            AppPolicyHandler.getInstance().invokeAppPolicyListeners(appPolicyEvent, invokeMethodType);

        } catch (Exception e) {

            AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0}::{1}::Resource Type does not match. The resource is not a CG Resource", new Object[]{sourceClass, sourceMethod},e);

        }

    }

    /**
     * Fills a summary card for a custom group. When the group has no policy, an empty bean is
     * returned. Otherwise it gets the group name and category, the policy's modified time and
     * modifier name, its flexibility, and the count of ApplicationGroupDetails rows loaded for
     * that customer and group.
     */
    public SummaryCardBean getDeploymentCardDetailsByCG(Long customerID, Long customGroupID) throws Exception {
        SummaryCardBean summaryCardBean = new SummaryCardBean();
        ISMPPolicyDataProvider smpPolicyDataProvider = SMPPolicyDataProvider.getInstance();
        List<Long> policyIDs = smpPolicyDataProvider.getPolicyIDAssociatedToGroup(customGroupID, "AppGroup");
        if(!policyIDs.isEmpty()) {
            DataObject policyDO = AppCtrlPolicyDBUtil.getInstance().getAppPolicyDataFromDB(policyIDs);
            Row policyRow  = policyDO.getFirstRow("Policy");
            Row appPolicyRow = policyDO.getFirstRow("ApplicationPolicyDetails");
            DataObject dataObject = AppCtrlDBUtil.getInstance().getAllAppGroups(customerID, customGroupID);
            Integer associatedAppGroupCount = dataObject.size("ApplicationGroupDetails");
            summaryCardBean.setCustomGroupName(SMPResourceUtil.getInstance().getGroupName(customGroupID));
            summaryCardBean.setCgCategory(ResourceDataProvider.getInstance().getCGCategoryID(customGroupID,customerID));
            if(policyRow != null){
                // The time and user ID are parsed from their string form, so a null column throws
                // here.
                summaryCardBean.setModifiedTime(Long.parseLong(policyRow.get("MODIFIED_TIME").toString()));
                summaryCardBean.setModifiedBy(DMUserHandler.getUserNameFromUserID(Long.parseLong(policyRow.get("MODIFIED_BY").toString())));
            }
            if(appPolicyRow != null){

                summaryCardBean.setFlexibility(Integer.parseInt(appPolicyRow.get("FLEXIBILITY").toString()));

            }
            summaryCardBean.setAppGroupCount(associatedAppGroupCount);
        }
        return summaryCardBean;

    }

    /**
     * An admin whose login scope is 0 passes at once. Everyone else must have every requested ID
     * in their authorized custom-group list for ApplicationControl. The request is copied before
     * removing the authorized IDs, so the caller's list is untouched. Example: requested [10,11]
     * with authorized [10] leaves [11] and throws UNAUTHORIZED. The method never returns false.
     */
    public boolean isResourceAccessible(Long loginID, Boolean isAdmin, List<Long> resourceId) throws DCAPIException {
        Long scopeID = null;
        try {
            scopeID = DCCoreUserHandler.getLoginScope(loginID);

        } catch (DataAccessException e) {
            appCtrlLogger.log(Level.WARNING, "Exception Occurred while Accessing the scope...", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred while Accessing the scope");

        }
        if (isAdmin && scopeID == 0) {
            return Boolean.TRUE;

        } else{
            List<Long> authorizedCGIds = SMPResourceService.getInstance().getLoginIdBasedCGList(loginID,"ApplicationControl",false);
            List<Long> tempResourceIds = new ArrayList<>(resourceId);
            tempResourceIds.removeAll(authorizedCGIds);
            if(!tempResourceIds.isEmpty()){
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED,"dc.rest.authentication.unauthorized");
            }
        }
        return Boolean.TRUE;
    }
    /**
     * A policy with no associated custom groups returns true. The loop stops at the first group
     * the login cannot reach.
     */
    public boolean isPolicyAccessibleByUser(Long loginId,Long policyId) throws DCAPIException{
        List<Long> cgIds = SMPPolicyDataProvider.getInstance().getCustomGroupIDAssociatedToPolicy(policyId,"AppGroup");
        // every associated custom group must be accessible
        for(Long customGroupID:cgIds){
            if(!SMPResourceService.getInstance().isCGAccessible(loginId,customGroupID, "ApplicationControl",false)){
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Returns normally only when the given category is non-null, not negative and equal to the
     * stored category for that group and customer. Example: stored 3 with given 3 passes, while
     * given -1 fails before any comparison. Every failure is logged and thrown as
     * CONFIG_INVALID_INPUT_DATA.
     */
    public void isCgCategoryValid(Long customGroupID, Integer cgCategory, Long customerID) throws DCAPIException{
        String sourceMethod = "isCgCategoryValid";
        Integer cgCategoryInDB = ResourceDataProvider.getInstance().getCGCategoryID(customGroupID,customerID);
        if(cgCategory == null || cgCategory < 0 || !cgCategory.equals(cgCategoryInDB)){
            appCtrlLogger.log(Level.WARNING,"{0} :: {1} :: Provided CG : {2} category is different {3} ",new Object[]{sourceClass,sourceMethod,customGroupID,cgCategory});
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "Selected CG category is different");
        }
    }
}
