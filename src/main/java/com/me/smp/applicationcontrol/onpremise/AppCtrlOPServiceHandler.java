/*
 * Adds on-premise steps to the lifecycle hooks inherited from AppCtrlService and calls the
 * superclass version of each hook after its own work. Several one-shot tasks are driven by flags
 * read from the application-control parameter table: a task runs when its flag is present and
 * deletes the flag only after succeeding, so a failed task is retried on the next start. All
 * flag-driven work, including the summary-queue cleanup and the unknown-entry setup in handleOrg,
 * is skipped on MSP or SAS installs.
 */
package com.me.smp.applicationcontrol.onpremise;

import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import com.me.smp.applicationcontrol.core.filehandling.AppCtrlCollnFileHandling;
import com.me.smp.applicationcontrol.core.integration.AppCtrlAddonHandler;
import com.me.smp.applicationcontrol.core.service.AppCtrlService;
import com.me.smp.applicationcontrol.core.service.AppCtrlServiceHandler;
import com.me.smp.applicationcontrol.core.util.AppCtrlAdvDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlLicenseUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlParamUtil;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCtrlOPServiceHandler extends AppCtrlService {

    /**
     * Passed as the source-class argument to the logp calls so those log lines name this class.
     */
    private static String sourceClass = AppCtrlOPServiceHandler.class.getName();
    private static Logger LOGGER = Logger.getLogger("AppCtrlLogger");

    @Override
    public void start() throws Exception {
        super.start();
    }

    @Override
    public void handleSystem() {
        // The cleanup scheduler is added or updated before the superclass's system handling runs.
        AppCtrlDBUtil.getInstance().addOrUpdateEventReportCleanupScheduler();
        super.handleSystem();
    }

    @Override
    public void handleOrg() {
        AppCtrlLicenseUtil.getInstance().setAppCtrlStatusInCustomerInfo(); // Update in Customerinfo Table if the License is expired/active/not present
        // Runs after the license status is written and before super.handleOrg. Its exceptions are
        // caught inside it, so the superclass call still happens.
        performStartupTasks();
        super.handleOrg();
    }

    @Override
    public void asynchronousStart() throws Exception {
        if (!CustomerInfoUtil.getInstance().isMSPorSAS()) {
            String isRegenerateGlobalSettings = AppCtrlParamUtil.getAppCtrlParameterFromDB("regenerateGlobalSettings");
            // The flag is compared against the exact, case-sensitive "true". The flag is deleted
            // inside regenerateGlobalSettings, not here.
            if (isRegenerateGlobalSettings != null && isRegenerateGlobalSettings.equals("true")) {
                regenerateGlobalSettings();
            }

            String trashACPPolicies = AppCtrlParamUtil.getAppCtrlParameterFromDB("trashACPPolicies");
            // Boolean.TRUE.toString() yields "true", so this is the same exact match as above.
            if (trashACPPolicies != null && trashACPPolicies.equals(Boolean.TRUE.toString())) {
                LOGGER.log(Level.INFO, "Trashing ACP policies");
                AppCtrlAddonHandler.getInstance().trashAppCtrlPolicies(CustomerInfoUtil.getInstance().getDefaultCustomer());
                // Reached only if trashing returns normally. If trashing throws, the exception
                // leaves asynchronousStart, the flag stays for the next start and the steps below
                // are skipped.
                AppCtrlParamUtil.deleteAppCtrlParameter("trashACPPolicies");
            }

            // Handling migration on server restart
            if (AppCtrlParamUtil.getAppCtrlParameterFromDB("AcpDataMigration") != null) {
                AppCtrlDataMigration appCtrlDataMigration = new AppCtrlDataMigration();
                appCtrlDataMigration.executeTask(new Properties());
            }
            // isFirstStartup counts server uptime history rows, so the templates are populated
            // only when at most one such row exists.
            if (!CustomerInfoUtil.getInstance().isMSPorSAS() && !SyMUtil.isSummaryServer() && isFirstStartup()) { // Fresh Installation
                AppCtrlServiceHandler.getInstance().populateAppGroupTemplate(CustomerInfoUtil.getInstance().getCustomerId());
            }
        }
    }

    private void performStartupTasks() {
        if (!CustomerInfoUtil.getInstance().isMSPorSAS()) {
            try {
                String isRemove = AppCtrlParamUtil.getAppCtrlParameterFromDB("removeSummaryQueueFolder");
                if (isRemove != null && isRemove.equals("true")) {
                    removeSummaryQueueHandling();
                }
                // If either of these calls throws, the catch below logs the exception and the
                // remaining call is skipped. removeSummaryQueueHandling catches its own exceptions
                // and cannot stop them.
                AppCtrlParamUtil.getInstance().addUnknownEntryInTables();
                AppCtrlParamUtil.getInstance().addUnknownAppDataToCache();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occured while performing ACP startup tasks :", e);
            }
        }
    }

    private void removeSummaryQueueHandling() {
        String sourceMethod = "removeSummaryQueueHandling";
        LOGGER.logp(Level.INFO, sourceClass, sourceMethod, "Entered into ::");
        try {
            // Builds the path <client data parent dir>/dc-queue/acp-summary-listener-queue with
            // the platform separator.
            String qDataFilePath = DCMetaDataUtil.getInstance().getClientDataParentDir() +File.separator+"dc-queue" +File.separator+"acp-summary-listener-queue";
            boolean isDirectoryexists = ApiFactoryProvider.getFileAccessAPI().isFileExists(qDataFilePath);
            // When the directory is absent, nothing is deleted and the flag remains, so this check
            // repeats on every start.
            if(isDirectoryexists) {
                ApiFactory.getFileAccessAPI().deleteDirectory(qDataFilePath);
                // The delete query is built on ACPSummaryListenerQueueInfo with no criteria added.
                DeleteQuery deleteQuery = new DeleteQueryImpl("ACPSummaryListenerQueueInfo");
                SyMUtil.getPersistenceLite().delete(deleteQuery);
                LOGGER.log(Level.INFO, "Removed acp summary queue folder and queue table data.");
                // The flag is removed only after the directory and the table deletes both return
                // without throwing.
                AppCtrlParamUtil.deleteAppCtrlParameter("removeSummaryQueueFolder");
            }
        } catch (Exception ex) {
            LOGGER.logp(Level.SEVERE, sourceClass, sourceMethod, "Exception occurred :: ", ex);
        }
    }

    private void regenerateGlobalSettings() {
        String sourceMethod = "regenerateGlobalSettings";
        LOGGER.logp(Level.INFO, sourceClass, sourceMethod, "Entered into ::");
        try {
            Long[] customerIdList = CustomerInfoUtil.getInstance().getCustomers();
            // A null or empty customer list skips the loop, but the flag is still deleted below.
            if (customerIdList != null && customerIdList.length > 0) {
                for (Long customerID : customerIdList) {
                    // child process app group type
                    Integer[] childProcessType = {6};
                    AppGroupBean appGroupBean = AppCtrlAdvDBUtil.getInstance().getAdvanceAppGroupByType(customerID, childProcessType);
                    Long appGroupID = appGroupBean.getGroupID();
                    // A group ID of -1 skips JSON generation and the settings update, yet the log
                    // line below still reports that settings were regenerated.
                    if (appGroupID != -1) {
                        AppCtrlCollnFileHandling.getInstance().generateAppGroupJSON(appGroupID, customerID);
                        // Repackage settings
                        AppCtrlCollnFileHandling.getInstance().generateAndUpdateACPGlobalSettings(customerID, 6);
                    }
                    LOGGER.log(Level.INFO, "Regenerated Global Settings for Customer ID:{0}", new Object[]{customerID});
                }
            }
            // Any exception inside the loop jumps to the catch and leaves the flag set, so
            // regeneration is retried on the next start.
            AppCtrlParamUtil.deleteAppCtrlParameter("regenerateGlobalSettings");
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception while regenerateGlobalSettings during startup", ex);
        }
    }

    private boolean isFirstStartup() {
        // Defaults to true, so a failure while counting rows treats the start as the first one.
        boolean isFirstStartup = true;
        try {
            int recordCount = DBUtil.getRecordActualCount("DCServerUptimeHistory", "DC_UPTIME_RECORD_ID", null);
            // For example, a count of 0 or 1 keeps true, and a count of 2 or more returns false.
            if (recordCount > 1) {
                isFirstStartup = false;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while checking for first time startup", ex);
        }
        return isFirstStartup;
    }

}
