/*
 * Collects the application-control v1 controller classes into one set for use as this module's
 * Jersey resource list; each call builds a new HashSet holding the nine classes added below, so a
 * caller can change the result without affecting later calls.
 */
package com.me.smp.applicationcontrol.api.jersey;

import java.util.HashSet;
import java.util.Set;

public class AppCtrlJerseyController {

    /**
     * Private so the class is never instantiated; its only use is the static method below.
     */
    private AppCtrlJerseyController() 
    {
    }

    public static Set<Class<?>> getAppCtrlJerseyControllers() {
        Set<Class<?>> classes = new HashSet<>();

        classes.add(com.me.smp.applicationcontrol.api.v1.controller.AppConfigDeployController.class);
        classes.add(com.me.smp.applicationcontrol.api.v1.controller.AppCtrlAPIController.class);
        classes.add(com.me.smp.applicationcontrol.api.v1.controller.AppCtrlAdvController.class);
        classes.add(com.me.smp.applicationcontrol.api.v1.controller.AppCtrlGrayListController.class);
        classes.add(com.me.smp.applicationcontrol.api.v1.controller.AppCtrlIntegrationController.class);
        classes.add(com.me.smp.applicationcontrol.api.v1.controller.AppCtrlRequestController.class);
        classes.add(com.me.smp.applicationcontrol.api.v1.controller.AppCtrlTemporaryAccessController.class);
        classes.add(com.me.smp.applicationcontrol.api.v1.controller.AppRepoAPIController.class);
        classes.add(com.me.smp.applicationcontrol.api.v1.controller.DiscoveryRemediationController.class);

        return classes;
    }

}
