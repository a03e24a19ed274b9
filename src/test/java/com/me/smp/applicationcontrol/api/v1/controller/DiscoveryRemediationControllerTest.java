/*
 * Drives the discovery-and-remediation REST endpoints end to end through HostTestSupport. Helpers
 * seed computers with scanned local administrator accounts through DiscoveryAndRemediationDBUtil;
 * the tests then call the HTTP API and check the JSON replies together with the rows and policy
 * files the host writes. The names helper flattens a user listing into strings, so one assertion
 * compares a whole ordered list. Accounts and computers carry a per-test prefix (la-, dr-), so the
 * searchStr filter picks up only that test's own accounts.
 */
package com.me.smp.applicationcontrol.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.admin.SoMHandler;
import com.me.smp.applicationcontrol.HostTestSupport;
import com.me.smp.applicationcontrol.core.util.DiscoveryAndRemediationDBUtil;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DiscoveryRemediationControllerTest {
    /**
     * Versioned media type for the local-admin-users resource; storing and updating the exclusion
     * configuration also go with it.
     */
    private static final String USERS = "application/localadminusers.v1+json";
    /**
     * Used only to read the exclusion configuration back.
     */
    private static final String CONF = "application/discoveryandremediation.v1+json";

    /** A computer whose agent reported these local administrators (stored as the module stores the agent's scan). */
    private static Long computerWithAdmins(String name, String... accounts) throws Exception {
        Long computer = HostTestSupport.newComputer(name);
        JSONArray admins = new JSONArray();
        for (String account : accounts) {
            // Each account becomes one agent-style record. The SID is made unique per computer by
            // prefixing the computer name, and BI is true only when the name ends in
            // Administrator, so "la-Administrator" counts as built-in and "la-alice" does not.
            admins.put(new JSONObject().put("AN", account).put("SID", name + "-" + account).put("DON", name).put("FUN", account).put("BI", account.endsWith("Administrator")));
        }
        DiscoveryAndRemediationDBUtil.getInstance().addScannedAdminAccountDataFromAgent(admins, computer, 1L);
        return computer;
    }

    private static List<Object> names(String path) throws Exception {
        HttpResponse<String> response = HostTestSupport.call("GET", "/api/1.0/appctrl/localadminusers" + path, USERS, null);
        assertEquals(200, response.statusCode());
        JSONArray users = new JSONArray(response.body());
        JSONArray names = new JSONArray();
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            // An entry is the userName, plus "x" and the resourceCount when a count is present. An
            // account found on two computers reads "la-alicex2"; the per-computer listing has no
            // count and gives bare names.
            names.put(user.getString("userName") + (user.isNull("resourceCount") ? "" : "x" + user.getLong("resourceCount")));
        }
        // toList gives plain Java values, so the result compares equal to a List.of of strings.
        return names.toList();
    }

    @Test
    void localAdministratorsAreListedAcrossComputersAndForOne() throws Exception {
        Long first = computerWithAdmins("la-pc1", "la-Administrator", "la-alice");
        computerWithAdmins("la-pc2", "la-alice");

        // la-alice is on both computers, so its count is 2; la-Administrator is only on the first,
        // so its count is 1.
        assertEquals(List.of("la-Administratorx1", "la-alicex2"), names("?searchStr=la-&startIndex=0&limit=10"));
        // isForBuildAdmin=false leaves out the built-in account, the one stored with BI true.
        assertEquals(List.of("la-alicex2"), names("?searchStr=la-&isForBuildAdmin=false&startIndex=0&limit=10"));
        assertEquals(List.of("la-Administrator", "la-alice"), names("/" + first));
    }

    @Test
    void exclusionsAreStoredAndTheRemediationIsDeployedToTheChosenComputers() throws Exception {
        Long computer = computerWithAdmins("dr-pc", "dr-Administrator", "dr-bob");
        // Type 2 with one excluded built-in account; the discId in the reply is the key for the
        // later updates.
        HttpResponse<String> stored = HostTestSupport.call("POST", "/api/1.0/appctrl/discovery/exclusionconf", USERS,
                "{\"type\":2,\"localAdminUsers\":[{\"userName\":\"dr-Administrator\",\"buildInAdminUser\":true}]}");
        assertEquals(200, stored.statusCode());
        long discoveryId = new JSONObject(stored.body()).getLong("discId");
        JSONObject conf = new JSONObject(HostTestSupport.call("GET", "/api/1.0/appctrl/discovery/exclusionconf", CONF, null).body());
        assertEquals(2, conf.getInt("type"));
        assertEquals("dr-Administrator", conf.getJSONArray("localAdminUsers").getJSONObject(0).getString("userName"));
        // the excluded account is left out of one computer's list
        assertEquals(List.of("dr-bob"), names("/" + computer));

        // After deployment the computer must be a member of the group named 'Discovery And
        // Remediation CG' and have remediation status 1. The DiscoveryAndRemediation policy id
        // found next names the policy file read further on.
        HttpResponse<String> deployed = HostTestSupport.call("POST", "/api/1.0/appctrl/deployremediation", "application/deployremediation.v1+json",
                "{\"resourceIds\":[" + computer + "]}");
        assertEquals(204, deployed.statusCode());
        assertEquals(1, HostTestSupport.rows("SELECT * FROM CustomGroupMemberRel m JOIN Resource r ON r.RESOURCE_ID = m.GROUP_RESOURCE_ID"
                + " WHERE r.NAME = 'Discovery And Remediation CG' AND m.MEMBER_RESOURCE_ID = " + computer).size());
        assertEquals(1, HostTestSupport.rows("SELECT REMEDIATION_STATUS FROM ACPAdminUserComputerMappingRel WHERE RESOURCE_ID = " + computer).get(0).getInt("REMEDIATION_STATUS"));
        long policyId = HostTestSupport.rows("SELECT POLICY_ID FROM Policy WHERE POLICY_TYPE = 'DiscoveryAndRemediation'").get(0).getLong("POLICY_ID");

        // Replaces the exclusion list with dr-bob; the check below shows that the update rewrites
        // the already deployed policy file.
        HttpResponse<String> changed = HostTestSupport.call("PUT", "/api/1.0/appctrl/discovery/exclusionconf/" + discoveryId, USERS,
                "{\"discId\":" + discoveryId + ",\"type\":2,\"localAdminUsers\":[{\"userName\":\"dr-bob\",\"buildInAdminUser\":false}]}");
        assertEquals(200, changed.statusCode());
        JSONObject policyFile = new JSONObject(Files.readString(HostTestSupport.serverHome().resolve("client-data/1/appctrl/discovery-remediation/" + policyId + ".json")));
        assertEquals("dr-bob", policyFile.getJSONObject("discovery_and_remediation").getJSONArray("localadminexcludeuser").getJSONObject(0).getString("ACCOUNT_NAME"));

        // switching to automatic drops the manual policy and its group with the group's members, and deploys one to each chosen group;
        // the id is given in the path alone
        long manualGroup = HostTestSupport.rows("SELECT RESOURCE_ID FROM Resource WHERE NAME = 'Discovery And Remediation CG'").get(0).getLong("RESOURCE_ID");
        // The all-managed-computers group of customer 1 serves as the chosen group for automatic
        // mode.
        Long allComputers = CustomGroupingHandler.getAllManagedGroupResourceId(1L, 1);
        HostTestSupport.call("PUT", "/api/1.0/appctrl/discovery/exclusionconf/" + discoveryId, USERS,
                "{\"type\":1,\"customGroupIds\":[" + allComputers + "],\"localAdminUsers\":[]}");
        conf = new JSONObject(HostTestSupport.call("GET", "/api/1.0/appctrl/discovery/exclusionconf", CONF, null).body());
        assertEquals("[" + allComputers + "]", conf.getJSONArray("customGroupIds").toString());
        // The manual policy row is gone, and the group's member rows are gone as well.
        assertEquals(0, HostTestSupport.rows("SELECT * FROM Policy WHERE POLICY_ID = " + policyId).size());
        assertEquals(0, HostTestSupport.rows("SELECT * FROM CustomGroupMemberRel WHERE GROUP_RESOURCE_ID = " + manualGroup).size());
    }

    @Test
    void unmanagedComputersAndUnsavedSettingsAreRefusedBeforeAnythingIsWritten() throws Exception {
        Long computer = HostTestSupport.newComputer("dr-unmanaged");
        // Unmanaged first, so the deployment below has to be refused.
        SoMHandler.getInstance().unmanageComputer(computer);
        // Policy count taken before the calls, to prove that neither refused request adds a
        // policy.
        int policies = HostTestSupport.rows("SELECT * FROM Policy").size();

        assertEquals(401, HostTestSupport.call("POST", "/api/1.0/appctrl/deployremediation", "application/deployremediation.v1+json",
                "{\"resourceIds\":[" + computer + "]}").statusCode());
        // The body's discId of -1 is not a saved configuration, so the update fails with 500 and
        // the error text below, although the path names 5.
        HttpResponse<String> unsaved = HostTestSupport.call("PUT", "/api/1.0/appctrl/discovery/exclusionconf/5", USERS, "{\"discId\":-1,\"type\":2}");
        assertEquals(500, unsaved.statusCode());
        assertEquals("Null UVH key found while on updating discovery and remediation data", new JSONObject(unsaved.body()).getString("error_description"));
        assertEquals(policies, HostTestSupport.rows("SELECT * FROM Policy").size());
    }
}
