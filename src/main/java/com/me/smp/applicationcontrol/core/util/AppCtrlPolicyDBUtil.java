/*
 * Reads and writes the database rows behind application-control policies through the persistence
 * layer. These rows are the Policy row with its ApplicationPolicyDetails row, the links to app
 * groups (ApplicationPolicyToGroupRel), the customer link, and the per-computer ResourcePolicy
 * status rows. Callers use the single instance from getInstance, and the class keeps no per-call
 * state beyond its logger. Creating and editing a policy go through addUpdateAppCtrlPolicyData.
 * Custom-group membership changes flow from updatePolicyStatusWhenCGModified into
 * addOrUpdateResourceAssociatedToPolicy and deleteExistingResourcePolicies, which use
 * retrieveResourceDetailsMap and modifyStatusForResource to pick a remark for each computer. Most
 * methods log and swallow exceptions, returning an empty DataObject or list, 0, -1 or null
 * instead.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.configuration.api.v1.service.MacDriverDeployService;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import com.me.smp.applicationcontrol.api.v1.service.AppCtrlAdvService;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.listeners.policy.AppPolicyEvent;
import com.me.smp.applicationcontrol.core.util.dataprovider.ACPDataProvider;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.util.SMPResourceUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppCtrlPolicyDBUtil {

    /**
     * Shared by every method; all messages go to the logger named AppCtrlLogger rather than one
     * named after this class.
     */
    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    /**
     * Prefixed to log messages together with each method's local sourceMethod string.
     */
    private static String sourceClass = AppCtrlPolicyDBUtil.class.getName();

    /**
     * Private so that the only instance is the one held by SingletonClass.
     */
    private AppCtrlPolicyDBUtil() {
    }

    /**
     * INSTANCE is built when getInstance first touches this holder class, not when
     * AppCtrlPolicyDBUtil itself is loaded.
     */
    private static class SingletonClass {
        private static final AppCtrlPolicyDBUtil INSTANCE = new AppCtrlPolicyDBUtil();
    }

    public static AppCtrlPolicyDBUtil getInstance() {
        return SingletonClass.INSTANCE;
    }

    /**
     * Loads complete rows for the given policy IDs from Policy, ApplicationPolicyDetails,
     * ApplicationPolicyToGroupRel and ApplicationGroupDetails in one query. The inner join to
     * ApplicationPolicyDetails drops IDs that have no application-policy row, while the left joins
     * keep policies that have no app groups. On a query error the exception is logged and the
     * empty DataObject built first is returned, so callers cannot tell a failure from no match.
     */
    public DataObject getAppPolicyDataFromDB(List<Long> policyIDs) throws DataAccessException {
        String sourceMethod = "getAppPolicyDataFromDB";
        String baseTable = "Policy";

        DataObject policyDO = SyMUtil.getPersistence().constructDataObject();
        try {
            // An empty list returns the empty DataObject without running a query, so no criteria
            // is ever built from an empty array.
            if (policyIDs.size() < 1) {
                return policyDO;
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(baseTable));
            selectQuery.addJoin(new Join(baseTable, "ApplicationPolicyDetails", new String [] {"POLICY_ID"}, new String [] {"APP_POLICY_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join(baseTable, "ApplicationPolicyToGroupRel", new String [] {"POLICY_ID"}, new String [] {"APP_POLICY_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "ApplicationGroupDetails", new String [] {"APP_GROUP_ID"}, new String [] {"APP_GROUP_ID"}, Join.LEFT_JOIN));
            Criteria criteria = new Criteria(new Column(baseTable, "POLICY_ID"), policyIDs.toArray(), 8);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(new Column(baseTable, "*"));
            selectQuery.addSelectColumn(new Column("ApplicationPolicyDetails", "*"));
            selectQuery.addSelectColumn(new Column("ApplicationPolicyToGroupRel", "*"));
            selectQuery.addSelectColumn(new Column("ApplicationGroupDetails", "*"));
            policyDO = SyMUtil.getPersistence().get(selectQuery);
        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "::Exception while getting the Application Policy data from DB for" + policyIDs.toArray() + " Exception : ",
                    e);
        }
        return policyDO;
    }

    /**
     * The name is built from the resource ID alone: type 1 with ID 42 gives
     * Default_AppPolicy_EndPoint_42, and any other type gives Default_AppPolicy_CustomGroup_42. A
     * null resourceType throws a NullPointerException at the equals call.
     */
    public String getDefaultPolicyName(Long resourceID, Integer resourceType) {
        String appGroupName = "";
        if (resourceType.equals(1)) {
            appGroupName = "Default_AppPolicy_EndPoint_" + resourceID;
        } else {
            appGroupName = "Default_AppPolicy_CustomGroup_" + resourceID;
        }
        return appGroupName;
    }

    /**
     * The localized text is chosen only by whether resourceType equals 1, and the resource ID does
     * not appear in it. Exceptions from the lookups propagate to the caller.
     */
    public String getDefaultPolicyDescription(Long resourceID, Integer resourceType) throws Exception {
        ResourceDataProvider.getResourceName(resourceID);
        String appGroupDescription = "";
        if (resourceType.equals(1)) {
            appGroupDescription = I18N.getMsg("smp.appctrl.defaultappgroup.endpoint_description", new Object[0]);
        } else {
            appGroupDescription = I18N.getMsg("smp.appctrl.defaultappgroup.cg_description", new Object[0]);
        }
        return appGroupDescription;
    }

    /**
     * Returns the ID, meta file, created, modified and deleted columns of every policy linked to
     * the customer through PolicyToCustomerRel, optionally narrowed to one policy type.
     */
    public DataObject getPolicyMetaData(String policyType, Long customerID) throws DataAccessException {
        String sourceMethod = "getPolicyMetaData";
        Criteria criteria = null;
        DataObject policyDo = SyMUtil.getPersistence().constructDataObject();
        try {
            criteria = new Criteria(new Column("PolicyToCustomerRel", "CUSTOMER_ID"), customerID, 0);
            // A null or blank type adds no type filter, so all of the customer's policies are
            // returned.
            if (policyType != null && !policyType.trim().equalsIgnoreCase("")) {
                criteria = criteria.and(new Criteria(new Column("Policy", "POLICY_TYPE"), policyType, 0));
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Policy"));
            selectQuery.addJoin(new Join("Policy", "PolicyToCustomerRel", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("Policy", "POLICY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Policy", "POLICY_META_FILE"));
            selectQuery.addSelectColumn(Column.getColumn("Policy", "CREATED_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("Policy", "MODIFIED_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("Policy", "IS_DELETED"));
            policyDo = SyMUtil.getPersistence().get(selectQuery);
            // Both time columns are divided by 1000 in the returned rows, so 1700000000123 becomes
            // 1700000000, with integer division dropping the remainder. The change is made only in
            // the DataObject handed back, and no write to the database follows. A null time
            // throws, and the catch logs it and returns the partly converted object.
            Iterator iterator = policyDo.getRows("Policy");
            while (iterator.hasNext()) {
                Row policyRow = (Row) iterator.next();
                Long time = (Long) policyRow.get("CREATED_TIME");
                time /= 1000L;
                policyRow.set("CREATED_TIME", time);
                time = (Long) policyRow.get("MODIFIED_TIME");
                time /= 1000L;
                policyRow.set("MODIFIED_TIME", time);
                policyDo.updateRow(policyRow);
            }
        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "::Exception while getting the policy meta data for policyType: " + policyType + ":", e);
        }
        return policyDo;
    }

    /**
     * Finds the policies deployed through a collection by walking from Collection through
     * CfgDataToCollection and CFGDataToPolicy to Policy. It returns only POLICY_ID, MODIFIED_TIME
     * and POLICY_META_FILE. The inner join to ApplicationPolicyDetails keeps only policies that
     * have an application-policy row.
     */
    public DataObject getPolicyDeployData(Long collectionID) throws DataAccessException {
        String sourceMethod = "getPolicyDeployData";
        String baseTable = "Policy";
        DataObject policyDO = SyMUtil.getPersistence().constructDataObject();
        try {
            // IDs below 1 return an empty DataObject without a query. A null ID throws on unboxing
            // here, and the catch logs it before returning the same empty object.
            if (collectionID < 1L) {
                return policyDO;
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Collection"));
            selectQuery.addJoin(new Join("Collection", "CfgDataToCollection", new String [] {"COLLECTION_ID"}, new String [] {"COLLECTION_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy", new String [] {"CONFIG_DATA_ID"}, new String [] {"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("CFGDataToPolicy", baseTable, new String [] {"POLICY_ID"}, new String [] {"POLICY_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join(baseTable, "ApplicationPolicyDetails", new String [] {"POLICY_ID"}, new String [] {"APP_POLICY_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join(baseTable, "ApplicationPolicyToGroupRel", new String [] {"POLICY_ID"}, new String [] {"APP_POLICY_ID"}, Join.LEFT_JOIN));
            // This join is built from an explicit column-equality Criteria instead of column-name
            // arrays. Like the join above it, it is a left join, so a policy is kept even when it
            // has no app group rows.
            Criteria appGroupCrit = new Criteria(Column.getColumn("ApplicationPolicyToGroupRel", "APP_GROUP_ID"), Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), 0);
            selectQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "ApplicationGroupDetails", appGroupCrit, Join.LEFT_JOIN));
            Criteria criteria=new Criteria(new Column("Collection", "COLLECTION_ID"), collectionID, 0);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(new Column("Policy", "POLICY_ID"));
            selectQuery.addSelectColumn(new Column("Policy", "MODIFIED_TIME"));
            selectQuery.addSelectColumn(new Column("Policy", "POLICY_META_FILE"));
            policyDO = SyMUtil.getPersistence().get(selectQuery);
        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "::Exception while getting the policy deployment data for the collection ID: " + collectionID + " policyType: "
                    + " : ", e);
        }
        return policyDO;
    }


    /**
     * Creates a policy when isModify is false, or rewrites an existing one, and returns the policy
     * ID. The bean is keyed by names such as policyID, appGroupIds, flexibility and needPrivilege.
     * On edit the steps run in this order: update of the Policy and details rows, deletion of the
     * old group links, deletion of the customer link, then one add of the new link rows. Any
     * exception is caught and reported as an event plus a one-line log. The method then returns
     * whatever policyID held at that point, which is 0 if the failure came before the ID was read.
     */
    public Long addUpdateAppCtrlPolicyData(HashMap<String, Object> policyBean, Boolean isModify, Long customerID) throws DataAccessException {

        String sourceMethod = "addUpdateAppCtrlPolicyData";
        Long policyID = 0L;
        String loginName = "";
        String customGroupName = "";
        Long customGroupId = -1L;
        Integer cgCategory = -1;
        try {
            // Login name, group ID, name and category are read first so that the failure event and
            // one-line log in the catch can use them. A missing resourceID or cgCategory becomes
            // -1.
            loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            customGroupId = policyBean.get("resourceID") != null ? Long.parseLong(policyBean.get("resourceID").toString()) : -1L;
            customGroupName = (String) policyBean.get("name");
            cgCategory = (Integer) policyBean.getOrDefault("cgCategory", -1);
            DataObject policyDO = DataAccess.constructDataObject();
            // The bean gains a currenttime entry before it is passed to setPolicyRow below: the
            // created time on create, the modified time on edit.
            policyBean.put("currenttime", policyBean.get("createdTime"));
            if (isModify) {
                policyBean.put("currenttime", policyBean.get("modifiedTime"));
            }
            String baseTable = "Policy";
            Row policyRow;
            Row applicationPolicyRow;
            if (isModify) {
                // On edit the existing Policy and ApplicationPolicyDetails rows are loaded. An
                // unknown policyID logs a warning and returns 0 without writing anything.
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(baseTable));
                selectQuery.addJoin(new Join(baseTable, "ApplicationPolicyDetails", new String[] { "POLICY_ID" }, new String[] { "APP_POLICY_ID" }, Join.INNER_JOIN));
                selectQuery.addSelectColumn(new Column(null, "*"));
                Criteria criteria = new Criteria(new Column(baseTable, "POLICY_ID"), policyBean.get("policyID"), 0);
                selectQuery.setCriteria(criteria);
                DataObject policyDBDO = SyMUtil.getPersistence().get(selectQuery);
                if (policyDBDO == null || policyDBDO.isEmpty()) {
                    SyMLogger.warning(appCtrlLogger, sourceClass, sourceMethod, "Invalid PolicyID. So can't be edited.");
                    return policyID;
                }
                policyRow = policyDBDO.getRow(baseTable);
                // setPolicyRow copies bean values into the fetched row. The details row is rebuilt
                // with 0 for each message and privilege ID and false for NEED_PRIVILEGE whenever
                // the bean has no value for them.
                policyRow = SMPPolicyDataProvider.getInstance().setPolicyRow(policyRow, policyBean, true);
                policyDBDO.updateRow(policyRow);
                applicationPolicyRow = new Row("ApplicationPolicyDetails");
                applicationPolicyRow.set("APP_POLICY_ID", policyRow.get("POLICY_ID"));
                applicationPolicyRow.set("FLEXIBILITY", policyBean.get("flexibility") == null ? 0 : policyBean.get("flexibility"));
                applicationPolicyRow.set("APP_APPROVE_MESSAGE_ID", policyBean.get("selfApproveMsgId") == null ? 0 : policyBean.get("selfApproveMsgId"));
                applicationPolicyRow.set("APP_DENIED_MESSAGE_ID", policyBean.get("deniedMsgId") == null ? 0 : policyBean.get("deniedMsgId"));
                applicationPolicyRow.set("PRIVILEGE_BLOCKED_ID", policyBean.get("privBlockedId") == null ? 0 : policyBean.get("privBlockedId"));
                applicationPolicyRow.set("PRIVILEGE_SELF_ELEVATE_ID", policyBean.get("privSelfElevateId") == null ? 0 : policyBean.get("privSelfElevateId"));
                applicationPolicyRow.set("NEED_PRIVILEGE", policyBean.get("needPrivilege") == null ? false : policyBean.get("needPrivilege"));
                policyDBDO.updateRow(applicationPolicyRow);
                // The edited rows are saved here with update, separately from the link rows. Those
                // go into policyDO and are saved with add further down. policyID is taken from the
                // object the update returns.
                policyDBDO = SyMUtil.getPersistence().update(policyDBDO);
                policyID = (Long) policyDBDO.getFirstRow(baseTable).get("POLICY_ID");
            } else {
                // On create, the Policy row and its details row both go into policyDO.
                // APP_POLICY_ID is copied from the Policy row's POLICY_ID value, and both rows are
                // written by the single add call at the end.
                policyRow = new Row(baseTable);
                policyRow = SMPPolicyDataProvider.getInstance().setPolicyRow(policyRow, policyBean, false);
                policyDO.addRow(policyRow);
                applicationPolicyRow = new Row("ApplicationPolicyDetails");
                applicationPolicyRow.set("APP_POLICY_ID", policyRow.get("POLICY_ID"));
                applicationPolicyRow.set("FLEXIBILITY", policyBean.get("flexibility") == null ? 0 : policyBean.get("flexibility"));
                applicationPolicyRow.set("APP_APPROVE_MESSAGE_ID", policyBean.get("selfApproveMsgId") == null ? 0 : policyBean.get("selfApproveMsgId"));
                applicationPolicyRow.set("APP_DENIED_MESSAGE_ID", policyBean.get("deniedMsgId") == null ? 0 : policyBean.get("deniedMsgId"));
                applicationPolicyRow.set("PRIVILEGE_BLOCKED_ID", policyBean.get("privBlockedId") == null ? 0 : policyBean.get("privBlockedId"));
                applicationPolicyRow.set("PRIVILEGE_SELF_ELEVATE_ID", policyBean.get("privSelfElevateId") == null ? 0 : policyBean.get("privSelfElevateId"));
                applicationPolicyRow.set("NEED_PRIVILEGE", policyBean.get("needPrivilege") == null ? false : policyBean.get("needPrivilege"));
                policyDO.addRow(applicationPolicyRow);
            }
            // Old app-group links are deleted outright on edit, so appGroupIds fully replaces them
            // instead of adding to them.
            if (isModify) {
                Criteria criteria = new Criteria(new Column("ApplicationPolicyToGroupRel", "APP_POLICY_ID"), policyBean.get("policyID"), 0);
                DeleteQuery deleteQuery = new DeleteQueryImpl("ApplicationPolicyToGroupRel");
                deleteQuery.setCriteria(criteria);
                SyMUtil.getPersistence().delete(deleteQuery);
            }

            // Adds one link row per entry of appGroupIds. The entry must be present: a null list
            // throws here, and the whole call is then reported as a failure.
            for (Long appGroupId : (ArrayList<Long>) policyBean.get("appGroupIds")) {
                Row policyToGroupRelRow = new Row("ApplicationPolicyToGroupRel");
                policyToGroupRelRow.set("APP_POLICY_ID", policyRow.get("POLICY_ID"));
                policyToGroupRelRow.set("APP_GROUP_ID", appGroupId);
                policyDO.addRow(policyToGroupRelRow);
            }

            // When needPrivilege is true, the customer's privilege app group is linked too, unless
            // its ID is null or -1. For example, appGroupIds [5, 7] with needPrivilege true and
            // privilege group 9 yields three link rows, for groups 5, 7 and 9.
            Boolean needPrivilege = policyBean.get("needPrivilege") == null ? false : (Boolean) policyBean.get("needPrivilege");
            AppGroupBean appGroupBean = AppCtrlAdvService.getInstance().getPrivilegeAppGroupBean(customerID);
            Long privilegeAppGroupId = appGroupBean.getGroupID();
            if (needPrivilege != null && needPrivilege && privilegeAppGroupId != null && !privilegeAppGroupId.equals(-1L)) {
                Row policyToGroupRelRow = new Row("ApplicationPolicyToGroupRel");
                policyToGroupRelRow.set("APP_POLICY_ID", policyRow.get("POLICY_ID"));
                policyToGroupRelRow.set("APP_GROUP_ID", privilegeAppGroupId);
                policyDO.addRow(policyToGroupRelRow);
            }

            // On edit the customer link for this policy and customer is removed first, so the row
            // added below takes its place instead of duplicating it.
            if (isModify) {
                Criteria criteria = new Criteria(new Column("PolicyToCustomerRel", "POLICY_ID"), policyBean.get("policyID"), 0);
                criteria = criteria.and(new Criteria(new Column("PolicyToCustomerRel", "CUSTOMER_ID"), customerID, 0));
                DeleteQuery deleteQuery = new DeleteQueryImpl("PolicyToCustomerRel");
                deleteQuery.setCriteria(criteria);
                SyMUtil.getPersistence().delete(deleteQuery);
            }

            Row policyToCustomerRelROW = new Row("PolicyToCustomerRel");
            policyToCustomerRelROW.set("CUSTOMER_ID", customerID);
            // On edit the known policyID is used. On create the ID comes from the details row,
            // which holds the Policy row's POLICY_ID value.
            policyToCustomerRelROW.set("POLICY_ID", isModify ? policyID : applicationPolicyRow.get("APP_POLICY_ID"));
            policyDO.addRow(policyToCustomerRelROW);

            policyDO = SyMUtil.getPersistence().add(policyDO);
            // For a new policy, the ID is read back from the Policy row of the object returned by
            // add.
            policyID = isModify ? policyID : (Long) policyDO.getRow(baseTable).get("POLICY_ID");
        } catch (Exception e) {
            // The event code and message key are chosen by isModify, so the logs tell a failed
            // edit apart from a failed creation.
            DCEventLogUtil.getInstance().addEvent(isModify ? 30003 : 30001, loginName, null, isModify ? "smp.appctrl.eventlog.policy_update_fail_desc" : "smp.appctrl.eventlog.policy_creation_fail_desc", customGroupName, true);
            ACPOneLineLogUtil.getInstance().policyLog(customGroupId, customGroupName,cgCategory, policyID, isModify ? "POLICY_MODIFICATION_FAILED" : "POLICY_CREATION_FAILED");
            SyMLogger.warning(appCtrlLogger, sourceClass, sourceMethod, "Exception : ", e);
        }

        return policyID;
    }


    /**
     * Lists the COLLECTION_ID values from FilterToCollection for every policy linked to the given
     * app group. The shared base query must already contain Policy and FilterToCollection, since
     * the added joins start from Policy and the selected columns come from FilterToCollection. A
     * DataAccessException is logged without its stack trace, and an empty list is returned.
     */
    public List<Long> getCollectionAssociatedToAppGroup(Long appGroupID) {
        String sourceMethod = "getCollectionAssociatedToAppGroup";
        List<Long> collectionIDs = new ArrayList<Long>();
        SelectQuery selectQuery = SMPPolicyDataProvider.getInstance().getPolicyCustomGroupAssociationQuery();
        try {
            selectQuery.addJoin(new Join("Policy", "ApplicationPolicyDetails", new String[] { "POLICY_ID" }, new String[] { "APP_POLICY_ID" },  Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ApplicationPolicyDetails", "ApplicationPolicyToGroupRel", new String[] { "APP_POLICY_ID" }, new String[] { "APP_POLICY_ID" },  Join.INNER_JOIN));

            Criteria criteria = new Criteria(new Column("ApplicationPolicyToGroupRel", "APP_GROUP_ID"), appGroupID, 0);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(new Column("FilterToCollection", "*"));
            DataObject collectionDO = SyMUtil.getPersistence().get(selectQuery);
            if (collectionDO != null && !collectionDO.isEmpty()) {
                Iterator rowIterator = collectionDO.getRows("FilterToCollection");
                while (rowIterator.hasNext()) {
                    Row collnRow = (Row) rowIterator.next();
                    collectionIDs.add(Long.valueOf(Long.parseLong(collnRow.get("COLLECTION_ID").toString())));
                }
            }
        } catch (DataAccessException e) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "Exception while getting Collection Associated with AppGroups");
        }
        return collectionIDs;
    }


    /**
     * Returns the app group IDs linked to one policy through ApplicationPolicyToGroupRel. The
     * inner join to ApplicationGroupDetails drops link rows that have no matching group row.
     * Errors are logged with the exception, and an empty list is returned.
     */
    public List<Long> getAppGroupsAssociatedToPolicy(Long policyID) {
        String sourceMethod = "getAppGroupsAssociatedToPolicy";
        List<Long> appGroupIDs = new ArrayList<Long>();
        SelectQuery selectQuery = SMPPolicyDataProvider.getInstance().getPolicyCustomGroupAssociationQuery();
        try {
            selectQuery.addJoin(new Join("Policy", "ApplicationPolicyDetails", new String[] { "POLICY_ID" }, new String[] { "APP_POLICY_ID" }, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ApplicationPolicyDetails", "ApplicationPolicyToGroupRel", new String[] { "APP_POLICY_ID" }, new String[] { "APP_POLICY_ID" }, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "ApplicationGroupDetails", new String[] { "APP_GROUP_ID" }, new String[] { "APP_GROUP_ID" }, Join.INNER_JOIN));

            Criteria criteria = new Criteria(new Column("ApplicationPolicyToGroupRel", "APP_POLICY_ID"), policyID, 0);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(new Column("ApplicationGroupDetails", "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator rowIterator = dataObject.getRows("ApplicationGroupDetails");
                while (rowIterator.hasNext()) {
                    Row appGroupRow = (Row) rowIterator.next();
                    appGroupIDs.add(Long.valueOf(Long.parseLong(appGroupRow.get("APP_GROUP_ID").toString())));
                }
            }
        } catch (DataAccessException e) {
            AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE,
                    "{0}::{1}::Exception while getting Collection Associated with AppGroups", new Object[] { sourceClass, sourceMethod }, e);
        }
        return appGroupIDs;
    }


    /**
     * Works in the opposite direction to getAppGroupsAssociatedToPolicy: returns the APP_POLICY_ID
     * of every policy linked to the app group, read from the ApplicationPolicyDetails rows of the
     * result. Errors are logged, and an empty list is returned.
     */
    public List<Long> getPoliciesAssociatedToAppGroup(Long appGroupID) {
        String sourceMethod = "getCollectionAssociatedToAppGroup";
        List<Long> policyIds = new ArrayList<Long>();
        SelectQuery selectQuery = SMPPolicyDataProvider.getInstance().getPolicyCustomGroupAssociationQuery();
        try {
            selectQuery.addJoin(new Join("Policy", "ApplicationPolicyDetails", new String[] { "POLICY_ID" }, new String[] { "APP_POLICY_ID" }, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ApplicationPolicyDetails", "ApplicationPolicyToGroupRel",
                    new String[] { "APP_POLICY_ID" }, new String[] { "APP_POLICY_ID" }, Join.INNER_JOIN));

            Criteria criteria = new Criteria(new Column("ApplicationPolicyToGroupRel", "APP_GROUP_ID"), appGroupID, 0);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(new Column("ApplicationPolicyDetails", "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator rowIterator = dataObject.getRows("ApplicationPolicyDetails");
                while (rowIterator.hasNext()) {
                    Row policyRow = (Row) rowIterator.next();
                    policyIds.add(Long.valueOf(Long.parseLong(policyRow.get("APP_POLICY_ID").toString())));
                }
            }
        } catch (DataAccessException e) {
            AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE,
                    "{0}::{1}::Exception while getting Collection Associated with AppGroups", new Object[] { sourceClass, sourceMethod }, e);
        }
        return policyIds;
    }

    /**
     * Returns the MESSAGE_ID of the first AppPolicyMessageSettings row whose MESSAGE_TYPE equals
     * msgType, or -1 when there is no such row or the query fails.
     */
    public Long getDefaultMessageIdByType(int msgType) {
        String sourceMethod = "getDefaultMessageIdByType";
        Long msgId = -1L;
        try {
            DataObject msgSettingDO = SyMUtil.getPersistence().constructDataObject();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AppPolicyMessageSettings"));
            Criteria criteria = new Criteria(Column.getColumn("AppPolicyMessageSettings", "MESSAGE_TYPE"), msgType, 0);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(new Column("AppPolicyMessageSettings", "*"));
            msgSettingDO = SyMUtil.getPersistence().get(selectQuery);

            if (!msgSettingDO.isEmpty()) {
                Row row = msgSettingDO.getFirstRow("AppPolicyMessageSettings");
                msgId = Long.parseLong(row.get("MESSAGE_ID").toString());
            }
        } catch (DataAccessException e) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "Exception while getting Default Message Setting Details");
        }
        return msgId;
    }

    /**
     * Upserts the driver state reported for a resource, then may lower that resource's policy
     * status. The JSON must carry RI as a number and ADS and FDAS as booleans. A missing key
     * throws a JSONException and a non-boolean value throws a ClassCastException, both before any
     * write.
     */
    public void addOrUpdateDriverInstallationStatus(JSONObject driverData) throws DataAccessException {
        Long resourceId = driverData.getLong("RI");
        boolean driverStatus = (boolean) driverData.get("ADS");
        boolean fullDiskStatus = (boolean) driverData.get("FDAS");

        Criteria criteria = new Criteria(new Column("ACPMacDriverInstStatus", "RESOURCE_ID"), resourceId, 0);
        DataObject driverDo = DataAccess.get("ACPMacDriverInstStatus", criteria);

        // An existing row for the resource is overwritten with both flags; otherwise a new row is
        // added to the same DataObject. A single update call then persists either case.
        if (driverDo != null && !driverDo.isEmpty()) {
            Row driverRow = driverDo.getFirstRow("ACPMacDriverInstStatus");
            driverRow.set("DRIVER_INSTALLATION_STATUS", driverStatus);
            driverRow.set("FULL_DISK_STATUS", fullDiskStatus);
            driverDo.updateRow(driverRow);
        } else {
            Row driverRow = new Row("ACPMacDriverInstStatus");
            driverRow.set("RESOURCE_ID", resourceId);
            driverRow.set("DRIVER_INSTALLATION_STATUS", driverStatus);
            driverRow.set("FULL_DISK_STATUS", fullDiskStatus);
            driverDo.addRow(driverRow);
        }
        SyMUtil.getPersistence().update(driverDo);
        appCtrlLogger.log(Level.INFO, "App Ctrl Driver Installation status updated.");
        
        // Only the first ResourcePolicy row for the resource is checked. If its status is 6 and
        // the flags just stored are not both true, the row is set to status 3 with the
        // driver-not-installed remark and the current time. For example, ADS true and FDAS false
        // on a status-6 row gives status 3.
        Criteria resourceCrit = new Criteria(Column.getColumn("ResourcePolicy", "RESOURCE_ID"), resourceId, 0);
        DataObject resourcePolicyDO = DataAccess.get("ResourcePolicy", resourceCrit);
             
        if (resourcePolicyDO != null && !resourcePolicyDO.isEmpty()) {
        	Row resourceRow = resourcePolicyDO.getFirstRow("ResourcePolicy");
            Integer statusId = Integer.parseInt(resourceRow.get("STATUS_ID").toString());
            if(statusId.equals(6) && getDriverStatusForResource(resourceId)) {           	
            	resourceRow.set("STATUS_ID", 3);
            	resourceRow.set("REMARKS", "acp.common.status.mac_driver_not_installed");
            	resourceRow.set("APPLIED_TIME", SyMUtil.getCurrentTime());
                resourcePolicyDO.updateRow(resourceRow);
                DataAccess.update(resourcePolicyDO);
                appCtrlLogger.log(Level.INFO, "ResourcePolicy table updated for resource, since driver uninstalled");
            }
		}
    }

    /**
     * Inserts one ResourcePolicy row per entry of policyArray. Every row gets the same status and
     * remarks, and APPLIED_TIME comes from the entry's policy_modified_time. All rows go out in
     * one add call, so an entry missing policy_id or policy_modified_time throws a JSONException
     * before anything is written.
     */
    public void addAgentPolicyStatus(Long resourceID, JSONArray policyArray, Integer status, String remarks) throws DataAccessException {
        String sourceMethod = "addAgentPolicyStatus";
        if (resourceID < 1L) {
            appCtrlLogger.log(Level.INFO, "{0}::{1}:Invalid Resource ID while updating Policy status:{2}", new Object[] { sourceClass, sourceMethod, resourceID });
        }
        DataObject resPolicyDO = SyMUtil.getPersistence().constructDataObject();
        for (int i = 0; i < policyArray.length(); ++i) {
            JSONObject policyDetails = policyArray.getJSONObject(i);
            Row resourcePolicyRow = new Row("ResourcePolicy");
            resourcePolicyRow.set("RESOURCE_ID", resourceID);
            resourcePolicyRow.set("POLICY_ID", policyDetails.getLong("policy_id"));
            resourcePolicyRow.set("STATUS_ID", status);
            resourcePolicyRow.set("REMARKS", remarks);
            resourcePolicyRow.set("APPLIED_TIME", policyDetails.getLong("policy_modified_time"));
            resPolicyDO.addRow(resourcePolicyRow);
        }
        SyMUtil.getPersistence().add(resPolicyDO);
    }

    /**
     * Sets status, remarks and applied time on one policy's ResourcePolicy rows: existing rows are
     * updated, and listed resources that lack a row get one inserted. A null resourceIDs updates
     * every existing row of the policy and inserts nothing. Only AppGroup and
     * DiscoveryAndRemediation policies are handled; any other type, a null or -1 policy ID, or any
     * exception ends the call after a log line. The caller's resourceIDs list is emptied as rows
     * are inserted.
     */
    public void addOrUpdateResourceAssociatedToPolicy(List<Long> resourceIDs, Long policyID, Integer status, Long appliedTime, String remarks) {

        String sourceMethod = "addOrUpdateResourceAssociatedToPolicy";
        Persistence persistence = SyMUtil.getPersistence();
        try {
            if (policyID == null || (long) policyID == -1L) {
                appCtrlLogger.log(Level.INFO, "{0}::{1}:: Invalid policy ID", new Object[] { sourceClass, sourceMethod });
                return;
            }

            String policyType = AppCtrlPolicyDBUtil.getInstance().getPolicyType(policyID);
            // osType is computed once per call and compared with each computer's platform in
            // modifyStatusForResource.
            int osType = ACPDataProvider.getInstance().osPlatformCollectionContains(policyID,false);
            if (policyType == null || !policyType.equalsIgnoreCase("AppGroup") && !policyType.equalsIgnoreCase("DiscoveryAndRemediation")) {
                appCtrlLogger.log(Level.INFO, "{0}::{1}::Not applicable policy type, hence not updating ResourcePolicy", new Object[] { sourceClass, sourceMethod });
                return;
            }

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResourcePolicy"));
            Criteria criteria = null, resCrit = null, policyCriteria = null;
            if (resourceIDs != null) {
                resCrit = new Criteria(Column.getColumn("ResourcePolicy", "RESOURCE_ID"), resourceIDs.toArray(), 8);
                criteria = criteria == null ? resCrit : criteria.and(resCrit);
            }

            if (policyID != null) {
                policyCriteria = new Criteria(Column.getColumn("ResourcePolicy", "POLICY_ID"), policyID, 0);
                criteria = criteria == null ? policyCriteria: criteria.and(policyCriteria);
            }

            if(resCrit == null && policyCriteria == null ){
                appCtrlLogger.log(Level.INFO, "{0}::{1}::Criteria is empty, hence not updating ResourcePolicy", new Object[] { sourceClass, sourceMethod });
                return;
            }

            selectQuery.setCriteria(criteria);
            // The count is taken on a clone before the Computer join, sort and extra columns are
            // added. It therefore counts ResourcePolicy rows alone and fixes how many pages the
            // loop below reads.
            int recordCount = DBUtil.getRecordCount((SelectQuery) selectQuery.clone(), "ResourcePolicy", "RESOURCE_POLICY_ID");

            selectQuery.addJoin(new Join("ResourcePolicy", "Computer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("ResourcePolicy", "*"));
            selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM"));

            // A fixed sort on RESOURCE_POLICY_ID keeps page boundaries stable between the separate
            // range queries.
            SortColumn sortColumn = new SortColumn(Column.getColumn("ResourcePolicy", "RESOURCE_POLICY_ID"), false);
            selectQuery.addSortColumn(sortColumn);
            // Platform and OS version for every resource involved are fetched in one query up
            // front, keyed by resource ID, instead of once per row.
            MultivaluedMap resourceMap = AppCtrlPolicyDBUtil.getInstance().retrieveResourceDetailsMap(resourceIDs, policyID);

            java.util.Iterator iterator;
            Row resPolicyRow;
            DataObject dataObject = null;
            List dbRes = new ArrayList();
            int index = 0;
            // Pages hold 5000 rows. With 12000 matching rows the loop runs with index 0, 5000 and
            // 10000, updating and saving each page before reading the next.
            int offSet = 5000;
            // Update the existing ResourcePolicy rows page by page
            while (index < recordCount) {
                selectQuery.setRange(new Range(index, offSet));
                dataObject = persistence.get(selectQuery);
                iterator = dataObject.getRows("ResourcePolicy");
                while (iterator.hasNext()) {
                    resPolicyRow = (Row) iterator.next();
                    Long resID = (Long) resPolicyRow.get("RESOURCE_ID");
                    // Every resource seen is recorded, even one skipped just below, so the insert
                    // phase does not create a second row for it.
                    dbRes.add(resID);
                    Long lastUpdatedTime = Long.parseLong(resPolicyRow.get("APPLIED_TIME").toString());
                    Integer lastStatus = Integer.parseInt(resPolicyRow.get("STATUS_ID").toString());
                    // A row already at status 6 whose applied time is at or after the new one is
                    // left unchanged. For example, with a new time of 150, a status-6 row stored
                    // at 200 is skipped, while one stored at 100 is overwritten.
                    if (lastUpdatedTime >= appliedTime && lastStatus == 6) {
                        continue;
                    }
                    // The remark comes from modifyStatusForResource, using the computer's platform
                    // (entry 0) and OS version (entry 1). A resource missing from resourceMap
                    // throws here, and the outer catch ends the remaining work.
                    List<String> resourceDetails=(List<String>)resourceMap.get(resID);
                    resPolicyRow.set("STATUS_ID", status);
                    resPolicyRow.set("REMARKS", modifyStatusForResource(Integer.parseInt(resourceDetails.get(0)),resourceDetails.get(1), remarks,osType,resID));
                    resPolicyRow.set("APPLIED_TIME", appliedTime);
                    dataObject.updateRow(resPolicyRow);
                }
                index = index + offSet;
                persistence.update(dataObject);
            }

            // Add rows for resources that have no ResourcePolicy entry yet
            if (resourceIDs != null) {
                // removeAll drops every ID met in the update phase, including skipped ones. Only
                // IDs with no row for this policy remain to be inserted.
                resourceIDs.removeAll(dbRes);
                int start = 0, end = 0;
                while (!resourceIDs.isEmpty()) {

                    // start stays 0 because each batch is removed from the list after it is added.
                    // With 7000 IDs the first pass inserts 5000, the second inserts the remaining
                    // 2000, and the loop ends when the list is empty.
                    end = Math.min(offSet, resourceIDs.size());
                    List<Long> subList = resourceIDs.subList(start, end);
                    dataObject = DataAccess.constructDataObject();
                    for (Long res : subList) {
                        Row resPolicyRow1 = new Row("ResourcePolicy");
                        resPolicyRow1.set("RESOURCE_ID", res);
                        resPolicyRow1.set("POLICY_ID", policyID);
                        List<String> resourceDetails=(List<String>)resourceMap.get(res);
                        resPolicyRow1.set("STATUS_ID", status);
                        resPolicyRow1.set("REMARKS", modifyStatusForResource(Integer.parseInt(resourceDetails.get(0)),resourceDetails.get(1),remarks,osType,res));
                        resPolicyRow1.set("APPLIED_TIME", appliedTime);
                        dataObject.addRow(resPolicyRow1);
                    }
                    persistence.add(dataObject);
                    resourceIDs.removeAll(subList);
                }
            }
        }
        catch (Exception e) {
            AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0}::{1}::Exception ocurred while updating resourcePolicy", new Object[] { sourceClass, sourceMethod }, e);
        }
    }

    /**
     * Maps each resource ID to a two-element list of OS_PLATFORM and OS_VERSION as strings, read
     * from Computer. With explicit IDs those computers are queried; with null IDs, the computers
     * that have a ResourcePolicy row for policyId are used; with both null, an empty map is
     * returned. A null OS_PLATFORM or OS_VERSION throws at toString.
     */
    public  MultivaluedMap retrieveResourceDetailsMap(List<Long> resourceIDs, Long policyId) throws Exception {
        MultivaluedMap resourceMap= new MultivaluedHashMap();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Computer"));
        selectQuery.addSelectColumn(Column.getColumn("Computer", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM"));
        selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_VERSION"));
        if(resourceIDs!=null) {
            selectQuery.setCriteria(new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), resourceIDs.toArray(), 8));
        }else if(policyId!=null){
            selectQuery.addJoin(new Join("Computer", "ResourcePolicy", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.setCriteria(new Criteria(Column.getColumn("ResourcePolicy", "POLICY_ID"), policyId, 0));
        }else {
            return resourceMap;
        }
        DMDataSetWrapper dataSet=DMDataSetWrapper.executeQuery(selectQuery);
        while(dataSet.next()){
            // put on this map replaces a key's value list, so each key ends up holding exactly the
            // two-element list from its last row.
            resourceMap.put(dataSet.getValue("RESOURCE_ID"), Arrays.asList((dataSet.getValue("OS_PLATFORM")).toString(),(dataSet.getValue("OS_VERSION")).toString()));
        }
        return resourceMap;
    }

    /**
     * Chooses the remark for one computer by checking, in order: platform 2 whose version fails
     * compareVersions against 11; a platform that differs from osType unless osType is 4; platform
     * 2 whose driver state is not fully set. If none applies, the given remarks are kept. For
     * example, platform 1 with osType 2 returns the not-applicable key, while platform 1 with
     * osType 4 keeps remarks.
     */
    public String modifyStatusForResource(int platform, String osVersion,String remarks, int osType,Long resId) throws DataAccessException{
        if(platform==2 && !MacDriverDeployService.getInstance().compareVersions(osVersion,"11")){
            return "acp.common.status.version_not_supported";
        }else if(osType!=platform && osType!=4) {
            return "acp.common.status.appgroup_not_applicable";
        }else if(platform==2 && getDriverStatusForResource(resId)){
            return "acp.common.status.mac_driver_not_installed";
        }
        return remarks;
    }
    
    /**
     * Returns false only when the resource has an ACPMacDriverInstStatus row with both
     * DRIVER_INSTALLATION_STATUS and FULL_DISK_STATUS true. A missing row, or either flag false,
     * returns true, which both callers treat as the driver-not-installed case.
     */
    private boolean getDriverStatusForResource(Long resourceId) throws DataAccessException {
    	
    	Criteria resourceCrit = new Criteria(Column.getColumn("ACPMacDriverInstStatus", "RESOURCE_ID"), resourceId, 0);
        DataObject acpMacDriverDO = DataAccess.get("ACPMacDriverInstStatus", resourceCrit);
        if (acpMacDriverDO!=null && !acpMacDriverDO.isEmpty()) {
        	boolean driverStatus = (boolean) acpMacDriverDO.getFirstRow("ACPMacDriverInstStatus").get("DRIVER_INSTALLATION_STATUS");
            boolean fullDiskStatus = (boolean) acpMacDriverDO.getFirstRow("ACPMacDriverInstStatus").get("FULL_DISK_STATUS");
            if(driverStatus && fullDiskStatus)
            	return false;
		}
		return true;
    }
    /**
     * Brings a policy's ResourcePolicy rows in line with a custom-group change. New and updated
     * rows get status 3 and the group's modifiedTime, or the current time when that property is
     * absent.
     */
    public void updatePolicyStatusWhenCGModified(Long policyID, Properties cgProperties, AppPolicyEvent appPolicyEvent,Long customerID) {
        long currentTime =System.currentTimeMillis();
        if (cgProperties.get("modifiedTime") != null) {
            currentTime = Long.parseLong(cgProperties.get("modifiedTime").toString());
        }
        Long[] resource = null;
        List<Long> resourceList = null;
        try {

            // For group category 2, all of the policy's rows are deleted and rebuilt from the
            // group's current computers on the supported platforms. The added and removed lists
            // are not consulted in that case.
            if (appPolicyEvent.getCgCategory() == 2) {
                ArrayList policyIDs = new ArrayList<>();
                policyIDs.add(policyID);
                deleteExistingResourcePolicies(null, policyIDs);

                List<Long> computerList = SMPResourceUtil.getInstance().getComputersForCG(appPolicyEvent.getCustomGroupID(), appPolicyEvent.getCgCategory(),Arrays.asList(AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM),customerID);
                addOrUpdateResourceAssociatedToPolicy(computerList,policyID,3,currentTime,"smp.appctrl.policystatus.newlyaddeddevice");
                appCtrlLogger.info("AppCtrlPolicyDBUtil.updatePolicyStatusWhenCGModified cgProps "+cgProperties);
                return;
            }

            // The flags must be stored as Boolean true and the lists as Long arrays. Each array is
            // copied into a new ArrayList because the list from Arrays.asList has a fixed size,
            // and addOrUpdateResourceAssociatedToPolicy removes entries from what it receives.
            if (cgProperties.containsKey("newResourceAdded") && cgProperties.get("newResourceAdded").equals(true)) {
                resource = (Long[]) cgProperties.get("newlyAddedResourcesLongList");
                resourceList = new ArrayList<Long>(Arrays.asList(resource));
                addOrUpdateResourceAssociatedToPolicy(resourceList,policyID,3,currentTime,"smp.appctrl.policystatus.newlyaddeddevice");
            }
            // Removal goes through deleteExistingResourcePolicies with a resource list, so the
            // STATUS_ID condition that method adds for resource lists applies here as well.
            if (cgProperties.containsKey("resourcesRemoved") && cgProperties.get("resourcesRemoved").equals(true)) {
                ArrayList policyIDs = new ArrayList<>();
                policyIDs.add(policyID);
                resource = (Long[]) cgProperties.get("removedResourcesLongList");
                resourceList = new ArrayList<Long>(Arrays.asList(resource));
                deleteExistingResourcePolicies(resourceList, policyIDs);
            }
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, "Exception caught in AppCtrlPolicyDBUtil.updatePolicyStatusWhenCGModified : ", ex);
        }
    }


    /**
     * Deletes ResourcePolicy rows by resource, by policy, or by both. A resource list also adds a
     * STATUS_ID condition against 8 with comparator 1, which a policy-only delete does not have.
     * With both lists null nothing is deleted. Errors are logged, not thrown.
     */
    public void deleteExistingResourcePolicies(List resourceIDs, List policyIDs) {

        DeleteQuery deleteQuery = new DeleteQueryImpl("ResourcePolicy");
        try {
            Criteria criteria = null;
            if (resourceIDs != null) {
                criteria = new Criteria(Column.getColumn("ResourcePolicy", "RESOURCE_ID"), resourceIDs.toArray(), 8);
                criteria = criteria.and(new Criteria(Column.getColumn("ResourcePolicy", "STATUS_ID"), 8, 1));
            }
            if (policyIDs != null) {
                if (criteria != null) {
                    criteria = criteria.and(new Criteria(Column.getColumn("ResourcePolicy", "POLICY_ID"), policyIDs.toArray(), 8));
                } else {
                    criteria = new Criteria(Column.getColumn("ResourcePolicy", "POLICY_ID"), policyIDs.toArray(), 8);
                }
            }
            if (criteria != null) {
                deleteQuery.setCriteria(criteria);
                SyMUtil.getPersistence().delete(deleteQuery);
            }
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, "Exception caught in AppCtrlPolicyDBUtil.deleteExistingResourcePolicies : ", ex);
        }
    }

    /**
     * Builds the base query for the custom-group lookups: the shared policy-to-group association
     * query joined to ApplicationPolicyDetails, selecting the details and FilterToCustomGroupRel
     * columns.
     */
    private SelectQuery getPolicyIDsAssociatedToResourceSQ() {
        SelectQuery selectQuery = SMPPolicyDataProvider.getInstance().getPolicyCustomGroupAssociationQuery();
        selectQuery.addJoin(new Join("Policy", "ApplicationPolicyDetails", new String[] { "POLICY_ID" }, new String[] { "APP_POLICY_ID" }, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("ApplicationPolicyDetails", "*"));
        selectQuery.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "*"));
        return selectQuery;
    }

    /**
     * Returns the ID of the policy of the requested type linked to a custom group, or -1. The
     * current customer's all-managed group is handed to getAllManagedCustomGroupPolicyID with
     * group type 1. A null customGroupID sets no criteria, so the first row of any associated
     * policy is returned. If several policies match, only the first ApplicationPolicyDetails row
     * is used.
     */
    public Long getPolicyIDsAssociatedToCustomGroup(Long customGroupID, Boolean isCorePolicy) {
        Long allManagedCGID = CustomGroupingHandler.getAllManagedGroupResourceId(CustomerInfoUtil.getInstance().getCustomerId(), 1);
        if (allManagedCGID.equals(customGroupID)) {
            return getAllManagedCustomGroupPolicyID(1, isCorePolicy);
        }
        SelectQuery selectQuery = getPolicyIDsAssociatedToResourceSQ();
        if (customGroupID != null) {
            selectQuery.setCriteria(new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), customGroupID,  0).and(new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), isCorePolicy ? "AppGroup" : "DiscoveryAndRemediation", 0)));
        }
        DataObject dataObject = null;
        try {
            dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                java.util.Iterator iterator = null;
                Row row = dataObject.getRow("ApplicationPolicyDetails");
                return Long.parseLong(row.get("APP_POLICY_ID").toString());
            }
            appCtrlLogger.log(Level.INFO, "Exception caught in AppCtrlPolicyDBUtil.getPolicyIDs : DataObject ie Empty");
        } catch (DataAccessException e) {
            appCtrlLogger.log(Level.SEVERE, "Exception caught in AppCtrlPolicyDBUtil.getPolicyIDs : ", e);
        }
        return -1L;
    }

    /**
     * Returns a JSON object mapping each policy ID (as a string) applied to the resource to a
     * status number. The check against MODIFIED_TIME is plain inequality, so an applied time later
     * than the modified time also reports 3. For example, applied 100 with modified 200 gives 3,
     * while both 200 keeps the stored status. An error leaves only the entries added before it.
     */
    public JSONObject getPolicyStatusByResourceID(Long resourceID) {
        JSONObject jsonObject = new JSONObject();
        SelectQuery selectQuery = new SelectQueryImpl(new Table("ResourcePolicy"));
        selectQuery.addJoin(new Join("ResourcePolicy", "Policy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("ResourcePolicy", "*"));
        selectQuery.addSelectColumn(Column.getColumn("Policy", "MODIFIED_TIME"));
        Criteria criteria = new Criteria(Column.getColumn("ResourcePolicy", "RESOURCE_ID"), resourceID, 0);
        selectQuery.setCriteria(criteria);
        
        Connection connection = null;
        DataSet dataSet = null;
        try {
            // The connection is obtained here and closed in the finally block together with the
            // data set.
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                HashMap<String,Integer> statusMap = new HashMap<String,Integer>();
                int statusID = Integer.parseInt(dataSet.getValue("STATUS_ID").toString());
                // A policy modified after it was applied is reported with status 3
                if (!dataSet.getValue("APPLIED_TIME").equals(dataSet.getValue("MODIFIED_TIME"))) statusID = 3;
                jsonObject.put(dataSet.getValue("POLICY_ID").toString(), statusID);
            }
        }catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, "Exception caught in AppCtrlPolicyDBUtil.getPolicyStatusByResourceID : ", ex);
        }finally{
            try{
                if(connection!=null)connection.close();
                if(dataSet!=null)dataSet.close();
            }catch(Exception ex){
                appCtrlLogger.log(Level.WARNING, "Exception while closing connection in AppCtrlPolicyDBUtil.getPolicyStatusByResourceID", ex);
            }
        }
        return jsonObject;
    }

    /**
     * Counts the resources with ResourcePolicy rows for the policies linked to a custom group. The
     * count is limited to computers with MANAGED_STATUS 61 and an OS platform in the supported
     * list, and to one status when status is non-null. Grouping by the group ID yields at most one
     * row because the criteria fixes that ID, so only the first row is read; no rows gives 0.
     */
    public Integer getComputerCountByStatusCG(Long customGroupID, Integer status) {
        DataSet dataSet = null;
        Connection connection = null;
        Integer count = 0;
        List<Column> grpByList = new ArrayList<>();
        SelectQuery selectQuery = SMPPolicyDataProvider.getInstance().getPolicyCustomGroupAssociationQuery();
        selectQuery.addJoin(new Join("Policy", "ResourcePolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ResourcePolicy", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), customGroupID, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0));
        criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM, 8));
        if(status!=null) criteria = criteria.and(new Criteria(Column.getColumn("ResourcePolicy", "STATUS_ID"), status, 0));
        selectQuery.setCriteria(criteria);
        Column cgIDColumn   = new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID");
        // distinct().count() counts each resource once, even when it has rows for several of the
        // group's policies.
        Column countColumn  = new Column("ResourcePolicy", "RESOURCE_ID").distinct().count();
        selectQuery.addSelectColumn(cgIDColumn);
        countColumn.setColumnAlias("count");
        selectQuery.addSelectColumn(countColumn);
        grpByList.add(cgIDColumn);
        GroupByClause groupByClause = new GroupByClause(grpByList);
        selectQuery.setGroupByClause(groupByClause);
        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            if(dataSet != null && dataSet.next()){
                count = Integer.parseInt(dataSet.getValue("count").toString());
            }
        } catch (Exception ex) {
            appCtrlLogger.log(Level.WARNING, "Exception while getting computer count by status : "+status+" :  AppCtrlPolicyDBUtil.getComputerCountByStatusCG", ex);
        }finally{
            try{
                if(connection!=null)connection.close();
                if(dataSet!=null)dataSet.close();
            }catch(Exception ex){
                appCtrlLogger.log(Level.WARNING, "Exception while closing connection in AppCtrlPolicyDBUtil.getPolicyStatusByResourceID", ex);
            }
        }
        return count;
    }

    /**
     * Sets NEED_PRIVILEGE to status on every ApplicationPolicyDetails row whose ID is in
     * policyIDs, in a single update query. Failures are only logged.
     */
    public void updatePrivilegeStatus(List<Long> policyIDs, Boolean status) {
        UpdateQuery updateQuery = new UpdateQueryImpl("ApplicationPolicyDetails");
        Criteria criteria = new Criteria(Column.getColumn("ApplicationPolicyDetails", "APP_POLICY_ID"), policyIDs.toArray(),8);
        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn("NEED_PRIVILEGE", status);
        try{
            SyMUtil.getPersistence().update(updateQuery);
        }catch(DataAccessException e){
            appCtrlLogger.log(Level.WARNING, "Exception while updating policy need privilege status", e);
        }
    }

    /**
     * Finds the policy of the requested type linked to a custom group with GROUP_CATEGORY 10 and
     * the given GROUP_TYPE. Returns the first match's POLICY_ID, or -1 when there is none or the
     * query fails.
     */
    public Long getAllManagedCustomGroupPolicyID(Integer customGroupType , Boolean isCorePolicy) {
        Long policyID = -1L;
        String policyType = isCorePolicy ? "AppGroup" : "DiscoveryAndRemediation";
        SelectQuery selectQuery = SMPPolicyDataProvider.getInstance().getPolicyCustomGroupAssociationQuery();
        selectQuery.addJoin(new Join("FilterToCustomGroupRel", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Criteria criteria=new Criteria(Column.getColumn("CustomGroup","GROUP_CATEGORY"), 10,0);
        criteria=criteria.and(new Criteria(Column.getColumn("CustomGroup","GROUP_TYPE"), customGroupType,0));
        criteria = criteria.and(new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), policyType, 0));
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn("Policy", "*"));
        try {
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("Policy");
                return policyID= Long.parseLong(row.get("POLICY_ID").toString());
            }
        } catch (DataAccessException e) {
            appCtrlLogger.log(Level.WARNING, "Exception while adding computer in resource policy :: AppCtrlPolicyDBUtil : addComputerToResourcePolicyInAllCustomGroup" , e);
        }
        return policyID;
    }


    /**
     * Returns the POLICY_TYPE of the policy, or null when it does not exist or the query fails.
     * addOrUpdateResourceAssociatedToPolicy treats null as a type it does not handle.
     */
    public String getPolicyType(Long policyID) {
        String policyType = null;
        SelectQuery selectQuery = new SelectQueryImpl(new Table("Policy"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("Policy", "POLICY_ID"), policyID, 0));
        selectQuery.addSelectColumn(Column.getColumn("Policy", "POLICY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Policy", "POLICY_TYPE"));
        try {
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("Policy");
                policyType = row.get("POLICY_TYPE").toString();
            }

        } catch (DataAccessException e) {
            appCtrlLogger.log(Level.WARNING, "Exception while getting policyType for policy : " + policyID + "  :: AppCtrlPolicyDBUtil : getPolicyType", e);
        }
        return policyType;
    }
    /**
     * Deletes the app groups that getDefaultAppGroupIDs returns for the custom group, group types
     * 1 and 0 and platforms 1 and 2, and returns their IDs. If fetching the IDs fails, an empty
     * list is returned. If only the delete fails, the fetched IDs are still returned.
     */
    public List<Long> deleteDefaultAppGroups(Long customGroupID, Long customerID){
        String sourceMethod = "deleteDefaultAppGroups";
        List<Long> defaultAppGroupIds = new ArrayList();
        try {
            List appGroupType= new ArrayList();
            appGroupType.add(Integer.valueOf(1));
            appGroupType.add(Integer.valueOf(0));
            java.util.List platformType= new ArrayList();
            platformType.add(Integer.valueOf(1));
            platformType.add(Integer.valueOf(2));
            defaultAppGroupIds = AppCtrlDBUtil.getInstance().getDefaultAppGroupIDs(customGroupID,appGroupType, platformType);
            DeleteQuery deleteQuery = new DeleteQueryImpl("ApplicationGroupDetails");
            // The delete also requires CUSTOMER_ID to match, so listed IDs that belong to another
            // customer are left in place.
            Criteria criteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), defaultAppGroupIds.toArray(), 8);
            criteria =criteria.and( new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerID, 0));
            deleteQuery.setCriteria(criteria);
            SyMUtil.getPersistence().delete(deleteQuery);
        } catch(Exception ex){
            AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0} :: {1} :: Exception while Deleting default AppGroups for the CG {2}",
                    new Object[]{sourceClass, sourceMethod, customGroupID}, ex);
        }
        return defaultAppGroupIds;
    }

    /**
     * Counts app group link rows for the policies linked to the custom group, keeping only groups
     * whose GROUP_TYPE is in PRIMARY_APPGROUPS. The count is not distinct, so a group linked
     * through two policies counts twice. The query is passed through RBCAQueryProvider with the
     * login ID before it runs, and the result is read from the first column of the first row.
     * Errors are logged and 0 is returned, but a failure while closing the data set or connection
     * propagates as SQLException.
     */
    public Integer getAppGroupsAssociatedToCGCount(Long cgId,Long loginId) throws SQLException {
        String sourceMethod="getAppGroupsAssociatedToCGCount";
        Integer count = 0;
        DataSet dataSet = null;
        Connection connection = null;
        SelectQuery selectQuery = SMPPolicyDataProvider.getInstance().getPolicyCustomGroupAssociationQuery();
        try {
            selectQuery.addJoin(new Join("Policy", "ApplicationPolicyDetails", new String[] { "POLICY_ID" }, new String[] { "APP_POLICY_ID" }, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ApplicationPolicyDetails", "ApplicationPolicyToGroupRel", new String[] { "APP_POLICY_ID" }, new String[] { "APP_POLICY_ID" }, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "ApplicationGroupDetails", new String[] { "APP_GROUP_ID" }, new String[] { "APP_GROUP_ID" }, Join.INNER_JOIN));
            Criteria criteria= new Criteria(new Column("FilterToCustomGroupRel","GROUP_RESOURCE_ID"),cgId,0);
            criteria= criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"), AppCtrlConstants.PRIMARY_APPGROUPS, 8));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(new Column("ApplicationGroupDetails","APP_GROUP_ID").count());
            selectQuery=(SelectQuery) RBCAQueryProvider.getInstance().getRBCGQueryUsingCG(selectQuery, loginId);
            connection = RelationalAPI.getInstance().getConnection();
            dataSet=RelationalAPI.getInstance().executeQuery(selectQuery,connection);
            if(dataSet.next()){
                count=Integer.parseInt((dataSet.getValue(1)).toString());
            }
        } catch(Exception ex){
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "Exception while getting Appgroups associated with Custom Group"+ex);
        } finally{
            if (dataSet != null) dataSet.close();
            if (connection != null) connection.close();
        }
        return count;
    }

    /**
     * Returns true when the resource has at least one ResourcePolicy row for a policy of the
     * requested type and also appears in SecurityManagedResource. Returns false when it does not,
     * or when the count fails.
     */
    public Boolean isPolicyAssociatedForResource(Long resourceID,Boolean isCorePolicy) {
        String sourceMethod = "isPolicyAssociatedForResource";
        try {
            String policyType = isCorePolicy ? "AppGroup" : "DiscoveryAndRemediation";
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Policy"));
            selectQuery.addJoin(new Join("Policy", "ResourcePolicy", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ResourcePolicy", "SecurityManagedResource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), policyType, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ResourcePolicy", "RESOURCE_ID"), resourceID, 0));
            selectQuery.setCriteria(criteria);
            return (int) DBUtil.getRecordCount(selectQuery, "Policy", "POLICY_ID") > 0;
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, "Exception while checking, is policy associated for resource" + sourceClass + " : " + sourceMethod + " :: ", ex);
        }
        return false;
    }
}
