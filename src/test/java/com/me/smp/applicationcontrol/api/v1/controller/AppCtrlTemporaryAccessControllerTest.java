/*
 * Covers the temporary-access endpoints: finding a managed computer, creating a policy for it,
 * reading, updating and deleting that policy. Results are checked in the API bodies and in the
 * Policy, TemporaryAccess and TempAccessToResource tables. Computers are taken out of scope
 * through SoMHandler.unmanageComputer, after which creating, reading, updating or deleting
 * policies for them must answer 401. The last test counts event-log rows for one event id before
 * and after a failed update, so it measures the change rather than an absolute count.
 */
package com.me.smp.applicationcontrol.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.sym.server.admin.SoMHandler;
import com.me.smp.applicationcontrol.HostTestSupport;
import java.net.http.HttpResponse;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AppCtrlTemporaryAccessControllerTest {
    private static final String ADD = "application/addTemporaryAccessPolicy.v1+json";
    private static final String UPDATE = "application/updateTemporaryAccessPolicy.v1+json";
    private static final String DETAILS = "application/getTemporaryAccessDetails.v1+json";

    /**
     * Deletes a single policy through the bulk endpoint, which takes a policyIDs array. Two
     * media-type strings are passed to HostTestSupport.call, in the order shown.
     */
    private static HttpResponse<String> delete(long policyId) throws Exception {
        return HostTestSupport.call("PUT", "/api/1.0/appctrl/temporaryaccess/delete", "application/json",
                "application/deleteMultipleTemporaryAccess.v1+json", "{\"policyIDs\":[" + policyId + "]}");
    }

    /**
     * Counts event-log rows for one event id. Callers compare a count taken before a call with one
     * taken after it.
     */
    private static int events(int eventId) throws Exception {
        return HostTestSupport.rows("SELECT * FROM EventLog WHERE EVENT_ID = " + eventId).size();
    }

    @Test
    void aTemporaryAccessIsCreatedForAListedComputerReadChangedAndDeleted() throws Exception {
        Long computer = HostTestSupport.newComputer("ta-laptop");
        HttpResponse<String> computers = HostTestSupport.call("GET", "/api/1.0/appctrl/computerresources?searchStr=ta-lap", "application/getManagedComputers.v1+json", null);
        // Compared as an exact string, so the search for ta-lap must match this one computer, with
        // exactly these four fields.
        assertEquals("{\"computers\":[{\"computerID\":" + computer + ",\"computerName\":\"ta-laptop\",\"friendlyComputerName\":\"ta-laptop\",\"platformID\":1}]}", computers.body());

        // Taken before the create call so that a lower bound on expiryTime holds: 30 minutes is
        // 1,800,000 ms, and the expiry must be at least that far past this instant.
        long before = System.currentTimeMillis();
        HttpResponse<String> added = HostTestSupport.call("POST", "/api/1.0/appctrl/temporaryaccess", ADD,
                "{\"policyName\":\"Half hour\",\"computerID\":" + computer + ",\"durationType\":1,\"durationMinutes\":30,\"isAllowAllApps\":true}");
        assertEquals(200, added.statusCode());
        long policyId = new JSONObject(added.body()).getLong("policyID");
        JSONObject details = new JSONObject(HostTestSupport.call("GET", "/api/1.0/appctrl/temporaryaccess/" + policyId, DETAILS, null).body());
        assertEquals("Half hour", details.getString("policyName"));
        assertEquals(computer, details.getLong("computerID"));
        assertTrue(details.getBoolean("isAllowAllApps"));
        assertTrue(details.getLong("expiryTime") >= before + 30 * 60_000L);
        // The server fills GENERATED_CODE when the policy is created, and only the fact that it is
        // not empty is checked.
        assertFalse(HostTestSupport.rows("SELECT GENERATED_CODE FROM TemporaryAccess WHERE POLICY_ID = " + policyId).get(0).getString("GENERATED_CODE").isEmpty());

        // The update body omits isAllowAllApps, and only the name and the minutes are checked
        // afterwards.
        HttpResponse<String> updated = HostTestSupport.call("PUT", "/api/1.0/appctrl/temporaryaccess/" + policyId, UPDATE,
                "{\"policyName\":\"One hour\",\"computerID\":" + computer + ",\"durationType\":1,\"durationMinutes\":60}");
        assertEquals(200, updated.statusCode());
        details = new JSONObject(HostTestSupport.call("GET", "/api/1.0/appctrl/temporaryaccess/" + policyId, DETAILS, null).body());
        assertEquals("One hour", details.getString("policyName"));
        assertEquals(60, details.getLong("durationMinutes"));

        // The delete answers a fixed success body. After it, both the Policy row and the resource
        // mapping reached through TemporaryAccess must be gone.
        assertEquals("{\"status\":\"success\"}", delete(policyId).body());
        assertEquals(0, HostTestSupport.rows("SELECT * FROM Policy WHERE POLICY_ID = " + policyId).size());
        assertEquals(0, HostTestSupport.rows("SELECT * FROM TempAccessToResource r JOIN TemporaryAccess t ON t.TEMPORARY_ACCESS_ID = r.TEMPORARY_ACCESS_ID"
                + " WHERE t.POLICY_ID = " + policyId).size());
    }

    @Test
    void computersOutOfScopeUnknownPoliciesAndNonDigitIdsAreRefused() throws Exception {
        Long computer = HostTestSupport.newComputer("ta-gone");
        // The computer is unmanaged before any call, so creating a policy for it must fail with
        // 401 and write no Policy row.
        SoMHandler.getInstance().unmanageComputer(computer);
        String body = "{\"policyName\":\"Refused\",\"computerID\":" + computer + ",\"durationType\":1,\"durationMinutes\":5}";
        assertEquals(401, HostTestSupport.call("POST", "/api/1.0/appctrl/temporaryaccess", ADD, body).statusCode());
        assertEquals(0, HostTestSupport.rows("SELECT * FROM Policy WHERE POLICY_NAME = 'Refused'").size());

        // A path id that is not all digits is answered with 500 in this test.
        assertEquals(500, HostTestSupport.call("GET", "/api/1.0/appctrl/temporaryaccess/12ab", DETAILS, null).statusCode());
        // Deleting an unknown policy id is refused with 401.
        assertEquals(401, delete(424242L).statusCode());

        // a policy whose computer has left the scope is neither read nor changed through another computer
        Long leaving = HostTestSupport.newComputer("ta-leaving");
        long policyId = new JSONObject(HostTestSupport.call("POST", "/api/1.0/appctrl/temporaryaccess", ADD,
                "{\"policyName\":\"Leaving\",\"computerID\":" + leaving + ",\"durationType\":1,\"durationMinutes\":5}").body()).getLong("policyID");
        // The computer is unmanaged only after its policy exists, so the refusals below come from
        // the stored computer. The update body points at a fresh computer that is in scope.
        SoMHandler.getInstance().unmanageComputer(leaving);
        assertEquals(401, HostTestSupport.call("GET", "/api/1.0/appctrl/temporaryaccess/" + policyId, DETAILS, null).statusCode());
        assertEquals(401, HostTestSupport.call("PUT", "/api/1.0/appctrl/temporaryaccess/" + policyId, UPDATE,
                "{\"policyName\":\"Moved\",\"computerID\":" + HostTestSupport.newComputer("ta-staying") + ",\"durationType\":1,\"durationMinutes\":5}").statusCode());
        assertEquals(0, HostTestSupport.rows("SELECT * FROM Policy WHERE POLICY_NAME = 'Moved'").size());
    }

    @Test
    void updatingAPolicyThatDoesNotExistFailsAndLogsTheFailure() throws Exception {
        Long computer = HostTestSupport.newComputer("ta-update");
        int failures = events(30203);
        // The test expects no policy 777777 to exist; the update ends in 500 and adds one event
        // with id 30203.
        HttpResponse<String> response = HostTestSupport.call("PUT", "/api/1.0/appctrl/temporaryaccess/777777", UPDATE,
                "{\"policyName\":\"Ghost\",\"computerID\":" + computer + ",\"durationType\":1,\"durationMinutes\":5}");
        assertEquals(500, response.statusCode());
        assertEquals(failures + 1, events(30203));
    }
}
