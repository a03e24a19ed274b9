package com.me.smp.applicationcontrol.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;
import com.me.smp.applicationcontrol.core.task.AppCtrlEventFeedCleaner;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCtrlDBUtil {
    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    private static String sourceClass = AppCtrlDBUtil.class.getName();

    public boolean deleteAppGroupDetails(List<Long> groupIDs, Long customerId) {
        String sourceMethod = "deleteAppGroupDetails";
        int result = 0;

        try {
            // Rules for the groups are cleared before the group rows are deleted. The rule cleanup
            // takes only the IDs, not the customer.
            clearExistingRulesForGroupID(groupIDs);
            DeleteQuery query = new DeleteQueryImpl("ApplicationGroupDetails");
            Criteria criteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), groupIDs.toArray(), 8);
            criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerId, 0));
            query.setCriteria(criteria);
            result = SyMUtil.getPersistence().delete(query);
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "::Exception while trying to remove the appGroup::" + groupIDs.toArray(), ex);
        }
        // True only if at least one row was deleted. Any exception is logged and also yields
        // false.
        return result > 0;
    }

    /**
     * Wraps the single type in a list. Null is returned only if the call throws; no matches give
     * an empty list.
     */
    public List<Long> getDefaultAppGroupID(Long resourceId, Integer appGroupType, List platformType) {
        List<Long> appGroupIDs = null;
        String sourceMethod = "getDefaultAppGroupID";
        try {
            List groupType = new ArrayList<>();
            groupType.add(appGroupType);
            appGroupIDs = getDefaultAppGroupIDs(resourceId, groupType, platformType);
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + ":: Exception while fetching default app group id for the resourceID::" + resourceId, ex);
        }
        return appGroupIDs;
    }

    public List<Long> getDefaultAppGroupIDs(Long resourceId, List appGroupType, List platformType) {
        List appGroupIDs = new ArrayList();
        String sourceMethod = "getDefaultAppGroupIDs";
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ApplicationGroupDetails"));

            query.addJoin(new Join("ApplicationGroupDetails", "DefaultAppGroupToResourceRel", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, 2));

            query.addSelectColumn(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"));
            // Sorted by ascending ID, so the first element is the lowest matching group ID.
            query.addSortColumn(new SortColumn(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), true));

            Criteria criteria = new Criteria(Column.getColumn("DefaultAppGroupToResourceRel", "RESOURCE_ID"), resourceId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"), appGroupType.toArray(), 8));
            criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "PLATFORM_ID"), platformType.toArray(), 8));
            query.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            Iterator iterator = dataObject.getRows("ApplicationGroupDetails");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Long appGroupID = (Long) row.get("APP_GROUP_ID");
                appGroupIDs.add(appGroupID);
            }
        } catch (Exception ex) {
            // Errors are logged and whatever IDs were gathered before the failure are returned.
            AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0} :: {1} :: Exception while fetching default app group ids for the customGroupID ::{2}", new Object[]{sourceClass, sourceMethod, resourceId}, ex);
        }
        return appGroupIDs;
    }

    /**
     * Any platformId other than 1 adds "Mac_", and any type other than 1 is named Allowlist. For
     * example, resource 42, type 1, platform 1 gives "Default_Blocklist_CG_42", and type 2,
     * platform 3 gives "Default_Allowlist_Mac_CG_42". A null platformId or appGroupType throws
     * NullPointerException.
     */
    public String getDefaultGroupName(Long resourceID, Integer appGroupType, Integer platformId) throws Exception {
        String appGroupName = "Default_";
        String sourceMethod = "getDefaultGroupName";
        String platformName = platformId.intValue() == 1 ? "" : "Mac_";


        if (appGroupType.equals(1)) {
            appGroupName = appGroupName + "Blocklist_" + platformName;
        } else {
            appGroupName = appGroupName + "Allowlist_" + platformName;
        }

        appGroupName = appGroupName + "CG_" + resourceID;

        return appGroupName;
    }

    /**
     * Returns the same localized text whatever the arguments are.
     */
    public String getDefaultGroupDescription(Long resourceID, Integer appGroupType) throws Exception {
        String appGroupDescription = "";
        String sourceMethod = "getDefaultGroupDescription";

        appGroupDescription = I18N.getMsg("smp.appctrl.defaultappgroup.cg_description", new Object[0]);

        return appGroupDescription;
    }

    public Long addDefaultGroupToResourceDB(Long appGroupId, Long resourceId) throws DataAccessException {
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        Row row = new Row("DefaultAppGroupToResourceRel");
        row.set("APP_GROUP_ID", appGroupId);
        row.set("RESOURCE_ID", resourceId);
        dataObject.addRow(row);
        dataObject = SyMUtil.getPersistence().update(dataObject);
        // The ID is read back from the DataObject that update returned rather than from the
        // argument.
        appGroupId = (Long) dataObject.getRow("DefaultAppGroupToResourceRel").get("APP_GROUP_ID");
        return appGroupId;
    }

    public void cleanUpExecutableDetails() {
        String sourceMethod = "cleanUpExecutableDetails";
        try {
            Integer days = 180;
            Long currentTime = System.currentTimeMillis();
            Long oneDayPeriod = 1000 * 60 * 60 * 24l;
            // Age in whole days is (now - LAST_UPDATED_TIME) / 86,400,000 ms, and it is compared
            // with 180. A row last touched 200 days ago gives 17,280,000,000 / 86,400,000 = 200.
            Column lhs = Column.createOperation(Operation.operationType.SUBTRACT, currentTime, Column.getColumn("ACPHashExeProductVendorRel", "LAST_UPDATED_TIME"));
            lhs.setType(-5);
            Column daysCol = Column.createOperation(Operation.operationType.DIVIDE, lhs, oneDayPeriod);
            daysCol.setType(4);
            Criteria timeCriteria = new Criteria(daysCol, days, 4);

            DeleteQuery deleteQuery = new DeleteQueryImpl("ACPExecutableDetails");

            deleteQuery.addJoin(new Join("ACPExecutableDetails", "ACPExeProductVendorRel", new String[]{"EXECUTABLE_ID"}, new String[]{"EXECUTABLE_ID"}, 2));
            deleteQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 2));
            deleteQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableRuleList",new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 1 ));

            // APP_RULE_ID must be null, so executables still tied to a rule through
            // ACPExecutableRuleList are kept and only unreferenced ones past the age limit are
            // deleted.
            Criteria appRuleIdCriteria = timeCriteria.and(new Criteria(Column.getColumn("ACPExecutableRuleList","APP_RULE_ID"),null,0));

            deleteQuery.setCriteria(appRuleIdCriteria);
            SyMUtil.getPersistence().delete(deleteQuery);
            appCtrlLogger.logp(Level.INFO, sourceClass, sourceMethod, "cleaning up executable details completed successfully");
        } catch (Exception e) {
            appCtrlLogger.logp(Level.INFO, sourceClass, sourceMethod, "Exception in cleaning up executable details ", e);
        }

    }

    public void cleanUpFileHashDetails() {
        String sourceMethod = "cleanUpFileHashDetails";
        try {
            Integer days = 180;
            Long currentTime = System.currentTimeMillis();
            Long oneDayPeriod = 1000 * 60 * 60 * 24l;
            Column lhs = Column.createOperation(Operation.operationType.SUBTRACT, currentTime, Column.getColumn("ACPHashExeProductVendorRel", "LAST_UPDATED_TIME"));
            lhs.setType(-5);
            Column daysCol = Column.createOperation(Operation.operationType.DIVIDE, lhs, oneDayPeriod);
            daysCol.setType(4);
            Criteria timeCriteria = new Criteria(daysCol, days, 4);

            DeleteQuery deleteQuery = new DeleteQueryImpl("ACPFileHashDetails");

            deleteQuery.addJoin(new Join("ACPFileHashDetails", "ACPHashExeProductVendorRel", new String[]{"FILE_HASH_ID"}, new String[]{"FILE_HASH_ID"}, 2));
            deleteQuery.addJoin(new Join("ACPFileHashDetails", "ACPFileHashRules",new String[]{"FILE_HASH_ID"}, new String[]{"FILE_HASH_ID"}, 1 ));


            // Same rule as for executables: only file hashes with no ACPFileHashRules row and an
            // aged ACPHashExeProductVendorRel timestamp are removed.
            Criteria appRuleIdCriteria = timeCriteria.and(new Criteria(Column.getColumn("ACPFileHashRules","APP_RULE_ID"),null,0));

            deleteQuery.setCriteria(appRuleIdCriteria);
            SyMUtil.getPersistence().delete(deleteQuery);
            appCtrlLogger.logp(Level.INFO, sourceClass, sourceMethod, "cleaning up file hash details completed successfully");
        } catch (Exception e) {
            appCtrlLogger.logp(Level.INFO, sourceClass, sourceMethod, "Exception in cleaning up file hash details ", e);
        }
    }

    public void addOrUpdateEventReportCleanupScheduler() {
        String sourceMethod = "addOrUpdateEventReportCleanupScheduler";
        // An existing schedule is left as it is, so later calls never change its properties or its
        // enabled state.
        if(ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("EventFeedCleanupTask"))
        {
            return;
        }
        try {
            HashMap scheduleProps = new HashMap();
            Date date = new Date();
            String format = "MM/dd/yyyy";
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            String currentDate = sdf.format(date);
            String format1 = "HH:mm:ss";
            SimpleDateFormat sdf1 = new SimpleDateFormat(format1);
            // The daily run time is the wall-clock time of this call, so the task repeats each day
            // at the moment the schedule was first created.
            String currentTime = sdf1.format(System.currentTimeMillis());

            List<String> applicableServerTypes = new ArrayList();
            applicableServerTypes.add("Probe");
            applicableServerTypes.add("Standalone");

            //Create New Task
            scheduleProps.put("workEngineId", "EventFeedCleanupTask");
            scheduleProps.put("operationType", String.valueOf(10001));
            scheduleProps.put("workflowName", "EventFeedCleanupTask");
            scheduleProps.put("schedulerName", "EventFeedCleanupTask");
            scheduleProps.put("taskName", "EventFeedCleanupTask");
            scheduleProps.put("userID", ApiFactoryProvider.getAuthUtilAccessAPI().getUserID());
            scheduleProps.put("className", AppCtrlEventFeedCleaner.class.getName());
            scheduleProps.put("skip_missed_schedule", true);
            scheduleProps.put("schType", "Daily");
            scheduleProps.put("time", currentTime);
            scheduleProps.put("date", currentDate);
            scheduleProps.put("dailyIntervalType", "everyDay");
            scheduleProps.put("applicableServerTypes", applicableServerTypes);
            ApiFactoryProvider.getSchedulerAPI().createScheduler(scheduleProps);
            Boolean isAddOnApplicable = SecurityAddOnFlags.getInstance().isAddonApplicable("ApplicationControl");
            // The schedule is always created, and it stays disabled when the ApplicationControl
            // add-on does not apply.
            Boolean state = (isAddOnApplicable) ? SchedulerConstants.ENABLE : SchedulerConstants.DISABLE;
            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(state, "EventFeedCleanupTask");
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "::Exception while creating scheduler for appctrl event report", ex);
        }
    }

    /**
     * Maps each FLEXIBILITY value to the number of joined Resource rows for it. On a query error
     * the map is returned empty or partly filled instead of the exception being thrown.
     */
    public HashMap<Integer, Integer> getAssociatedCustomGroupSummary() throws Exception {
        String sourceMethod = "getCustomGroupSummary";
        DataSet ds = null;
        Connection conn = null;
        RelationalAPI relapi = RelationalAPI.getInstance();
        HashMap<Integer, Integer> cgSummary = new HashMap<>();
        try {
            SelectQuery cgSelectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));

            cgSelectQuery.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            cgSelectQuery.addJoin(new Join("CustomGroup", "FilterToCustomGroupRel", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, 2));
            cgSelectQuery.addJoin(new Join("FilterToCustomGroupRel", "Filter", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
            cgSelectQuery.addJoin(new Join("Filter", "FilterToCollection", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
            cgSelectQuery.addJoin(new Join("FilterToCollection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
            cgSelectQuery.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
            cgSelectQuery.addJoin(new Join("CFGDataToPolicy", "Policy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
            cgSelectQuery.addJoin(new Join("Policy", "ApplicationPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, 2));

            Column flexCol = Column.getColumn("ApplicationPolicyDetails", "FLEXIBILITY");

            cgSelectQuery.addSelectColumn(flexCol);
            cgSelectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID").count());
            List grpByList = new ArrayList();
            grpByList.add(flexCol);
            GroupByClause grpBY = new GroupByClause(grpByList);
            cgSelectQuery.setGroupByClause(grpBY);

            conn = relapi.getConnection();
            ds = relapi.executeQuery(cgSelectQuery, conn);
            while (ds.next()) {
                // Index 1 is FLEXIBILITY and index 2 is the count, matching the order of
                // addSelectColumn above. Reordering the select columns breaks these casts.
                Integer flexibility = (Integer) ds.getValue(1);
                Integer cnt = (Integer) ds.getValue(2);
                cgSummary.put(flexibility, cnt);
            }
        } catch (Exception ex) {
            appCtrlLogger.log(Level.WARNING, "Exception while getting custom group flexibility summary", ex);
        } finally {
            // The dataset is closed before its connection, and a failure in either close is only
            // logged.
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                appCtrlLogger.log(Level.WARNING, "Exception while closing dataset & Connection", ex);
            }
        }
        return cgSummary;
    }

    /**
     * Returns an unexecuted query that yields (ManagedComputer RESOURCE_ID, APP_POLICY_ID) pairs
     * for computers reached through custom group filters and resource policies.
     */
    public SelectQuery getAppCtrlPolicyManagedSystemsSQ() {
        SelectQuery cgSelectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));

        cgSelectQuery.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        cgSelectQuery.addJoin(new Join("CustomGroup", "FilterToCustomGroupRel", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, 2));
        cgSelectQuery.addJoin(new Join("FilterToCustomGroupRel", "Filter", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        cgSelectQuery.addJoin(new Join("Filter", "FilterToCollection", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        cgSelectQuery.addJoin(new Join("FilterToCollection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
        cgSelectQuery.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));

        cgSelectQuery.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
        cgSelectQuery.addJoin(new Join("ConfigData", "Configuration", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, 2));

        cgSelectQuery.addJoin(new Join("CFGDataToPolicy", "Policy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
        cgSelectQuery.addJoin(new Join("Policy", "ApplicationPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, 2));
        cgSelectQuery.addJoin(new Join("Policy", "ResourcePolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
        cgSelectQuery.addJoin(new Join("ResourcePolicy", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        cgSelectQuery.addJoin(new Join("ResourcePolicy", "Computer",
                                       new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        // This join condition reads Computer.OS_PLATFORM, so the Computer join has to be added
        // before the ApplicationGroupDetails join. It also limits each computer to app groups of
        // its own platform.
        Criteria appGrpJoinCrit = (new Criteria(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"),Column.getColumn("ApplicationPolicyToGroupRel", "APP_GROUP_ID"), 0)).and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), Column.getColumn("ApplicationGroupDetails", "PLATFORM_ID"), 0));

        cgSelectQuery.addJoin(new Join("Policy", "ApplicationPolicyToGroupRel", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, 2));
        cgSelectQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "ApplicationGroupDetails", appGrpJoinCrit, 2));

        // Only computers with this managed status are kept.
        Criteria subCrit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
        cgSelectQuery.setCriteria(subCrit);
        cgSelectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
        cgSelectQuery.addSelectColumn(Column.getColumn("ApplicationPolicyDetails", "APP_POLICY_ID"));
        return cgSelectQuery;
    }
}
