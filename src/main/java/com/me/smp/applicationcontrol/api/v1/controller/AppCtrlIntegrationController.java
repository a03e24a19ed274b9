/*
 * Two read-only GET endpoints under "appctrl" that report the application control add-on state and
 * an integration flag from the HTTP session. Both catch every exception, log it and return a
 * default instead of failing the request.
 */
package com.me.smp.applicationcontrol.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.devicemanagement.framework.webclient.factory.WebclientAPIFactoryProvider;
import com.me.smp.applicationcontrol.core.util.AppCtrlLicenseUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("appctrl")
public class AppCtrlIntegrationController {

    private static String sourceClass = AppCtrlIntegrationController.class.getName();

    private static Logger apiLogger = Logger.getLogger("ApiLogger");

    /**
     * Limited to the Settings_Admin role, and it returns the text "true" or "false". If the
     * license check throws, the response is "false".
     */
    @GET
    @Path("/addonstatus")
    @CustomerSegmented(requireCustomerID = true)
    @RolesAllowed({"Settings_Admin"})
    @Produces("application/applicationcontroladdonstatus.v1+json")
    public String applicationControlAddOnStatus() {
        String sourceMethod = "disableAppCtrlModule";
        Boolean addOnStatus = Boolean.FALSE;
        try {
            addOnStatus = AppCtrlLicenseUtil.getInstance().isAppCtrlModuleEnabled();
        } catch (Exception ex) {
            apiLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "::Unable to disable AppCtrl Module:: Exception:::::", ex);
        }
        return addOnStatus.toString();
    }

    /**
     * Returns a map with key "isPam". A session value of "TRUE" gives true; a missing attribute or
     * "yes" gives false. When the session lookup throws, the map is returned empty rather than
     * holding false.
     */
    @GET
    @Path("/integration/status")
    @Produces(MediaType.APPLICATION_JSON)
    public HashMap<String, Boolean> acpIntegrationStatus(@Context HttpServletRequest servletRequest) {
        String sourceMethod = "acpIntegrationStatus";
        HashMap<String, Boolean> integrationStatus = new HashMap<>();
        try {
            // A session attribute that is not a String throws ClassCastException, which lands in
            // the catch below.
            String isPam = (String) WebclientAPIFactoryProvider.getSessionAPI().getSessionAttribute(servletRequest, "isPam");
            integrationStatus.put("isPam", Boolean.parseBoolean(isPam));
        } catch (Exception ex) {
            apiLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "::Unable to fetch IntegrationStatus:: Exception:::::", ex);
        }

        return integrationStatus;
    }
}
