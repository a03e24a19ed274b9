/*
 * Implements AppCtrlAPIFactory so other modules can call application control operations as plain
 * Java methods rather than over REST. Each method delegates to a singleton utility or to the
 * scheduler API. deleteAppCtrlPolicy catches every exception and generateACMetaData catches
 * SyMException, and both only log, so callers get no exception from those. The scheduler,
 * agent-settings and server-info methods have no catch, so any exception from their calls reaches
 * the caller.
 */
package com.me.smp.applicationcontrol.api.v1.controller;

import com.adventnet.sym.server.SyMLogger;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.server.factory.smp.AppCtrlAPIFactory;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.filehandling.AppCtrlCollnFileHandling;
import com.me.smp.applicationcontrol.core.util.AppCtrlLicenseUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyCollectionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public class AppCtrlInternalController implements AppCtrlAPIFactory {

    /**
     * Logs go to "AppCtrlLogger", separate from the "ApiLogger" the REST controllers use.
     */
    private Logger logger = Logger.getLogger("AppCtrlLogger");
    private String sourceClass = AppCtrlInternalController.class.getName();

    /**
     * Returns the utility's result, or FALSE when the utility throws, so a FALSE cannot tell a
     * refused delete from a failure.
     */
    @Override
    public Boolean deleteAppCtrlPolicy(List<Long> policyIDs, Long customerID, String policyType) {
        Boolean status = Boolean.FALSE;
        try {
            status = AppCtrlPolicyCollectionUtil.getInstance().deleteAppCtrlPolicy(policyIDs, customerID, policyType);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "invokeAppCtrlTaskExecutor", "Exception while deleteAppCtrlPolicy of AppCtrl config ::" + policyIDs, e);
        }
        return status;
    }

    /**
     * Only SyMException is caught here; any other exception reaches the caller, and since nothing
     * is returned, a caught failure is visible only in the log.
     */
    @Override
    public void generateACMetaData(Long customerID, Long collectionID, int osType, HashMap<String, List<Long>> domainResourceMap, Integer targetType, Integer applyType, Integer platFormID, Integer configId, int targetResourceType) {
        try {
            AppCtrlCollnFileHandling.getInstance().generateACMetaData(customerID, collectionID, osType, domainResourceMap, targetType, applyType, platFormID, configId, targetResourceType);
        } catch (SyMException e) {
            SyMLogger.error(logger, sourceClass, "invokeAppCtrlTaskExecutor", "Exception while generateACMetaData of AppCtrl config ::", e);
        }
    }

    /**
     * Applies the same state to each task in SCHEDULE_TASKS one by one. If one call throws, the
     * tasks before it keep the new state.
     */
    @Override
    public void changeAppCtrlSchedulerState(boolean status) {
        for (String task : AppCtrlConstants.SCHEDULE_TASKS) {
            DCApiFactoryProvider.getSchedulerAPI().setSchedulerState(status, task);
        }
    }

    @Override
    public void modifyAgentSettings(String mode) {
        AppCtrlLicenseUtil.getInstance().modifyAgentSettings(mode);
    }

    /**
     * Builds a new Properties on each call, holding one entry: the relative help path under
     * "help.url".
     */
    @Override
    public Properties getServerInfo() {
        Properties properties = new Properties();
        properties.put("help.url", "application-control/help");
        return properties;
    }
}
