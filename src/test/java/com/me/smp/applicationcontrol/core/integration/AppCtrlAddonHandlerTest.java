/*
 * Walks the add-on through one enable and disable cycle. Enabling sets ACP_ADDON_ENABLED for
 * customer 1 to "true", turns on the EventFeedCleanupTask schedule and lets the agent's
 * driver-status post through with 200. AppCtrlAddonHandler's pre-handling and post-handling calls,
 * run in that order, then undo all three: the param becomes "false", the schedule is off and the
 * same post gets 403.
 */
package com.me.smp.applicationcontrol.core.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.sym.server.admin.SoMHandler;
import com.me.devicemanagement.framework.server.scheduler.SchedulerAPI;
import com.me.smp.applicationcontrol.HostTestSupport;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AppCtrlAddonHandlerTest {

    private static int postDriverStatus(long resourceId) throws Exception {
        // The resource id is sent both in the query string and as RI in the body.
        return HostTestSupport.call("POST", "/appctrl?actionToCall=appctrl-driver-status&resourceid=" + resourceId, "application/json",
                "{\"RI\":" + resourceId + ",\"ADS\":true,\"FDAS\":true}").statusCode();
    }

    private static String addonParam() throws Exception {
        // get(0) throws if the parameter row was never written.
        return HostTestSupport.rows("SELECT PARAM_VALUE FROM CustomerParams WHERE CUSTOMER_ID = 1 AND PARAM_NAME = 'ACP_ADDON_ENABLED'")
                .get(0).getString("PARAM_VALUE");
    }

    @Test
    void enablingThenDisablingTheAddonOpensAndClosesTheAgentServletAndTheCleanupSchedule() throws Exception {
        HostTestSupport.start();
        long pc = SoMHandler.getInstance().addComputer("PC-ADDON", "ADDONDOM", 1L, 2);
        HostTestSupport.enableAddonAsHostWouldAfterLicensing();
        assertEquals("true", addonParam());
        assertTrue(SchedulerAPI.getInstance().getSchedulerState("EventFeedCleanupTask"));
        // This 200 is the baseline that the 403 below is compared with.
        assertEquals(200, postDriverStatus(pc));

        // The same JSON, naming customer 1, goes to both handler calls, and each must return true.
        JSONObject addOn = new JSONObject().put("customer_id", 1L);
        assertTrue(AppCtrlAddonHandler.getInstance().addOnPreHandling(0, addOn));
        assertTrue(AppCtrlAddonHandler.getInstance().addOnPostHandling(0, addOn));
        assertEquals("false", addonParam());
        assertFalse(SchedulerAPI.getInstance().getSchedulerState("EventFeedCleanupTask"));
        assertEquals(403, postDriverStatus(pc));
    }
}
