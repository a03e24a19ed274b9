package com.me.smp.applicationcontrol.onpremise;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.filehandling.AppCtrlCollnFileHandling;
import com.me.smp.applicationcontrol.core.task.AppCtrlFilesUpdator;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlParamUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyDBUtil;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Brings the files agents read up to the data in the database after an upgrade: for every
 * customer, each app group's JSON, the JSON, collection XML and metadata of the policies and
 * collections holding those groups, the ACP global settings and the policy meta file. The
 * AppCtrl parameter AcpDataMigration asks for the run; isAppCtrlMigrationCompleted is "false"
 * while it runs, which keeps the module from rendering, and "true" after it. AcpDataMigration is
 * deleted only when every customer is done, so a failed run is repeated on the next start.
 */
public class AppCtrlDataMigration implements SchedulerExecutionInterface {

    private static String sourceClass = AppCtrlDataMigration.class.getName();
    private static Logger LOGGER = Logger.getLogger("AppCtrlLogger");

    @Override
    public void executeTask(Properties taskProps) {
        String sourceMethod = "executeTask";
        LOGGER.logp(Level.INFO, sourceClass, sourceMethod, "Entered into ::");
        AppCtrlParamUtil.updateAppCtrlParameter("isAppCtrlMigrationCompleted", String.valueOf(false));
        try {
            Long[] customerIdList = CustomerInfoUtil.getInstance().getCustomers();
            if (customerIdList != null) {
                for (Long customerID : customerIdList) {
                    migrateCustomerData(customerID);
                }
            }
            AppCtrlParamUtil.updateAppCtrlParameter("isAppCtrlMigrationCompleted", String.valueOf(true));
            AppCtrlParamUtil.deleteAppCtrlParameter("AcpDataMigration");
            LOGGER.logp(Level.INFO, sourceClass, sourceMethod, "Application control data migration completed");
        } catch (Exception ex) {
            AppCtrlLogUtil.getInstance().addLog(LOGGER, Level.SEVERE, "{0}:{1}::Exception during application control data migration", new Object[]{sourceClass, sourceMethod}, ex);
        }
    }

    private void migrateCustomerData(Long customerID) throws Exception {
        String sourceMethod = "migrateCustomerData";
        DataObject appGroupDO = SyMUtil.getPersistence().get("ApplicationGroupDetails", new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerID, 0));
        Set<Long> policyIDs = new LinkedHashSet<>();
        Set<Long> collectionIDs = new LinkedHashSet<>();
        Integer advancedGroupType = null;
        Iterator appGroupRows = appGroupDO.getRows("ApplicationGroupDetails");
        while (appGroupRows.hasNext()) {
            Row appGroupRow = (Row) appGroupRows.next();
            Long appGroupID = Long.valueOf(appGroupRow.get("APP_GROUP_ID").toString());
            Integer groupType = Integer.valueOf(appGroupRow.get("GROUP_TYPE").toString());
            AppCtrlCollnFileHandling.getInstance().generateAppGroupJSON(appGroupID, customerID);
            policyIDs.addAll(AppCtrlPolicyDBUtil.getInstance().getPoliciesAssociatedToAppGroup(appGroupID));
            collectionIDs.addAll(AppCtrlPolicyDBUtil.getInstance().getCollectionAssociatedToAppGroup(appGroupID));
            if (AppCtrlConstants.ADVANCE_APPGROUP.contains(groupType)) {
                advancedGroupType = groupType;
            }
        }
        // The file task regenerates the policy JSON, collection XML and metadata of the lists it
        // is given; each policy and collection is handed over once.
        if (!policyIDs.isEmpty() || !collectionIDs.isEmpty()) {
            Properties filesProps = new Properties();
            filesProps.put("customerID", customerID.toString());
            filesProps.put("policyIDs", policyIDs.toString());
            filesProps.put("collectionIDs", collectionIDs.toString());
            new AppCtrlFilesUpdator().executeTask(filesProps);
        }
        // The global settings cover every advanced group of the customer, so one run is enough.
        if (advancedGroupType != null) {
            AppCtrlCollnFileHandling.getInstance().generateAndUpdateACPGlobalSettings(customerID, advancedGroupType);
        }
        AppCtrlCollnFileHandling.getInstance().generateAppPolicyMetaJSON(customerID);
        LOGGER.log(Level.INFO, "{0}:{1}::Migrated application control data of customer {2}", new Object[]{sourceClass, sourceMethod, customerID});
    }
}
