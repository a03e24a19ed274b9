/*
 * Stores app requests the way the module stores an agent's report, by calling AppCtrlAgentDataUtil
 * and AppCtrlReqDBUtil directly, then lists and declines those requests through the request
 * endpoints. Small helpers create a request, list the computers that requested an app for a group,
 * rule type, app id and request type, send a decline for a group, and count a computer's
 * AppCtrlResourceRequest rows. The tests check the listing fields, that a decline removes the
 * requests and writes one event-log entry, that the listing filters by request type, rule type and
 * group policy, and that a decline for a group the login cannot use is refused and leaves the
 * request in place.
 */
package com.me.smp.applicationcontrol.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.me.smp.applicationcontrol.HostTestSupport;
import com.me.smp.applicationcontrol.core.util.AppCtrlAgentDataUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlReqDBUtil;
import java.net.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AppCtrlRequestControllerTest {
    private static final String LIST = "application/getRequestedComputers.v1+json";

    /** A managed computer that asked for the executable (stored as the module stores an agent's request); answers the FILE_HASH_ID. */
    private static long requestExecutable(Long computer, String fileName, int requestType) throws Exception {
        // Every field value is derived from the file name, so each name gives its own entry. For
        // example, tool.exe gives SH tool.exe-sha and VN Vendor tool.exe.
        JSONObject exe = new JSONObject().put("SH", fileName + "-sha").put("VN", "Vendor " + fileName).put("PN", "Product " + fileName).put("FN", fileName);
        long hashExeId = AppCtrlAgentDataUtil.populateIndividualScanData(exe, computer, 1L);
        // RTY carries the request type that the listing later filters on, and RR the reason that
        // the listing returns as requestReason.
        AppCtrlReqDBUtil.getInstance().persistRequestData(1L, new JSONObject().put("HASH_EXE_PROD_VENDOR_ID", hashExeId).put("RTY", requestType).put("RR", "needed for " + fileName), computer);
        // Listings and declines address the executable by FILE_HASH_ID, not by the relation id, so
        // the helper maps one to the other before returning.
        return HostTestSupport.rows("SELECT FILE_HASH_ID FROM ACPHashExeProductVendorRel WHERE HASH_EXE_PROD_VENDOR_ID = " + hashExeId).get(0).getLong("FILE_HASH_ID");
    }

    private static long requestStoreApp(Long computer, String displayName) throws Exception {
        // The store app is stored from PFAN and DN and requested with RTY 1. The returned
        // STOREAPP_ID is the id that listings and declines use.
        long storeAppId = AppCtrlAgentDataUtil.addUpdateIndividualStoreAppData(new JSONObject().put("PFAN", displayName + "_pfn").put("DN", displayName), computer, 1L);
        AppCtrlReqDBUtil.getInstance().persistRequestData(1L, new JSONObject().put("STOREAPP_ID", storeAppId).put("RTY", 1), computer);
        return storeAppId;
    }

    /**
     * Asserts 200 before parsing, so a refused listing fails here and not later as a missing
     * computers array.
     */
    private static JSONArray requested(Long group, int ruleType, long appId, int requestType) throws Exception {
        HttpResponse<String> response = HostTestSupport.call("GET", "/api/1.0/appctrl/getRequestedComputers?customGroupID=" + group
                + "&appruletype=" + ruleType + "&applicationID=" + appId + "&requestType=" + requestType, LIST, null);
        assertEquals(200, response.statusCode());
        return new JSONObject(response.body()).getJSONArray("computers");
    }

    /**
     * Always declines with requestType=1. The rule fragment chooses verified or unverified ids,
     * and the body names the group as defaultGroupResource.
     */
    private static HttpResponse<String> decline(Long group, String addedRule) throws Exception {
        return HostTestSupport.call("PUT", "/api/1.0/appctrl/declineAppRequest?requestType=1", "application/application.v1+json",
                "application/declineRequestedApplication.v1+json",
                "{\"appGroupName\":\"Requests\",\"defaultGroupResource\":{\"resourceID\":" + group + "},\"addedRules\":[" + addedRule + "]}");
    }

    private static int requestsOf(Long computer) throws Exception {
        return HostTestSupport.rows("SELECT * FROM AppCtrlResourceRequest WHERE RESOURCE_ID = " + computer).size();
    }

    @Test
    void theRequestingComputerIsListedAndDecliningTheExecutableRemovesItsRequest() throws Exception {
        Long computer = HostTestSupport.newComputer("req-pc");
        // The All Computers group for customer 1. Its name appears in the decline event's
        // arguments.
        Long allComputers = CustomGroupingHandler.getAllManagedGroupResourceId(1L, 1);
        long fileHashId = requestExecutable(computer, "tool.exe", 1);

        JSONObject listed = requested(allComputers, 4, fileHashId, 1).getJSONObject(0);
        assertEquals(computer, listed.getLong("computerID"));
        assertEquals("req-pc", listed.getString("friendlyComputerName"));
        assertEquals("needed for tool.exe", listed.getString("requestReason"));

        // The body is compared exactly, so the unVerifiedAppIDs outcome must be the only entry in
        // status.
        HttpResponse<String> declined = decline(allComputers, "{\"appRuleType\":4,\"unVerifiedAppRepoIDs\":[" + fileHashId + "]}");
        assertEquals("{\"status\":{\"unVerifiedAppIDs\":true}}", declined.body());
        assertEquals(0, requestsOf(computer));
        // The remark arguments are joined by @@@: the file name, the group name and File Hash.
        assertEquals(1, HostTestSupport.rows("SELECT * FROM EventLog WHERE EVENT_ID = 30212 AND REMARKS = 'acp.eventlog.single.request.decline.success'"
                + " AND REMARKS_ARGS = 'tool.exe@@@All Computers Group@@@File Hash'").size());
    }

    @Test
    void storeAppsAreListedAndDeclinedTogetherThroughTheirOwnTables() throws Exception {
        Long computer = HostTestSupport.newComputer("store-pc");
        Long allComputers = CustomGroupingHandler.getAllManagedGroupResourceId(1L, 1);
        long notes = requestStoreApp(computer, "Contoso Notes");
        long paint = requestStoreApp(computer, "Contoso Paint");
        assertEquals(computer, requested(allComputers, 9, notes, 1).getJSONObject(0).getLong("computerID"));

        // One decline carries both store apps, so it must clear both requests and both
        // ACPReqStoreAppMapping rows.
        decline(allComputers, "{\"appRuleType\":9,\"verifiedAppRepoIDs\":[" + notes + "," + paint + "]}");
        assertEquals(0, requestsOf(computer));
        assertEquals(0, HostTestSupport.rows("SELECT * FROM ACPReqStoreAppMapping WHERE STOREAPP_ID IN (" + notes + "," + paint + ")").size());
        // A decline of several apps logs a different remark whose first argument is the count, 2
        // here; LIKE leaves the rest of the arguments open.
        assertEquals(1, HostTestSupport.rows("SELECT * FROM EventLog WHERE REMARKS = 'acp.eventlog.multiple.request.decline.success'"
                + " AND REMARKS_ARGS LIKE '2@@@All Computers Group@@@%'").size());
    }

    @Test
    void onlyRequestsOfTheAskedTypeAndOfComputersUnderTheGroupsPolicyAreListed() throws Exception {
        Long computer = HostTestSupport.newComputer("filter-pc");
        Long allComputers = CustomGroupingHandler.getAllManagedGroupResourceId(1L, 1);
        // This time the request has type 2, so a listing for type 1 must come back empty.
        long fileHashId = requestExecutable(computer, "filter.exe", 2);
        // The computer also joins a group with no policy, so a listing through that group leaves
        // it out even though the request exists.
        Long groupWithoutPolicy = HostTestSupport.customGroup("No policy group", "WORKGROUP", computer);

        assertEquals(1, requested(allComputers, 4, fileHashId, 2).length());
        assertEquals(0, requested(allComputers, 4, fileHashId, 1).length());
        assertEquals(0, requested(groupWithoutPolicy, 4, fileHashId, 2).length());
        // a rule type no application class answers (1, vendor) lists nothing
        assertEquals(0, requested(allComputers, 1, fileHashId, 2).length());
    }

    @Test
    void aDeclineForAGroupTheLoginCannotUseIsRefusedAndKeepsTheRequest() throws Exception {
        Long computer = HostTestSupport.newComputer("refused-pc");
        long fileHashId = requestExecutable(computer, "refused.exe", 1);

        // Group 987654 is one the login cannot use, so the decline is answered with 401 and the
        // request row survives.
        HttpResponse<String> refused = decline(987654L, "{\"appRuleType\":4,\"unVerifiedAppRepoIDs\":[" + fileHashId + "]}");
        assertEquals(401, refused.statusCode());
        assertEquals(1, requestsOf(computer));
    }
}
