/*
 * Plugs the application control module into the server's service lifecycle. On create it registers
 * the module's Jersey controller classes under the DC API. On start it registers listeners with
 * the user, computer, custom group, app group, policy and customer handlers. Destroy, asynchronous
 * start and stop do nothing, and handleOrg is an empty hook that start calls after handleSystem.
 */
package com.me.smp.applicationcontrol.core.service;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomGroupUtil;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMHandler;
import com.me.dc.common.core.DCProvider;
import com.me.devicemanagement.framework.server.authentication.UserListenerHandler;
import com.me.devicemanagement.framework.server.customer.CustomerHandler;
import com.me.devicemanagement.framework.server.service.AbstractServiceImpl;
import com.me.ems.framework.common.core.JerseyControllerLoader;
import com.me.smp.applicationcontrol.api.jersey.AppCtrlJerseyController;
import com.me.smp.applicationcontrol.core.listeners.ApplicationControlCustomerListener;
import com.me.smp.applicationcontrol.core.listeners.appgroup.AppGroupHandler;
import com.me.smp.applicationcontrol.core.listeners.policy.AppPolicyHandler;
import com.me.smp.applicationcontrol.core.service.listenerimpl.AppCtrlAppGroupListenerImpl;
import com.me.smp.applicationcontrol.core.service.listenerimpl.AppCtrlCGListenerImpl;
import com.me.smp.applicationcontrol.core.service.listenerimpl.AppCtrlComputerListenerImpl;
import com.me.smp.applicationcontrol.core.service.listenerimpl.AppCtrlUserListenerImpl;
import com.me.smp.applicationcontrol.core.service.listenerimpl.AppPolicyListenerImpl;

import java.util.logging.Logger;

public class AppCtrlService extends AbstractServiceImpl {

    private static final Logger LOGGER = Logger.getLogger("AppCtrlLogger");
    /**
     * Class name passed to every SyMLogger call as the log source.
     */
    private static  String sourceClass = AppCtrlService.class.getName();

    /**
     * Passes a method reference rather than a controller list, so getAppCtrlJerseyControllers runs
     * whenever the loader invokes it, not during this call.
     */
    @Override
    public void synchronousCreate(DataObject dobj) {
        String sourceMethod = "create";
        SyMLogger.info(LOGGER, sourceClass, sourceMethod, "_____________________________________________________________________________________________");
        SyMLogger.info(LOGGER, sourceClass, sourceMethod, "Creating App Ctrl Suite Service...");
        SyMLogger.info(LOGGER, sourceClass, sourceMethod, "_____________________________________________________________________________________________");

        // Added App Control Suite Controller Classes
        JerseyControllerLoader.getInstance().addControllerClasses(DCProvider.DCAPI, AppCtrlJerseyController::getAppCtrlJerseyControllers);
    }

    @Override
    public void synchronousDestroy() {
    }

    /**
     * Registers the system-wide listeners first, then calls the per-organisation hook. Neither
     * step catches exceptions, so a failure in either one propagates out of start.
     */
    @Override
    public void synchronousStart() throws Exception {
        String sourceMethod = "start";
        SyMLogger.info(LOGGER, sourceClass, sourceMethod, "Starting App Ctrl Suite Service...");
        handleSystem();
        handleOrg();
    }

    @Override
    public void asynchronousStart() throws Exception {
    }

    @Override
    public void synchronousStop() throws Exception {
    }

    /**
     * Each call builds fresh listener objects and adds them to their handlers.
     */
    public void handleSystem() {
        registerListenersForAppCtrl();
    }

    public void handleOrg() {
    }

    /**
     * Registers in a fixed order: user, computer, custom group, app group, policy, then customer.
     * The customer step may add nothing.
     */
    private void registerListenersForAppCtrl() {
        registerAppCtrlUserListener();
        registerAppCtrlCompListener();
        registerAppCtrlCGListener();
        registerAppCtrlAppGroupListener();
        registerAppCtrlPolicyListener();
        registerAppCtrlCustomerListener();
    }

    
    /**
     * Adds the customer listener only when CustomerInfoUtil.isSAS() is true. On other setups this
     * module receives no customer events and nothing is logged.
     */
    private void registerAppCtrlCustomerListener() {
        String sourceMethod = "registerAppCtrlCompListener";
        if (CustomerInfoUtil.isSAS()) {
            CustomerHandler.getInstance().addCustomerListener(new ApplicationControlCustomerListener());
            SyMLogger.info(LOGGER, sourceClass, sourceMethod, "Added Customer listeners for app ctrl module");
        }
    }

    /**
     * The five static synchronized register methods share the class lock, so only one of them runs
     * at a time. Computer events come in through SoMHandler.
     */
    private static synchronized void registerAppCtrlCompListener() {
        String sourceMethod = "registerAppCtrlCompListener";
        AppCtrlComputerListenerImpl appCtrlComputerListener = new AppCtrlComputerListenerImpl();
        SoMHandler.getInstance().addSoMListener(appCtrlComputerListener);
        SyMLogger.info(LOGGER, sourceClass, sourceMethod, "Added computer listeners for app ctrl module");
    }

    /**
     * Custom group events are received by handing the listener to CustomGroupUtil.
     */
    private static synchronized void registerAppCtrlCGListener() {
        String sourceMethod = "registerAppCtrlCGListener";
        AppCtrlCGListenerImpl appCtrlCGListener = new AppCtrlCGListenerImpl();
        CustomGroupUtil.getInstance().addCustomGroupListener(appCtrlCGListener);
        SyMLogger.info(LOGGER, sourceClass, sourceMethod, "Added Custom Group listeners for app ctrl module");
    }

    private static synchronized void registerAppCtrlAppGroupListener() {
        String sourceMethod = "registerAppCtrlAppGroupListener";
        AppCtrlAppGroupListenerImpl appCtrlAppGroupListener = new AppCtrlAppGroupListenerImpl();
        AppGroupHandler.getInstance().addAppGroupListener(appCtrlAppGroupListener);
        SyMLogger.info(LOGGER, sourceClass, sourceMethod, "Added App Group listeners for app ctrl module");
    }
    
    /**
     * Hands a policy listener to AppPolicyHandler, separately from the app group listener added
     * just above.
     */
    private static synchronized void registerAppCtrlPolicyListener() {
        String sourceMethod = "registerAppCtrlPolicyListener";
        AppPolicyListenerImpl appCtrlAppGroupListener = new AppPolicyListenerImpl();
        AppPolicyHandler.getInstance().addAppPolicyListener(appCtrlAppGroupListener);
        SyMLogger.info(LOGGER, sourceClass, sourceMethod, "Added App Group listeners for app ctrl module");
    }

    private static synchronized void registerAppCtrlUserListener() {
        String sourceMethod = "registerAppCtrlUserListener";
        AppCtrlUserListenerImpl appCtrlUserListener = new AppCtrlUserListenerImpl();
        UserListenerHandler.getInstance().addUserListener(appCtrlUserListener);
        SyMLogger.info(LOGGER, sourceClass, sourceMethod, "Added user listeners for app ctrl module");
    }

}
