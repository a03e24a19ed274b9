/*
 * Checks that the add-on status endpoint answers the bare string false both before and after the
 * add-on is enabled, and that the integration status endpoint reports isPam false.
 */
package com.me.smp.applicationcontrol.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.smp.applicationcontrol.HostTestSupport;
import org.junit.jupiter.api.Test;

class AppCtrlIntegrationControllerTest {
    private static final String STATUS = "application/applicationcontroladdonstatus.v1+json";

    @Test
    void theAddOnStatusStaysOffWhileTheLicenceRefusesAndNoPamSessionMeansNoPam() throws Exception {
        // The body is compared as plain text, so it must be exactly false with no JSON wrapper.
        assertEquals("false", HostTestSupport.call("GET", "/api/1.0/appctrl/addonstatus", STATUS, null).body());

        HostTestSupport.enableAddonAsHostWouldAfterLicensing();
        // enabled, but the module counts as on only when the licence also grants it
        assertEquals("false", HostTestSupport.call("GET", "/api/1.0/appctrl/addonstatus", STATUS, null).body());

        // Requested with the plain application/json media type, and compared against the exact
        // serialized object.
        assertEquals("{\"isPam\":false}", HostTestSupport.call("GET", "/api/1.0/appctrl/integration/status", "application/json", null).body());
    }
}
