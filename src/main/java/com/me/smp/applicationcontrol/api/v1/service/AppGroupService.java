/*
 * Manages application groups for application control. It creates, updates and deletes a group
 * together with its rules, and reads groups, rule types and repository entries back as beans and
 * JSON. Every write goes through addUpdateAppGroupAndRules, which puts the group row and its rule
 * changes in one transaction. The public add, update, delete and default-group paths then notify
 * AppGroupHandler listeners and write event-log and one-line-log records. Read paths run
 * SelectQuery objects built here or by AppCtrlDBUtil, turn each row into JSON rule details by rule
 * type, and close their DataSet and Connection in finally blocks.
 */
package com.me.smp.applicationcontrol.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRuleBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRuleListBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRulePostBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRuleTypeListBean;
import com.me.smp.applicationcontrol.api.v1.model.VendorMapBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.listeners.appgroup.AppGroupEvent;
import com.me.smp.applicationcontrol.core.listeners.appgroup.AppGroupHandler;
import com.me.smp.applicationcontrol.core.util.ACPLoggingUtil;
import com.me.smp.applicationcontrol.core.util.ACPOneLineLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlCGResourceUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlParamUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlRulesHandler;
import com.me.smp.applicationcontrol.core.util.AppCtrlRulesUtil;
import com.me.smp.common.util.SMPTransactionUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppGroupService {

    private static AppGroupService appGroupService;
    /**
     * Shared logger named AppCtrlLogger; every method here writes to it, either directly or
     * through AppCtrlLogUtil and SyMLogger.
     */
    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    /**
     * The class name is passed as the first log argument in most messages, so entries from this
     * service can be told apart in the shared logger.
     */
    private static String sourceClass = AppGroupService.class.getName();

    /**
     * Private so that callers go through getInstance; the holder class below is the only place
     * that constructs the service.
     */
    private AppGroupService() {

    }

    /**
     * Holder idiom: the JVM initializes this nested class, and so creates INSTANCE, only on the
     * first getInstance call. Class initialization runs once even under concurrent calls, so no
     * locking is needed.
     */
    private static class SingletonClass {

        private static final AppGroupService INSTANCE = new AppGroupService();
    }

    public static AppGroupService getInstance() {
        return SingletonClass.INSTANCE;
    }

    /**
     * Creates a group and its added rules. It fills the customer, creator and modifier fields and
     * both timestamps on the passed bean, saves through addUpdateAppGroupAndRules, then fires
     * APP_GROUP_ADDED and writes success logs. Any failure is logged as a creation failure and
     * rethrown as an INTERNAL_ERROR DCAPIException, including one raised by listeners or logging
     * after the commit.
     */
    public AppGroupBean addApplicationGroupDetails(AppGroupBean appGroupBean, Long customerID, Long userID) throws DCAPIException {
        String sourceMethod = "addApplicationGroupDetails";
        String loginName = "";
        // Stays -1 because the new ID is only known on the returned bean. The failure one-line log
        // in the catch therefore always reports -1.
        Long appGroupId = -1L;
        // One timestamp is taken and used for both created and modified time, so a new group
        // starts with equal values.
        Long currentTime = System.currentTimeMillis();
        Integer appGroupType = appGroupBean.getAppGroupType();
        Integer platformID = appGroupBean.getPlatformID();
        String appGroupName = appGroupBean.getAppGroupName();
        Integer appGroupCategory = appGroupBean.getAppGroupCategory();
        // Event-log arguments are the platform name, the group type name and the group name,
        // joined with @@@. For example, a group named Office gives
        // platformName@@@typeName@@@Office. They are built before the try, so a failing lookup
        // here escapes without any failure event.
        String i18NArgs = AppCtrlDBUtil.getInstance().getPlatformName(platformID) + "@@@" + AppCtrlDBUtil.getInstance().getAppGroupTypeName(appGroupType) + "@@@" + appGroupName;
        appGroupBean.setCustomerID(customerID);
        appGroupBean.setCreatedBy(userID);
        appGroupBean.setModifiedBy(userID);
        appGroupBean.setCreatedTime(currentTime);
        appGroupBean.setModifiedTime(currentTime);
        appCtrlLogger.log(Level.INFO, "{0}:{1}::Add Application Group Type: {2} and Group Name: {3} and App Group Category::{4}", new Object[]{sourceClass, sourceMethod, appGroupType, appGroupName, appGroupCategory});
        try {
            // The login name is read inside the try. If this lookup throws, the failure event in
            // the catch is logged with an empty login name.
            loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            // Reassigned to the returned bean, which carries the generated group ID and the rule
            // list that is finally returned.
            appGroupBean = addUpdateAppGroupAndRules(appGroupBean, customerID);
            // Listeners get the saved bean's properties, so they see the new group ID and the
            // stored rules.
            AppGroupEvent appGroupEvent = new AppGroupEvent(appGroupBean.getGroupID(), customerID, appGroupBean.fetchProperties());
            AppGroupHandler.getInstance().invokeAppGroupListeners(appGroupEvent, AppCtrlConstants.APP_GROUP_ADDED);
            appGroupBean.setGroupID(appGroupBean.getGroupID());
            DCEventLogUtil.getInstance().addEvent(30206, loginName, null, "acp.eventlog.appgroup.creation.success", i18NArgs, true);
            ACPOneLineLogUtil.getInstance().appGroupLog(appGroupBean.getGroupID(), appGroupType, platformID, appGroupBean.getAppGroupCategory(), appGroupBean.getModifiedBy(), appGroupBean.getModifiedTime(),"APP_GROUP_CREATION_SUCCESS");
            return appGroupBean;
        } catch (Exception ex) {
            AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0}:{1}::Exception while updating the application group details and their corresponding rule details", new Object[]{sourceClass, sourceMethod}, ex);
            DCEventLogUtil.getInstance().addEvent(30207, loginName, null, "acp.eventlog.appgroup.creation.failed", i18NArgs, true);
            // Uses the -1 group ID and the audit fields that were set on the bean before the try.
            ACPOneLineLogUtil.getInstance().appGroupLog(appGroupId, appGroupType, platformID, appGroupBean.getAppGroupCategory(), appGroupBean.getModifiedBy(), appGroupBean.getModifiedTime(),"APP_GROUP_CREATION_FAILED");
            // The original exception is only logged. The thrown DCAPIException carries a fixed
            // message and no cause.
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while updating the application group details and their corresponding rule details", new String[]{});
        }
    }

    /**
     * Updates an existing group. The path argument appGroupID overrides any group ID held in the
     * bean, and only the modifier and modified time are refreshed. Creation fields keep whatever
     * the bean holds. Returns the rule list that addUpdateAppGroupAndRules leaves on the bean: the
     * newly inserted rule beans when rules were added, otherwise a list holding one empty
     * placeholder rule.
     */
    public List<AppRuleBean> updateApplicationGroupDetails(AppGroupBean appGroupBean, Long customerID, Long loginID, Long userID, Long appGroupID) throws DCAPIException {
        String sourceMethod = "updateApplicationGroupDetails";
        String loginName = "";
        appGroupBean.setCustomerID(customerID);
        appGroupBean.setGroupID(appGroupID);
        appGroupBean.setModifiedBy(userID);
        appGroupBean.setModifiedTime(System.currentTimeMillis());
        Integer appGroupType = appGroupBean.getAppGroupType();
        Integer platformID = appGroupBean.getPlatformID();
        String appGroupName = appGroupBean.getAppGroupName();
        Integer appGroupCategory = appGroupBean.getAppGroupCategory();
        String i18NArgs = AppCtrlDBUtil.getInstance().getPlatformName(platformID) + "@@@" + AppCtrlDBUtil.getInstance().getAppGroupTypeName(appGroupType) + "@@@" + appGroupName;
        try {
            loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            // The group row and the rule changes are committed inside this call, before any
            // listener or log below runs.
            List<AppRuleBean> appRuleBeans = addUpdateAppGroupAndRules(appGroupBean, customerID).getApplicationRules();
            appCtrlLogger.log(Level.INFO, "Updated the Application Group Type: {0} and Group Name :{1} and App Group Category::{2} and Platform Type::{3}", new Object[]{appGroupType, appGroupName, appGroupCategory, platformID});
            AppGroupEvent appGroupEvent = new AppGroupEvent(appGroupID, customerID, appGroupBean.fetchProperties());
            // A listener that throws still reaches the catch, and the update is then reported as
            // failed even though the data was already committed.
            AppGroupHandler.getInstance().invokeAppGroupListeners(appGroupEvent, AppCtrlConstants.APP_GROUP_MODIFIED);
            DCEventLogUtil.getInstance().addEvent(30208, loginName, null, "acp.eventlog.appgroup.updation.success", i18NArgs, true);
            ACPOneLineLogUtil.getInstance().appGroupLog(appGroupID, appGroupType, platformID, appGroupBean.getAppGroupCategory(), appGroupBean.getModifiedBy(), appGroupBean.getModifiedTime(),"APP_GROUP_MODIFICATION_SUCCESS");
            return appRuleBeans;
        } catch (Exception ex) {
            AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, " {0} :: {1} ::Exception while updating the application group details and their corresponding rule details : AppGroupID {2} , GroupName {3} App Group Category {4}", new Object[]{sourceClass, sourceMethod, appGroupID, appGroupName, appGroupCategory}, ex);
            DCEventLogUtil.getInstance().addEvent(30209, loginName, null, "acp.eventlog.appgroup.updation.failed", i18NArgs, true);
            ACPOneLineLogUtil.getInstance().appGroupLog(appGroupID, appGroupType, platformID, appGroupBean.getAppGroupCategory(), appGroupBean.getModifiedBy(), appGroupBean.getModifiedTime(),"APP_GROUP_MODIFICATION_FAILED");
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while updating the application group details and their corresponding rule details", new String[]{});
        }
    }

    /**
     * Saves the group row and its rule changes in a single transaction started here. The order is:
     * save the group and get its ID, write the modification log, delete removed rules, convert and
     * insert added rules, then commit. Any exception rolls everything back and is rethrown as an
     * INTERNAL_ERROR DCAPIException. When no transaction manager can be obtained, nothing is
     * written and the same kind of exception is thrown.
     */
    public AppGroupBean addUpdateAppGroupAndRules(AppGroupBean resultBean, Long customerID) throws Exception {
        String sourceMethod = "addUpdateAppGroupAndRules";
        TransactionManager transactionManager = SMPTransactionUtil.startTransaction();
        // Placeholder list holding one empty rule bean. It becomes the bean's rule list when no
        // inserted rules replace it.
        AppRuleBean appRuleBean = new AppRuleBean();
        List<AppRuleBean> appRuleBeanList = new ArrayList<>();
        appRuleBeanList.add(appRuleBean);
        if (transactionManager != null) {
            try {
                // Adds or updates the group row. The returned ID is stored on the bean before it
                // is checked, so later steps and the caller see it.
                Long appGroupId = addOrUpdateAppGroupDetails(resultBean);
                resultBean.setGroupID(appGroupId);
                // Only a positive ID installs the placeholder list. For example, an ID of 0 skips
                // this step and also passes the -1 check below.
                if (appGroupId != null && appGroupId > 0L) {
                    resultBean.setApplicationRules(appRuleBeanList);
                }
                // A null or -1 ID means the group row was not saved. Throwing here sends control
                // to the catch, which rolls back.
                if (appGroupId == null || appGroupId.longValue() == -1L) {
                    throw new Exception(" AppGroupService :: addUpdateAppGroupAndRules :: AppGroupID is Empty. Unable to create application group for the result bean::");
                }

                // Runs once the group ID is known and before any rule is deleted or inserted,
                // within the same transaction.
                ACPLoggingUtil.logForAppgroupModifications(customerID, resultBean);
                if (resultBean.getRemovedRules() != null && resultBean.getRemovedRules().size() > 0) { //Remove the existing rules
                    // Removed rules are deleted before added rules are inserted. Afterwards the
                    // rule list is reset to the placeholder, so a request that only removes rules
                    // returns the placeholder.
                    AppCtrlDBUtil.getInstance().deleteAppRules(customerID, appGroupId, resultBean.fetchAllRemovedRules());
                    resultBean.setApplicationRules(appRuleBeanList);
                }
                if (resultBean.getAddedRules() != null && resultBean.getAddedRules().size() > 0) {

                    // Called on the whole bean before its added rules are passed to
                    // addAppGroupRules, which reads getAddedRules only after this step.
                    AppCtrlDBUtil.getInstance().convertAdvRuleTypeToNormalRuleType(resultBean);
                    List<AppRuleBean> appRuleBeans = AppCtrlDBUtil.getInstance().addAppGroupRules(customerID, appGroupId, resultBean.getAddedRules());
                    // The inserted rule beans replace the placeholder, so the create and update
                    // callers get the stored rules back.
                    resultBean.setApplicationRules(appRuleBeans);
                }

                SyMLogger.info(appCtrlLogger, AppGroupService.sourceClass, sourceMethod, "{0}:{1}::Successfully created a group ID:{2} and associated the rules to it", new Object[]{AppGroupService.sourceClass, sourceMethod, appGroupId});
                // The commit comes last. If it throws, the catch attempts a rollback.
                SMPTransactionUtil.commitTransaction(transactionManager);
                return resultBean;

            } catch (Exception ex) {
                // The rollback runs before logging and rethrowing, so the caller only sees the
                // exception after the group and rule changes have been undone.
                SMPTransactionUtil.rollBackTransaction(transactionManager);
                AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0}:{1}::Exception while updating the application group details and their corresponding rule details", new Object[]{sourceClass, sourceMethod}, ex);
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while updating the application group details and their corresponding rule details", new String[]{});
            }
        }
        // Reached only when startTransaction returned null.
        appCtrlLogger.log(Level.WARNING, "{0}::{1}Unable to create a transaction manager instance. Verify if there is any Transaction Lock", new Object[]{sourceClass, sourceMethod});
        throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Unable to create a transaction manager instance. Verify if there is any Transaction Lock", new String[]{});
    }

    /**
     * Lists rule types with their translated names. For group type 1, rule type 8 is put in the
     * excludeRules list. For any other type, including null, the list stays empty and the criteria
     * receives an empty array. Each stored I18N key is passed through I18N.getMsg before it is set
     * on the bean.
     */
    public List<AppRuleTypeListBean> getAppRuleTypeList(Integer appGroupType) throws Exception {
        List<AppRuleTypeListBean> resultBeanList = new ArrayList<>();
        List<Integer> excludeRules = new ArrayList<>();
        if (appGroupType != null && appGroupType.equals(1)) {
            excludeRules.add(8);
        }
        Criteria excludeCriteria = new Criteria(Column.getColumn("ApplicationRuleTypes", "APP_RULE_TYPE"), excludeRules.toArray(), 9);
        DataObject dataObject = AppCtrlDBUtil.getInstance().getAppRuleTypeListDO(excludeCriteria);
        // An empty DataObject yields an empty list, never null.
        if (!dataObject.isEmpty()) {
            Iterator itr = dataObject.getRows("ApplicationRuleTypes");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                AppRuleTypeListBean bean = new AppRuleTypeListBean();
                // The type ID and its translated name are the only two fields filled per row; rows
                // keep the order the DataObject returns them in.
                Integer ruleTypeID = (Integer) row.get("APP_RULE_TYPE");
                String i8nName = (String) row.get("APP_RULE_TYPE_NAME_I18N");
                i8nName = I18N.getMsg(i8nName);
                bean.setAppRuleType(ruleTypeID);
                bean.setAppRuleName(i8nName);
                resultBeanList.add(bean);
            }
        }
        return resultBeanList;
    }

    /**
     * Same as passing null, so rule type 8 is not added to the exclusion list.
     */
    public List<AppRuleTypeListBean> getAppRuleTypeList() throws Exception {
        return getAppRuleTypeList(null);
    }

    /**
     * Turns the DataSet's current row into rule-detail JSON for one repository rule type; the
     * caller must already have advanced the cursor. Type 1 gives vendor fields, 2 gives product
     * fields with optional vendor fields, 3 gives executable fields, 4 gives file-hash fields and
     * 9 gives store-app fields. For platform 2, team and bundle IDs are added, with the literal
     * unknown-acp shown as --. Any other rule type produces an empty object, which is logged as
     * severe and still returned.
     */
    public JSONObject processRepoDetailsFromDO(final Integer appRuleType, final DataSet dataSet, final Long platform) throws Exception {
        JSONObject jsonObject = new JSONObject();
        String sourceMethod = "processRepoDetailsFromDO";
        String teamId;
        String bundleId;
        if (appRuleType.equals(1)) {
            jsonObject.put("vendorID", dataSet.getValue("VENDOR_ID").toString());
            jsonObject.put("vendorName", dataSet.getValue("VENDOR_NAME").toString());
            // IS_VERIFIED is read through toString and parsed, so the column must hold an integer
            // value.
            jsonObject.put("isVerified", Integer.parseInt(dataSet.getValue("IS_VERIFIED").toString()));
            if (platform.longValue() == 2L) {
                teamId = dataSet.getValue("TEAM_ID").toString();
                jsonObject.put("teamID", teamId.equals("unknown-acp") ? "--" : teamId);
            }
        } else if (appRuleType.equals(2)) {
            // Vendor fields are skipped when VENDOR_NAME is the unknown-acp marker.
            // processDOForRepoRuleTypeList then finds no vendorID and puts the product in the
            // bucket for products without a vendor.
            if (!dataSet.getValue("VENDOR_NAME").toString().equals("unknown-acp")) { //For application with Vendor information
                jsonObject.put("vendorID", dataSet.getValue("VENDOR_ID").toString());
                jsonObject.put("vendorName", dataSet.getValue("VENDOR_NAME").toString());
                if (platform.longValue() == 2L) {
                    teamId = dataSet.getValue("TEAM_ID").toString();
                    jsonObject.put("teamID", teamId.equals("unknown-acp") ? "--" : teamId);
                    bundleId = dataSet.getValue("BUNDLE_ID").toString();
                    jsonObject.put("bundleID", bundleId.equals("unknown-acp") ? "--" : bundleId);
                }
            }
            // Product ID, name and verification status are written for every type 2 row, whether
            // or not it has a vendor.
            jsonObject.put("productVendorID", dataSet.getValue("PRODUCT_VENDOR_ID").toString());
            jsonObject.put("productName", dataSet.getValue("PRODUCT_NAME").toString());
            jsonObject.put("isVerified", Integer.parseInt(dataSet.getValue("IS_VERIFIED").toString()));
        } else if (appRuleType.equals(3)) {
            jsonObject.put("vendorID", dataSet.getValue("VENDOR_ID").toString());
            jsonObject.put("vendorName", dataSet.getValue("VENDOR_NAME").toString());
            // Executable rows on platform 2 also carry team and bundle IDs, with unknown-acp
            // replaced by --.
            if (platform.longValue() == 2L) {
                teamId = dataSet.getValue("TEAM_ID").toString();
            jsonObject.put("teamID", teamId.equals("unknown-acp") ? "--" : teamId);
            bundleId = dataSet.getValue("BUNDLE_ID").toString();
            jsonObject.put("bundleID", bundleId.equals("unknown-acp") ? "--" : bundleId);
            }
            jsonObject.put("exeProductVendorID", dataSet.getValue("EXE_PRODUCT_VENDOR_ID").toString());
            jsonObject.put("fileName", dataSet.getValue("FILE_NAME").toString());
            jsonObject.put("isVerified", Integer.parseInt(dataSet.getValue("IS_VERIFIED").toString()));
        } else if (appRuleType.equals(4)) {
            // Hash rows get no vendor fields and no platform branch; hashType is written on every
            // platform here.
            jsonObject.put("fileHashID", dataSet.getValue("FILE_HASH_ID").toString());
            jsonObject.put("fileName", dataSet.getValue("FILE_NAME").toString());
            jsonObject.put("sha256Hash", dataSet.getValue("SHA256_HASH").toString());
            jsonObject.put("hashType", dataSet.getValue("HASH_TYPE").toString());
        } else if (appRuleType.equals(9)) {
            // Store-app rows carry the publisher display name, which processDOForRepoRuleTypeList
            // uses as the grouping key.
            jsonObject.put("storeAppID", dataSet.getValue("STOREAPP_ID").toString());
            jsonObject.put("storeAppName", dataSet.getValue("DISPLAY_NAME").toString());
            jsonObject.put("storeAppPublisher", dataSet.getValue("PUBLISHER_DISPLAY_NAME").toString());
            jsonObject.put("storeAppPackageFullName", dataSet.getValue("PACKAGE_FULL_NAME").toString());
            jsonObject.put("storeAppPackageFamilyName", dataSet.getValue("PACKAGE_FAMILY_NAME").toString());
        }
        // Only an unmatched rule type leaves the object empty. The error is logged, not thrown, so
        // callers receive an empty JSON object.
        if (jsonObject == null || jsonObject.length() == 0) {
            Exception ex = new Exception("Exception while getting the repo details from the DB");
            AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0} :: {1} :: Unable to fetch the rule details for Rule Type: {2} ", new Object[]{sourceClass, sourceMethod, appRuleType}, ex);
        }
        return jsonObject;
    }

    /**
     * Counts the custom groups associated with one application group. The group table is joined to
     * a derived table from AppCtrlCGResourceUtil on APP_GROUP_ID, and the COUNT column is read
     * from the first row. No row, a null count or any query error gives 0. Errors are logged as
     * warnings, not thrown.
     */
    public Integer getAssociatedCustomGroupCountById(Long appGroupId) throws Exception {
        Integer count = 0;
        SelectQuery selectQuery = new SelectQueryImpl(new Table("ApplicationGroupDetails"));
        selectQuery.addSelectColumn(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), appGroupId, 0));
        DerivedTable derivedTable = AppCtrlCGResourceUtil.getInstance().getDerivedCGAssociatedToAGById(appGroupId);
        // The derived table is aliased CGAssociatedToAGById, which is the table name the COUNT
        // column is taken from below.
        selectQuery.addJoin(new Join(Table.getTable("ApplicationGroupDetails"), derivedTable, new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, 1));
        selectQuery.addSelectColumn(new Column("CGAssociatedToAGById", "COUNT", "COUNT"));
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        DataSet dataSet = null;
        Connection conn = null;
        try {
            conn = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, conn);
            if (dataSet.next()) {
                if (dataSet.getValue(2) != null) {
                    // Index 2 is the COUNT column, added second to the select list. Its string
                    // form is parsed, so any numeric column type works.
                    count = Integer.parseInt(dataSet.getValue(2).toString());
                }
            }
        } catch (Exception ex) {
            appCtrlLogger.log(Level.WARNING, "class : AppGroupService , method : getAssociatedCustomGroupCountById", ex);
        } finally {
            // The DataSet is closed before the connection it was read from. A close failure is
            // logged and does not change the returned count.
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                appCtrlLogger.log(Level.WARNING, "class : AppGroupService , method : getAssociatedCustomGroupCountById", ex);
            }
        }
        return count;
    }

    /**
     * Runs the repository query and builds two views of its rows. Every row becomes an AppRuleBean
     * in appRuleList. Rows of types 2, 3 and 9 are also grouped into VendorMapBean entries that
     * hold their product, executable or store-app IDs. Any exception is logged and swallowed. Both
     * lists are set only after the loop, so a failure returns an AppRuleListBean with neither set.
     * The DataSet and connection are closed in finally.
     */
    public AppRuleListBean processDOForRepoRuleTypeList(final Integer appRuleTypeID, final SelectQuery selectQuery, final Long platform) throws Exception {
        String sourceMethod = "processDOForRepoRuleTypeList";
        DataSet dataSet = null;
        Connection conn = null;
        AppRuleListBean appRuleListBean = new AppRuleListBean();
        try {
            List<AppRuleBean> appRuleList = new ArrayList<>();
            // LinkedHashMap keeps groups in first-seen order, so the grouping list follows the
            // query's row order.
            Map<String, VendorMapBean> vendorMapBeanMap = new LinkedHashMap<>();
            // Looked up once; every rule bean built in this call shares the same rule type name.
            String appRuleTypeName = AppCtrlDBUtil.getInstance().getAppRuleTypeName(appRuleTypeID);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, conn);
            while (dataSet.next()) {
                AppRuleBean appRuleBean = new AppRuleBean();
                // The cursor is already on the current row; processRepoDetailsFromDO only reads
                // it.
                JSONObject ruleDetailsObj = processRepoDetailsFromDO(appRuleTypeID, dataSet, platform);
                appRuleBean.setAppRuleType(appRuleTypeID);
                appRuleBean.setRuleDetails(ruleDetailsObj.toString());
                appRuleBean.setAppRuleName(appRuleTypeName);
                appRuleList.add(appRuleBean);
                // Rows whose details came back empty are still listed as rules but are not
                // grouped.
                if (ruleDetailsObj != null && ruleDetailsObj.length() > 0) {
                    // By Java precedence this reads as (has vendorID and type 2) or type 3. Type 2
                    // rows with a vendor and every type 3 row take this branch. Type 2 rows
                    // without a vendor and type 9 rows fall to the else branch.
                    if (ruleDetailsObj.has("vendorID") && appRuleTypeID.equals(2) || appRuleTypeID.equals(3)) {
                        Long vendorID = Long.valueOf(ruleDetailsObj.get("vendorID").toString());
                        String vendorName = (String) ruleDetailsObj.get("vendorName");
                        String teamId = "";
                        // The team ID is part of the grouping key only on platform 2; on other
                        // platforms it is an empty string.
                        if (platform.longValue() == 2L) {
                            teamId = (String) ruleDetailsObj.get("teamID");
                            teamId = teamId.equals("unknown-acp") ? "--" : teamId;
                        }
                        Integer isVerified = ruleDetailsObj.getInt("isVerified");
                        // The grouping key joins name, verification status and team ID with ####.
                        // For example, vendor Acme with isVerified 1 on a platform other than 2
                        // gives Acme####1####. The same vendor name with a different verification
                        // status or team ID therefore forms a separate group.
                        vendorName = vendorName + "####" + isVerified + "####" + teamId;
                        Long keyID;
                        // Type 2 groups product-vendor IDs. Type 3 reaches the else branch and
                        // groups executable product-vendor IDs.
                        if (appRuleTypeID.equals(2)) {
                            keyID = Long.valueOf(ruleDetailsObj.get("productVendorID").toString());
                        } else {
                            keyID = Long.valueOf(ruleDetailsObj.get("exeProductVendorID").toString());
                        }
                        VendorMapBean mapBean;
                        HashSet<Long> keySet;
                        // Reusing the existing bean and its set collects every row with the same
                        // key into one group. The HashSet drops repeated IDs.
                        if (vendorMapBeanMap.containsKey(vendorName)) {
                            mapBean = vendorMapBeanMap.get(vendorName);
                            keySet = mapBean.getKeySet();
                        } else {
                            mapBean = new VendorMapBean();
                            keySet = new HashSet<>();
                            // The vendor name still holds the combined grouping key here; it is split after grouping.
                            mapBean.setVendorID(vendorID);
                            mapBean.setVendorName(vendorName);
                            mapBean.setIsVerified(isVerified);
                        }
                        keySet.add(keyID);
                        mapBean.setKeySet(keySet);
                        vendorMapBeanMap.put(vendorName, mapBean);
                    } else {
                        if (appRuleTypeID.equals(2)) {
                            // Type 2 products without vendor details share one translated bucket.
                            // Its vendor ID is -1, which marks it for the name-splitting step
                            // below, and its verification status is 0.
                            String vendorName = I18N.getMsg("smp.appctrl.vendor.without_vendor");
                            Long keyID = Long.valueOf((String) ruleDetailsObj.get("productVendorID"));
                            VendorMapBean mapBean;
                            HashSet<Long> keySet;
                            if (vendorMapBeanMap.containsKey(vendorName)) {
                                mapBean = vendorMapBeanMap.get(vendorName);
                                keySet = mapBean.getKeySet();
                            } else {
                                mapBean = new VendorMapBean();
                                keySet = new HashSet<>();
                                Integer isVerified = 0;
                                mapBean.setVendorID(-1L);
                                mapBean.setVendorName(vendorName);
                                mapBean.setIsVerified(isVerified);
                            }
                            keySet.add(keyID);
                            mapBean.setKeySet(keySet);
                            vendorMapBeanMap.put(vendorName, mapBean);
                        } else if (appRuleTypeID.equals(9)) {
                            // Store apps are grouped by publisher display name alone; these beans
                            // get no vendor ID or verification status here.
                            String vendorName = (String) ruleDetailsObj.get("storeAppPublisher");
                            Long keyID = Long.valueOf(ruleDetailsObj.get("storeAppID").toString());
                            VendorMapBean mapBean;
                            HashSet<Long> keySet;
                            if (vendorMapBeanMap.containsKey(vendorName)) {
                                mapBean = vendorMapBeanMap.get(vendorName);
                                keySet = mapBean.getKeySet();
                            } else {
                                mapBean = new VendorMapBean();
                                keySet = new HashSet<>();
                                mapBean.setVendorName(vendorName);
                            }
                            keySet.add(keyID);
                            mapBean.setKeySet(keySet);
                            vendorMapBeanMap.put(vendorName, mapBean);
                        }
                    }
                }
            }
            // Second pass: each grouped entry is turned into its final form and added to the
            // output list in map order.
            List<VendorMapBean> finalVendorMapList = new ArrayList<>();
            for (Map.Entry<String, VendorMapBean> entry : vendorMapBeanMap.entrySet()) {
                String vendorName = entry.getKey();
                VendorMapBean vendorMapBean = entry.getValue();
                Long vendorId = vendorMapBean.getVendorID();
                // For every group except the -1 bucket, the display name is the part before the
                // first ####, so Acme####1#### becomes Acme. The translated bucket name is kept
                // whole.
                if (vendorId.longValue() != -1L) {
                    List vendorNameList = Arrays.asList(vendorName.split("####"));
                    vendorMapBean.setVendorName((String) vendorNameList.get(0));
                }
                HashSet<Long> keySet = vendorMapBean.getKeySet();
                // Copied from a HashSet, so the IDs within a group have no defined order.
                List<Long> keyList = new ArrayList<>(keySet);
                // Type 2 fills the product list, 9 fills the store-app list and 3 fills the
                // executable list. Other types create no groups, so they never reach this loop.
                if (appRuleTypeID.equals(2)) {
                    vendorMapBean.setProductList(keyList);
                } else if (appRuleTypeID.equals(9)) {
                    vendorMapBean.setStoreAppList(keyList);
                } else {
                    vendorMapBean.setExecutableList(keyList);
                }
                finalVendorMapList.add(vendorMapBean);
            }
            appRuleListBean.setAppVendorGroupingList(finalVendorMapList);
            appRuleListBean.setApplicationRules(appRuleList);
        } catch (Exception e) {
            AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0}::{1}:: Exception while Processing data dor rule creation", new Object[]{sourceClass, sourceMethod}, e);
        } finally {
            if (dataSet != null) {
                try {
                    dataSet.close();
                } catch (SQLException ex) {
                    AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0}::{1}::Exception while closing Connection", new Object[]{sourceClass, sourceMethod}, ex);
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0}::{1}::Exception while closing Connection", new Object[]{sourceClass, sourceMethod}, ex);
                }
            }
        }

        return appRuleListBean;

    }

    /**
     * Reads paging, search and scope values from the property maps, gets the repository query from
     * AppCtrlDBUtil and passes it to processDOForRepoRuleTypeList. filterProps must contain
     * platformID, which is parsed as a long for the per-row platform checks.
     */
    public AppRuleListBean getApplicationRepositoryRuleTypeList(Long customerID, Integer appRuleTypeID, Properties scopeProps, Properties searchProps, Properties filterProps) throws Exception {
        Long customGroupID = (Long) scopeProps.get("summaryScopeValueTypeID");
        // cgCategory falls back to -1 when the scope has none. summaryScopeValueTypeID is passed
        // on as is and may be null.
        Integer cgCategory = (Integer) scopeProps.getOrDefault("cgCategory", -1);
        String searchStr = null;
        if (searchProps.containsKey("searchStr")) {
            searchStr = searchProps.getProperty("searchStr");
        }
        // limit defaults to 50 and startIndex to 1. Each is overridden only when its property
        // holds a string that SyMUtil.isStringValid accepts; a non-numeric value makes parseInt
        // throw to the caller.
        Integer limit = 50;
        if (searchProps.containsKey("limit")) {
            if (SyMUtil.isStringValid(searchProps.getOrDefault("limit", "").toString())) {
                limit = Integer.parseInt(searchProps.get("limit").toString());
            }
        }
        Integer startIndex = 1;
        if (searchProps.containsKey("startIndex")) {
            if (SyMUtil.isStringValid(searchProps.getOrDefault("startIndex", "").toString())) {
                startIndex = Integer.parseInt(searchProps.get("startIndex").toString());
            }
        }

        SelectQuery selectQuery = AppCtrlDBUtil.getInstance().getRepositoryDetailsForRuleCreation(customerID, appRuleTypeID, customGroupID, cgCategory, searchStr, startIndex, limit, filterProps);
        return processDOForRepoRuleTypeList(appRuleTypeID, selectQuery, Long.parseLong(filterProps.get("platformID").toString()));

    }
         
    /**
     * Deletes the given groups for a customer. Group details and their policy IDs are captured
     * first, because the rows are gone after deleteAppGroupDetails. Then each captured group gets
     * an APP_GROUP_DELETED listener call, an event log and a one-line log. The delete result is
     * returned as is. On any exception, a failure event is written for each captured group and an
     * INTERNAL_ERROR DCAPIException is thrown.
     */
    public boolean deleteAppGroup(List<Long> appGroupIds, Long customerID, Long userID) throws DCAPIException {
        String sourceMethod = "deleteAppGroup";
        String loginName = "";
        String groupName = "";
        Long appGroupID = -1L;
        Integer appGroupTypeID = -1, platformType = -1, appGroupCategory = -1;
        List<Properties> appGroupDetailsArray = new ArrayList<>();
        boolean result = false;
        Long currentTime = System.currentTimeMillis();
        String i18NArgs = "";
        List<Long> policyIDs = null;
        Properties appGroupJson = null;
        // A login-name failure is only logged; the method carries on with an empty name in its
        // event logs.
        try {
            loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
        } catch (Exception ex) {
            appCtrlLogger.log(Level.INFO, sourceClass + ":" + sourceMethod + "::Exception Occurred While Getting Login Name::");
        }
        appCtrlLogger.log(Level.INFO, sourceClass + ":" + sourceMethod + "::Going to delete the application group details::" + appGroupIds);
        try {
            DataObject dataObject = AppCtrlDBUtil.getInstance().getAppGroupPolicyDetails(appGroupIds, customerID);
            // IDs with no row in ApplicationGroupDetails are not captured, so they produce no
            // listener call and no log entry.
            if (dataObject != null && dataObject.containsTable("ApplicationGroupDetails")) {
                Iterator applicationGroupDetailsIterator = dataObject.getRows("ApplicationGroupDetails");
                while (applicationGroupDetailsIterator.hasNext()) {
                    // A fresh Properties object per group, so each event carries only its own
                    // group's details.
                    appGroupJson = new Properties();
                    Row row = ((Row) applicationGroupDetailsIterator.next());
                    appGroupID = (Long) row.get("APP_GROUP_ID");
                    groupName = (String) row.get("GROUP_NAME");
                    appGroupTypeID = (Integer) row.get("GROUP_TYPE");
                    platformType = (Integer) row.get("PLATFORM_ID");
                    Long createdTime = (Long) row.get("CREATED_TIME");
                    appGroupCategory = (Integer) row.get("GROUP_CATEGORY");
                    appGroupJson.put("appGroupID", appGroupID);
                    appGroupJson.put("appGroupName", groupName);
                    appGroupJson.put("appGroupType", appGroupTypeID);
                    appGroupJson.put("platformType", platformType);
                    appGroupJson.put("appGroupCategory", appGroupCategory);
                    appGroupJson.put("createdTime", createdTime);
                    // The deleting user and the time taken at entry are recorded as the modifier
                    // and modified time in each event.
                    appGroupJson.put("modifiedBy", userID);
                    appGroupJson.put("modifiedTime", currentTime);
                    // Filters the policy relation rows already loaded in the same DataObject by
                    // this group's ID. A group with no policies gets an empty list.
                    Iterator policyIterator = dataObject.getRows("ApplicationPolicyToGroupRel", new Criteria(Column.getColumn("ApplicationPolicyToGroupRel", "APP_GROUP_ID"), appGroupID, 0));
                    policyIDs = new ArrayList<>();
                    while (policyIterator.hasNext()) {
                        Row policyRow = ((Row) policyIterator.next());
                        policyIDs.add(policyRow.getLong("APP_POLICY_ID"));
                    }
                    appGroupJson.put("policyIDs", policyIDs);
                    appGroupDetailsArray.add(appGroupJson);
                }
            }
            // One delete call covers all IDs and runs before any listener is notified.
            result = AppCtrlDBUtil.getInstance().deleteAppGroupDetails(appGroupIds, customerID);
            for (Properties appGroup : appGroupDetailsArray) {
                AppGroupEvent appGroupEvent = new AppGroupEvent((Long) appGroup.get("appGroupID"), customerID, appGroup);
                AppGroupHandler.getInstance().invokeAppGroupListeners(appGroupEvent, AppCtrlConstants.APP_GROUP_DELETED);
                // Event-log arguments use the same platform@@@type@@@name format as creation and
                // update, rebuilt from the captured values.
                i18NArgs = AppCtrlDBUtil.getInstance().getPlatformName((Integer) appGroup.get("platformType")) + "@@@" + AppCtrlDBUtil.getInstance().getAppGroupTypeName((Integer) appGroup.get("appGroupType")) + "@@@" + appGroup.get("appGroupName");
                DCEventLogUtil.getInstance().addEvent(30210, loginName, null, "acp.eventlog.appgroup.deletion.success", i18NArgs, true);
                ACPOneLineLogUtil.getInstance().appGroupLog((Long) appGroup.get("appGroupID"), (Integer) appGroup.get("appGroupType"), (Integer) appGroup.get("platformType"), (Integer) appGroup.get("appGroupCategory"), userID, currentTime,"APP_GROUP_DELETION_SUCCESS");
            }
            return result;
        } catch (Exception ex) {
            // Uses the captured details, so failure logs are written only for groups that were
            // read before the error.
            for (Properties appGroup : appGroupDetailsArray) {
                i18NArgs = AppCtrlDBUtil.getInstance().getPlatformName((Integer) appGroup.get("platformType")) + "@@@" + AppCtrlDBUtil.getInstance().getAppGroupTypeName((Integer) appGroup.get("appGroupType")) + "@@@" + appGroup.get("appGroupName");
                appCtrlLogger.log(Level.SEVERE, sourceClass + sourceMethod + "Exception Occurred while Deleting Application Group ", ex);
                DCEventLogUtil.getInstance().addEvent(30211, loginName, null, "acp.eventlog.appgroup.deletion.failed", i18NArgs, true);
                ACPOneLineLogUtil.getInstance().appGroupLog((Long) appGroup.get("appGroupID"), (Integer) appGroup.get("appGroupType"), (Integer) appGroup.get("platformType"), (Integer) appGroup.get("appGroupCategory"), userID, currentTime,"APP_GROUP_DELETION_FAILED");
            }
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Error Occurred while Deleting Application Group", new String[]{});
        }
    }

    /**
     * Builds a bean from the group row and its rules through AppCtrlDBUtil. When the group row is
     * missing, the bean holds only the customer ID and whatever rules getAllRulesForAppGroup
     * returns. Group category and modifier are not read here.
     */
    public AppGroupBean getAppGroupDetails(Long customerID, Long appGroupID) throws Exception {
        AppGroupBean appGroupBean = new AppGroupBean();
        DataObject appGroupDO = AppCtrlDBUtil.getInstance().getAppGroupDetails(customerID, appGroupID);
        if (appGroupDO != null && !appGroupDO.isEmpty()) {
            // Only the first row of the group table is used.
            Row row = appGroupDO.getFirstRow("ApplicationGroupDetails");
            Long localAppGroupID = (Long) row.get("APP_GROUP_ID");
            String groupName = (String) row.get("GROUP_NAME");
            String description = (String) row.get("DESCRIPTION");
            Integer appGroupTypeID = (Integer) row.get("GROUP_TYPE");
            Long createdTime = (Long) row.get("CREATED_TIME");
            Long modifiedTime = (Long) row.get("LAST_UPDATED_TIME");
            Integer paltformType = (Integer) row.get("PLATFORM_ID");
            appGroupBean.setGroupID(localAppGroupID);
            appGroupBean.setAppGroupName(groupName);
            appGroupBean.setAppGroupType(appGroupTypeID);
            appGroupBean.setPlatformID(paltformType);
            appGroupBean.setDescription(description);
            appGroupBean.setCreatedTime(createdTime);
            appGroupBean.setModifiedTime(modifiedTime);
        }
        appGroupBean.setCustomerID(customerID);
        // Rules are loaded whether or not the group row was found.
        List<AppRuleBean> applicationRules = AppCtrlDBUtil.getInstance().getAllRulesForAppGroup(appGroupID, customerID);
        appGroupBean.setApplicationRules(applicationRules);
        return appGroupBean;
    }

    /**
     * Loads one group with its rules in a single query restricted to the group ID and customer.
     * Each result row is read as one rule of the group. Group fields come from the first row only,
     * and each row gives an AppRuleBean whose details come from AppCtrlRulesHandler. A group with
     * no rows returns a bean with an empty rule list, platform 0 and a rule count of 0. Exceptions
     * are logged as warnings and the partly filled bean is returned.
     */
    public AppGroupBean getAppGroupBean(Long customerID, Long appGroupID) {
        String sourceMethod = "getAppGroupBean";
        AppGroupBean appGroupBean = new AppGroupBean();
        SelectQuery appGroupQuery = new SelectQueryImpl(Table.getTable("ApplicationGroupDetails"));
        AppCtrlDBUtil.getInstance().addApplicationGroupSQ(appGroupQuery);
        Criteria appGroupCriteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), appGroupID, 0);
        appGroupCriteria = appGroupCriteria.and(new Column("ApplicationGroupDetails", "CUSTOMER_ID"), customerID, 0);
        appGroupQuery.setCriteria(appGroupCriteria);
        Connection connection = null;
        DataSet appGroupDataSet = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            appGroupDataSet = RelationalAPI.getInstance().executeQuery(appGroupQuery, connection);
            List<AppRuleBean> appRuleBeans = new ArrayList<>();
            Boolean isAppGroupMetaSet = false;
            Integer platformID = 0;
            while (appGroupDataSet != null && appGroupDataSet.next()) {
                // Read on every row, so the value kept is the last row's. All rows belong to the
                // one group the criteria selects.
                platformID = Integer.parseInt(appGroupDataSet.getValue("PLATFORM_ID").toString());
                // The flag makes the group metadata be copied only once, from the first row.
                if (!isAppGroupMetaSet) {
                    setAppGroupBeanFromDataSet(appGroupDataSet, appGroupBean);
                    isAppGroupMetaSet = true;
                }
                AppRuleBean appRuleBean = new AppRuleBean();
                // Rule ID and type must be non-null on every row, because both are parsed from
                // their string forms.
                Long appRuleID = Long.parseLong(appGroupDataSet.getValue("APP_RULE_ID").toString());
                Integer appRuleType = Integer.parseInt(appGroupDataSet.getValue("APP_RULE_TYPE").toString());
                appRuleBean.setAppRuleID(appRuleID);
                appRuleBean.setAppRuleType(appRuleType);
                JSONObject ruleObject = AppCtrlRulesHandler.getInstance().getRuleValue(appRuleType, appGroupDataSet, true, true);
                appRuleBean.setRuleDetails(ruleObject.toString());
                appRuleBeans.add(appRuleBean);
            }
            appGroupBean.setApplicationRules(appRuleBeans);
            appGroupBean.setPlatformID(platformID);
            // The rule count is the number of rows read, so it matches the size of the list set
            // above.
            appGroupBean.setApplicationRuleCount(appRuleBeans.size());
        } catch (Exception ex) {
            appCtrlLogger.log(Level.WARNING, "class : AppGroupService , method : getAppGroupBean_v2", ex);
        } finally {
            AppCtrlDBUtil.getInstance().safelyClosingConnection(appGroupDataSet, connection, sourceMethod);
        }
        return appGroupBean;
    }

    /**
     * A null or false isSummary delegates to the full two-argument load. Summary mode reads only
     * ID, name, type and platform, plus a rule count and the associated custom group count. A null
     * or -1 ID skips all queries and returns an empty bean. Exceptions are logged and the partly
     * filled bean is returned.
     */
    public AppGroupBean getAppGroupBean(Long customerId, Long appGroupId, Boolean isSummary) {
        String sourceMethod = "getAppGroupBean";
        if (isSummary == null || isSummary.equals(Boolean.FALSE)) {
            return getAppGroupBean(customerId, appGroupId);            
        }
        AppGroupBean appGroupBean = new AppGroupBean();
        try {
            if (appGroupId != null && appGroupId.longValue() != -1L) {
                Criteria appGroupCriteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), appGroupId, 0);
                // The same criteria object restricts both queries below to one group of one
                // customer.
                appGroupCriteria = appGroupCriteria.and(new Column("ApplicationGroupDetails", "CUSTOMER_ID"), customerId, 0);

                SelectQuery appGroupQuery = new SelectQueryImpl(Table.getTable("ApplicationGroupDetails"));
                appGroupQuery.setCriteria(appGroupCriteria);
                appGroupQuery.addSelectColumn(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"));
                appGroupQuery.addSelectColumn(Column.getColumn("ApplicationGroupDetails", "GROUP_NAME"));
                appGroupQuery.addSelectColumn(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"));
                appGroupQuery.addSelectColumn(Column.getColumn("ApplicationGroupDetails", "PLATFORM_ID"));

                SelectQuery ruleCountQuery = new SelectQueryImpl(Table.getTable("ApplicationGroupDetails"));
                ruleCountQuery.addJoin(new Join("ApplicationGroupDetails", "ACPApplicationGroupToRulesRel", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, 2));
                ruleCountQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "MasterApplicationRules", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2));
                ruleCountQuery.setCriteria(appGroupCriteria);
                // Selects a distinct count over APP_RULE_TYPE, joined through the group-to-rule
                // relation. DBUtil.getRecordCount runs this query to produce the rule count set
                // below.
                ruleCountQuery.addSelectColumn(Column.getColumn("MasterApplicationRules", "APP_RULE_TYPE").distinct().count());
                DataObject appgroupDO = DataAccess.get(appGroupQuery);
                // Name, type and platform are set only if the group row exists; the counts are set
                // either way.
                if (appgroupDO.containsTable("ApplicationGroupDetails")) {
                    Row appGroupDetailsRow = appgroupDO.getFirstRow("ApplicationGroupDetails");
                    appGroupBean.setGroupID((Long) appGroupDetailsRow.get("APP_GROUP_ID"));
                    appGroupBean.setPlatformID((Integer) appGroupDetailsRow.get("PLATFORM_ID"));
                    appGroupBean.setAppGroupName(appGroupDetailsRow.get("GROUP_NAME").toString());
                    appGroupBean.setAppGroupType((Integer) appGroupDetailsRow.get("GROUP_TYPE"));
                }
                appGroupBean.setApplicationRuleCount(DBUtil.getRecordCount(ruleCountQuery));
                // Errors inside getAssociatedCustomGroupCountById are handled there and give 0, so
                // they do not reach this catch.
                appGroupBean.setAssociatedCustomGroupCount(getAssociatedCustomGroupCountById(appGroupId));
            }
            appCtrlLogger.log(Level.INFO, " {0} :: {1} :: AppGrpBean Summary fetched successfully for AppGroupID : {2}", new Object[]{sourceClass, sourceMethod, appGroupId});
        } catch (Exception e) {
            AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, " {0} :: {1} :: Exception while fetching getAppGroupBean for AppGroupID: {2} ", new Object[]{sourceClass, sourceMethod, appGroupId}, e);
        }
        return appGroupBean;
    }

    /**
     * Copies group-level columns from the DataSet's current row onto the bean. Every column read
     * is converted with toString, so each must be non-null or the call throws; getAppGroupBean
     * catches that and logs it.
     */
    public void setAppGroupBeanFromDataSet(DataSet appGroupDataSet, AppGroupBean appGroupBean) throws Exception {
        Integer appGroupType = Integer.parseInt(appGroupDataSet.getValue("GROUP_TYPE").toString());
        appGroupBean.setAppGroupType(appGroupType);
        Long customerID = Long.parseLong(appGroupDataSet.getValue("CUSTOMER_ID").toString());
        Long groupID = Long.parseLong(appGroupDataSet.getValue("APP_GROUP_ID").toString());
        Long createdTime = Long.parseLong(appGroupDataSet.getValue("CREATED_TIME").toString());
        Long modifiedTime = Long.parseLong(appGroupDataSet.getValue("LAST_UPDATED_TIME").toString());
        Long modifiedBy = Long.parseLong(appGroupDataSet.getValue("LAST_MODIFIED_BY").toString());
        Integer appGroupCategory = Integer.parseInt(appGroupDataSet.getValue("GROUP_CATEGORY").toString());
        appGroupBean.setAppGroupCategory(appGroupCategory);
        appGroupBean.setCustomerID(customerID);
        appGroupBean.setGroupID(groupID);
        appGroupBean.setAppGroupName(appGroupDataSet.getValue("GROUP_NAME").toString());
        appGroupBean.setDescription(appGroupDataSet.getValue("DESCRIPTION").toString());
        appGroupBean.setCreatedTime(createdTime);
        appGroupBean.setModifiedTime(modifiedTime);
    }

    /**
     * Applies the bean's rule changes to a default group, calls deleteEmptyDefaultAppGroup, and
     * notifies listeners with APP_GROUP_DELETED or APP_GROUP_MODIFIED according to its result.
     * Returns true on success, and also when the group ID is -1, in which case no change is made.
     * Any exception, including one from a null group ID, is logged and gives false.
     */
    public boolean removeApplicationFromDefaultGroup(AppGroupBean appGroupBean, Long customerID) {

        Long appGroupID = appGroupBean.getGroupID();
        boolean result = false;
        Boolean isAppGroupDeleted = false;
        try {
            // Policy and collection IDs are read before any change, so the listeners still receive
            // them even when the group is deleted below.
            List<Long> policyIDs = AppCtrlPolicyDBUtil.getInstance().getPoliciesAssociatedToAppGroup(appGroupID);
            List<Long> collectionIDs = AppCtrlPolicyDBUtil.getInstance().getCollectionAssociatedToAppGroup(appGroupID);
            if (appGroupID.longValue() != -1L) {
                // Runs in its own transaction. The deletion check and the listener calls below
                // happen only after it has committed.
                addUpdateAppGroupAndRules(appGroupBean, customerID);
                isAppGroupDeleted = AppCtrlDBUtil.getInstance().deleteEmptyDefaultAppGroup(appGroupID, customerID);
                // Listener properties are the bean's properties plus the policy and collection IDs
                // captured earlier.
                Properties properties = appGroupBean.fetchProperties();
                properties.put("policyIDs", policyIDs);
                properties.put("collectionIDs", collectionIDs);
                AppGroupEvent appGroupEvent = new AppGroupEvent(appGroupID, customerID, properties);
                if (isAppGroupDeleted) {
                    AppGroupHandler.getInstance().invokeAppGroupListeners(appGroupEvent, AppCtrlConstants.APP_GROUP_DELETED);
                    ACPOneLineLogUtil.getInstance().appGroupLog(appGroupID, appGroupBean.getAppGroupType(), appGroupBean.getPlatformID(), appGroupBean.getAppGroupCategory(), appGroupBean.getModifiedBy(), appGroupBean.getModifiedTime(),"DEFAULT_APP_GROUP_DELETION_SUCCESS");
                } else {
                    AppGroupHandler.getInstance().invokeAppGroupListeners(appGroupEvent, AppCtrlConstants.APP_GROUP_MODIFIED);
                    ACPOneLineLogUtil.getInstance().appGroupLog(appGroupID, appGroupBean.getAppGroupType(), appGroupBean.getPlatformID(), appGroupBean.getAppGroupCategory(), appGroupBean.getModifiedBy(), appGroupBean.getModifiedTime(),"DEFAULT_APP_GROUP_MODIFICATION_SUCCESS");
                }
            }
            result = true;
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, "Exception occurred while restoring from default app group: ", ex);
            ACPOneLineLogUtil.getInstance().appGroupLog(appGroupID, appGroupBean.getAppGroupType(), appGroupBean.getPlatformID(), appGroupBean.getAppGroupCategory(), appGroupBean.getModifiedBy(), appGroupBean.getModifiedTime(),"DEFAULT_APP_GROUP_MODIFICATION_FAILED");
        }
        return result;
    }

    /**
     * Delegates to AppCtrlRulesUtil without changing the arguments or the result.
     */
    public AppGroupBean getAllWhiteListedApplicationForPrivilege(Long customerID, Properties requestProps) throws Exception {
        return (AppCtrlRulesUtil.getInstance().getAllWhitelistedApplications(customerID, requestProps));
    }

    /**
     * Copies at most limit rules from the list bean into appRuleBeans, adding displayName and
     * displayId to each rule's JSON details. isProduct picks productName and productDetailsID;
     * otherwise fileName and executableID are used. The rule beans are modified in place and the
     * same instances are added.
     */
    private void addRulesToRuleBeanList(List<AppRuleBean> appRuleBeans, AppRuleListBean appRuleListBean, Integer limit, boolean isProduct) throws JSONException {

        if (appRuleListBean.getApplicationRules() != null && appRuleListBean.getApplicationRules().size() > 0) {
            // Caps the count at the list size. A limit of 50 with 3 rules copies 3; a limit of 2
            // with 3 rules copies the first 2.
            limit = limit > appRuleListBean.getApplicationRules().size() ? appRuleListBean.getApplicationRules().size() : limit;
            for (int index = 0; index < limit; index++) {
                AppRuleBean appRuleBean = appRuleListBean.getApplicationRules().get(index);
                JSONObject ruleDetails = new JSONObject(appRuleBean.getRuleDetails());
                ruleDetails.put("displayName", isProduct ? ruleDetails.get("productName") : ruleDetails.get("fileName"));
                ruleDetails.put("displayId", isProduct ? ruleDetails.get("productDetailsID") : ruleDetails.get("executableID"));
                appRuleBean.setRuleDetails(ruleDetails.toString());
                appRuleBeans.add(appRuleBean);
            }
        }
    }

    /**
     * Turns the DataSet's current row into JSON details for a stored rule of the given type, using
     * typed getString and getLong reads. Team and bundle IDs are added only for platform 2, as are
     * the type 4 hash type and verification flag. An empty result is logged as an error and still
     * returned.
     */
    public JSONObject processRuleDetailsObjFromDO(Long appRuleID, Integer appRuleType, DataSet dataSet) throws Exception {
        JSONObject jsonObject = new JSONObject();
        String sourceMethod = "processRuleDetailsObjFromDO";
        if (appRuleType.equals(1)) {
            jsonObject.put("vendorID", dataSet.getString("VENDOR_ID"));
            if (dataSet.getLong("PLATFORM_ID") == 2L) {
                jsonObject.put("teamID", dataSet.getString("TEAM_ID"));
            }
            jsonObject.put("vendorName", dataSet.getString("VENDOR_NAME"));
            jsonObject.put("isVerified", dataSet.getLong("VERIFICATION_STATUS"));
        } else if (appRuleType.equals(2)) {
            // Unknown vendor IDs come from a cache. A type 2 row gets vendor fields only if its
            // VENDOR_ID matches neither the VENDOR_ID nor the MAC_VENDOR_ID entry.
            HashMap unknownAppIDs = AppCtrlParamUtil.getInstance().getUnknownAppIDsFromCache(null);
            Long unknownVendorID = Long.parseLong(unknownAppIDs.get("VENDOR_ID").toString());
            Long unknownMacVendorID = Long.parseLong(unknownAppIDs.get("MAC_VENDOR_ID").toString());
            if (dataSet.getLong("VENDOR_ID") != unknownVendorID && dataSet.getLong("VENDOR_ID") != unknownMacVendorID) { //For application with Vendor information
                jsonObject.put("vendorID", dataSet.getString("VENDOR_ID"));
                if (dataSet.getLong("PLATFORM_ID") == 2L) {
                    jsonObject.put("teamID", dataSet.getString("TEAM_ID"));
                }
                jsonObject.put("vendorName", dataSet.getString("VENDOR_NAME"));
                jsonObject.put("isVerified", dataSet.getLong("VERIFICATION_STATUS"));
            }
            // Product ID and name are written whether or not vendor fields were added; the bundle
            // ID is added only on platform 2.
            jsonObject.put("productVendorID", dataSet.getString("PRODUCT_VENDOR_ID"));
            if (dataSet.getLong("PLATFORM_ID") == 2L) {
                jsonObject.put("bundleID", dataSet.getString("BUNDLE_ID"));
            }
            jsonObject.put("productName", dataSet.getString("PRODUCT_NAME"));
        } else if (appRuleType.equals(3)) {
            jsonObject.put("vendorID", dataSet.getString("VENDOR_ID"));
            if (dataSet.getLong("PLATFORM_ID") == 2L) {
                jsonObject.put("teamID", dataSet.getString("TEAM_ID"));
            }
            jsonObject.put("vendorName", dataSet.getString("VENDOR_NAME"));
            jsonObject.put("exeProductVendorID", dataSet.getString("EXE_PRODUCT_VENDOR_ID"));
            jsonObject.put("fileName", dataSet.getString("FILE_NAME"));
            // Executable rules always report the CERTIFIED_VENDOR constant rather than a stored
            // status.
            jsonObject.put("isVerified", AppCtrlConstants.CERTIFIED_VENDOR);
        } else if (appRuleType.equals(4)) {
            jsonObject.put("fileHashID", dataSet.getString("FILE_HASH_ID"));
            jsonObject.put("fileName", dataSet.getString("FILE_NAME"));
            jsonObject.put("sha256Hash", dataSet.getString("SHA256_HASH"));
            if (dataSet.getLong("PLATFORM_ID") == 2L) {
                jsonObject.put("hashType", dataSet.getString("HASH_TYPE"));
                jsonObject.put("isVerified", dataSet.getLong("IS_VERIFIED"));
            }
        } else if (appRuleType.equals(5)) {
            // Folder rules carry only their path.
            jsonObject.put("folderPath", dataSet.getString("FOLDER_PATH"));
        } else if (appRuleType.equals(9)) {
            jsonObject.put("storeAppID", dataSet.getString("STOREAPP_ID"));
            jsonObject.put("storeAppName", dataSet.getString("DISPLAY_NAME"));
            jsonObject.put("storeAppPublisher", dataSet.getString("PUBLISHER_DISPLAY_NAME"));
            jsonObject.put("storeAppPackageFullName", dataSet.getString("PACKAGE_FULL_NAME"));
            jsonObject.put("storeAppPackageFamilyName", dataSet.getString("PACKAGE_FAMILY_NAME"));
        }
        // APPLICABLE_FEATURES is read for every type, so the query must always select it. When it
        // equals 1 it is stored as restrictChildElevation; any other value leaves the key out.
        Integer restrictChildElevation = Integer.parseInt(dataSet.getValue("APPLICABLE_FEATURES").toString());
        if (restrictChildElevation.intValue() == 1) {
            jsonObject.put("restrictChildElevation", restrictChildElevation);
        }
        // The object can only be empty when the type is unmatched and APPLICABLE_FEATURES is not
        // 1.
        if (jsonObject == null || jsonObject.length() == 0) {
            Exception ex = new Exception("Exception while getting the rule details from the DB. Rule Type: " + appRuleType + " and Rule ID: " + appRuleID);
            SyMLogger.error(appCtrlLogger, sourceClass, sourceMethod, sourceClass + ":" + sourceMethod + ":: Unable to fetch the rule details for Rule Type: " + appRuleType + " and Rule ID: " + appRuleID, ex);
        }
        return jsonObject;
    }

    /**
     * Unpacks the bean and passes its group ID, customer, modifier and group fields to
     * AppCtrlDBUtil, returning the ID it gives back. The user ID is the bean's ModifiedBy, which
     * the add and update methods set before calling; the initial -1 is overwritten at once.
     */
    private Long addOrUpdateAppGroupDetails(AppGroupBean appGroupBean) throws Exception {
        Long groupId = -1L;
        groupId = appGroupBean.getGroupID();
        String groupName = appGroupBean.getAppGroupName();
        String description = appGroupBean.getDescription();
        Long customerID = appGroupBean.getCustomerID();
        Integer appGroupCategory = appGroupBean.getAppGroupCategory();
        Boolean isElevationEnabled = appGroupBean.isManualElevationEnabled();
        Integer groupType = appGroupBean.getAppGroupType();
        Integer platformID = appGroupBean.getPlatformID();
        Long userID = appGroupBean.getModifiedBy();
        groupId = AppCtrlDBUtil.getInstance().addOrUpdateAppGroupDetails(customerID, userID, groupId, groupName, appGroupCategory, groupType, platformID, description, isElevationEnabled);
        return groupId;
    }

    /**
     * Fetches one page of repository entries for a rule type and stores them as a JSON array
     * string in the rule details, alongside the type and its name. Errors are logged, and the bean
     * is returned with whatever was set before the failure.
     */
    public AppRuleBean getApplicationRepositoryDetails(Long customerID, Integer appRuleTypeID, Long appRuleID,Long customGroupID,Integer cgCategory,Integer start,Integer limit,Integer isVerified) {
        String sourceMethod = "getApplicationRepositoryDetails";
        AppRuleBean appRuleBean = new AppRuleBean();
        try {
            appRuleBean.setAppRuleType(appRuleTypeID);
            String appRuleTypeName = AppCtrlDBUtil.getInstance().getAppRuleTypeName(appRuleTypeID);
            appRuleBean.setAppRuleName( appRuleTypeName);
            // All paging, scope and verification arguments are passed through unchanged to
            // AppCtrlDBUtil.
            JSONArray repoDetailsArray = AppCtrlDBUtil.getInstance().getAppRepoDetailsNew(customerID, appRuleTypeID, appRuleID,customGroupID,cgCategory,start,limit,isVerified);
            appRuleBean.setRuleDetails(repoDetailsArray.toString());
        } catch (Exception ex) {
            AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0}:{1}::Exception while getting App details", new Object[]{sourceClass, sourceMethod}, ex);
        }
        return appRuleBean;
    }

    /**
     * For each posted rule type, loads the stored rules whose APP_RULE_ID is in the posted list
     * and that belong to the customer. Each row becomes a map with RuleType and RuleDetails for
     * logging. An exception ends processing of the remaining types, and the entries gathered so
     * far are returned.
     */
    public List getRemovedRuleTypeData(Long customerID, List<AppRulePostBean> rulePostBeans) throws SQLException {
        List allApplicationRules = new ArrayList();
        DMDataSetWrapper dmDataSetWrapper = null;
        try {
            for (AppRulePostBean appRulePostBean : rulePostBeans) {
                Integer ruleType = appRulePostBean.getAppRuleType();
                List ids = new ArrayList();
                ids.addAll(appRulePostBean.getAppRuleIDs());

                SelectQuery selectQuery = AppCtrlDBUtil.getInstance().getRuleQuery(ruleType);
                Hashtable ruleDependencyTables = AppCtrlRulesHandler.getInstance().getAppRulesDependencyTables(ruleType);
                // The table holding the rule ID column comes from the type's dependency map under
                // ruleTableName.
                Criteria criteria = new Criteria(Column.getColumn((String) ruleDependencyTables.get("ruleTableName"), "APP_RULE_ID"), ids.toArray(), 8);
                criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerID, 0));
                selectQuery.setCriteria(criteria);
                dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
                while (dmDataSetWrapper.next()) {
                    // Each row is turned into log JSON by ACPLoggingUtil; the map stores it as a
                    // string next to the rule type.
                    JSONObject ruleObject = ACPLoggingUtil.processRuleDetailsForLog(ruleType, dmDataSetWrapper);
                    HashMap<String, String> applicationRules = new HashMap<>();
                    applicationRules.put("RuleType", ruleType.toString());
                    applicationRules.put("RuleDetails", ruleObject.toString());
                    allApplicationRules.add(applicationRules);
                }
            }
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, "Exception occurred while fetching Removed rule data: ", ex);
        }
        return allApplicationRules;
    }

    /**
     * Same shape as getRemovedRuleTypeData, but looks up the repository entries that rules are
     * about to be built from, not stored rules, and applies no customer criterion.
     */
    public List getAddedRuleTypeData(Long customerID, List<AppRulePostBean> rulePostBeans) throws SQLException {
        List allApplicationRules = new ArrayList();
        DMDataSetWrapper dmDataSetWrapper = null;
        try {
            for (AppRulePostBean appRulePostBean : rulePostBeans) {
                Integer ruleType = appRulePostBean.getAppRuleType();
                List ids = new ArrayList();
                // Type 5 posts folder paths, so both folder-path lists are matched. Every other
                // type matches the union of its verified and unverified repository IDs, including
                // the child-elevation-restricted ones.
                if(ruleType==5)
                    {
                    ids.addAll(appRulePostBean.getChildElevationRestrictedFolderPaths());
                    ids.addAll(appRulePostBean.getFolderPaths());
                    }
                else
                    {
                ids.addAll(appRulePostBean.getUnVerifiedAppRepoIDs());
                ids.addAll(appRulePostBean.getVerifiedAppRepoIDs());
                ids.addAll(appRulePostBean.getChildElevationRestrictedUnVerifiedApps());
                ids.addAll(appRulePostBean.getChildElevationRestrictedVerifiedApps());
                    
                    }
                // getRepoQuery returns null for types it does not handle. setCriteria then throws,
                // the catch logs the error, and the remaining types are skipped.
                SelectQuery selectQuery = getRepoQuery(ruleType);
                Hashtable ruleDependencyTables = AppCtrlRulesHandler.getInstance().getAppRulesDependencyTables(ruleType);
                // The filtered column is named by repoTableName and repomappingColumnName in the
                // type's dependency map.
                Criteria criteria = new Criteria(Column.getColumn((String) ruleDependencyTables.get("repoTableName"), (String) ruleDependencyTables.get("repomappingColumnName")), ids.toArray(), 8);
                selectQuery.setCriteria(criteria);
                dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
                while (dmDataSetWrapper.next()) {
                    JSONObject ruleObject = ACPLoggingUtil.processRuleDetailsForLog(ruleType, dmDataSetWrapper);
                    HashMap<String, String> applicationRules = new HashMap<>();
                    applicationRules.put("RuleType", ruleType.toString());
                    applicationRules.put("RuleDetails", ruleObject.toString());
                    allApplicationRules.add(applicationRules);
                }
            }
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, "Exception occurred while fetching rule data for individual rule types: ", ex);
        }
        return allApplicationRules;
    }

    /**
     * Builds a query per rule type that selects two columns from the matching repository table:
     * vendors, products, executables, file hashes, approved folder rules or store apps. Types
     * other than 1, 2, 3, 4, 5 and 9 return null.
     */
    public SelectQuery getRepoQuery(Integer appRuleType) {
        SelectQuery selectQuery = null;
        if (appRuleType.intValue() == 1) {
            selectQuery = new SelectQueryImpl(Table.getTable("ACPVendorDetails"));
            selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
        } else if (appRuleType.intValue() == 2) {
            selectQuery = new SelectQueryImpl(Table.getTable("ACPProductDetails"));
            selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_ID"));
        } else if (appRuleType.intValue() == 3) {
            selectQuery = new SelectQueryImpl(Table.getTable("ACPExecutableDetails"));
            selectQuery.addSelectColumn(Column.getColumn("ACPExecutableDetails", "FILE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"));
        } else if (appRuleType.intValue() == 4) {
            selectQuery = new SelectQueryImpl(Table.getTable("ACPFileHashDetails"));
            selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "SHA256_HASH"));
            selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"));
        } else if (appRuleType.intValue() == 5) {
            // Unlike the other types, folder rules are read from the rule table itself, selecting
            // the rule ID and the folder path.
            selectQuery = new SelectQueryImpl(Table.getTable("ApprovedFolderRules"));
            selectQuery.addSelectColumn(Column.getColumn("ApprovedFolderRules", "APP_RULE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ApprovedFolderRules", "FOLDER_PATH"));
        } 
        else if (appRuleType.intValue() == 9) {
            selectQuery = new SelectQueryImpl(Table.getTable("StoreAppRepo"));
            selectQuery.addSelectColumn(Column.getColumn("StoreAppRepo", "DISPLAY_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("StoreAppRepo", "STOREAPP_ID"));
        }
        return selectQuery;
    }
}
