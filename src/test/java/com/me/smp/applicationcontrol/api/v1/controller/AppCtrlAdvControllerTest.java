/*
 * Drives the application-control advanced endpoints over HTTP and checks each effect in two
 * places: the JSON the API returns and the database rows read through HostTestSupport.rows. One
 * test creates the privilege group with a vendor rule, reads it back, then posts a
 * manual-elevation update and reads the same group again. Another builds the child-process group
 * from a repository product, switches child-on-child on, and deletes the group twice. The third
 * sends group and rule types the endpoints must refuse with 403, then confirms that no vendor rule
 * was linked to any group other than group 1.
 */
package com.me.smp.applicationcontrol.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.smp.applicationcontrol.HostTestSupport;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AppCtrlAdvControllerTest {
    private static final String API = "/api/1.0/appctrl/";
    private static final String ADD_PRIVILEGE = "application/addUpdatePrivilegeAppGroup.v1+json";
    private static final String GET_PRIVILEGE = "application/getPrivilegeAppGroup.v1+json";
    private static final String ADD_CHILD = "application/addUpdateChildProcessAppGroup.v1+json";
    private static final String GET_CHILD = "application/childProcessGroup.v1+json";

    /**
     * Runs a query whose first row carries an ID column and returns that value. Callers alias
     * their key column AS ID, so one helper serves every table. The query must return at least one
     * row, because only the first row is read.
     */
    private static long id(String sql) throws Exception {
        return HostTestSupport.rows(sql).get(0).getLong("ID");
    }

    @Test
    void privilegeGroupIsCreatedWithItsRulesThenSwitchedToManualElevation() throws Exception {
        // Looks up the seeded vendor by name. Its VENDOR_ID goes into the verifiedAppRepoIDs of a
        // type 1 rule, and the read-back below expects this vendor's name in the rule details.
        long vendor = id("SELECT VENDOR_ID AS ID FROM ACPVendorDetails WHERE VENDOR_NAME = 'Dropbox, Inc'");
        // Posts group type 2 with configSpecificAppEnabled true, so the single added rule is
        // stored. Each status assertion passes the body as its message, so a failure shows the
        // server's reason.
        HttpResponse<String> added = HostTestSupport.call("POST", API + "privilegeAppGroup", ADD_PRIVILEGE,
                "{\"appGroupType\":2,\"configSpecificAppEnabled\":true,\"addedRules\":[{\"appRuleType\":1,\"verifiedAppRepoIDs\":[" + vendor + "]}]}");
        assertEquals(200, added.statusCode(), added.body());
        assertTrue(new JSONObject(added.body()).getBoolean("status"));

        // The GET has no body and no id in the path, so the privilege group is read as one default
        // group, whose name is checked next.
        JSONObject group = new JSONObject(HostTestSupport.call("GET", API + "privilegeAppGroup", GET_PRIVILEGE, null).body());
        assertEquals("Default_Privilege_Group", group.getString("appGroupName"));
        assertTrue(group.getBoolean("configSpecificAppEnabled"));
        JSONArray rules = group.getJSONArray("applicationRules");
        assertEquals(1, rules.length());
        assertEquals("Dropbox, Inc", rules.getJSONObject(0).getJSONObject("ruleDetails").getString("vendorName"));

        // manual elevation without specific apps: the group keeps its one row, type 2, and its rules are cleared
        HttpResponse<String> updated = HostTestSupport.call("POST", API + "privilegeAppGroup", ADD_PRIVILEGE,
                "{\"appGroupType\":4,\"manualElevationEnabled\":true,\"configSpecificAppEnabled\":false}");
        assertEquals(200, updated.statusCode(), updated.body());
        group = new JSONObject(HostTestSupport.call("GET", API + "privilegeAppGroup", GET_PRIVILEGE, null).body());
        assertEquals(2, group.getInt("appGroupType"));
        assertTrue(group.getBoolean("manualElevationEnabled"));
        assertFalse(group.getBoolean("configSpecificAppEnabled"));
        assertEquals(0, group.getJSONArray("applicationRules").length());
        // The IN list spans types 2, 3, 4 and 5, so a second group created under any of these
        // types would push the count above one.
        assertEquals(1, HostTestSupport.rows("SELECT * FROM ApplicationGroupDetails WHERE GROUP_TYPE IN (2, 3, 4, 5)").size());
    }

    @Test
    void childProcessGroupIsBuiltFromTheRepositoryThenDeleted() throws Exception {
        // Seeds repository product 5100 under vendor Acme Child with one executable. The id is
        // fixed so the later rules and the expected JSON can name it literally.
        HostTestSupport.repositoryApp(5100, "Acme Child", "Acme Runner", "runner.exe");
        // Searches the child-process candidates (path value 2) for Runner from index 0. The first
        // vendor grouping must be the seeded vendor, and the exact string [5100] proves its
        // productList holds that product and nothing else.
        JSONObject products = new JSONObject(HostTestSupport.call("GET", API + "childProcessTypes/2?startIndex=0&searchStr=Runner",
                "application/getParentProcessGroup.v1+json", null).body());
        JSONObject vendorGroup = products.getJSONArray("appVendorGroupingList").getJSONObject(0);
        assertEquals("Acme Child", vendorGroup.getString("vendorName"));
        assertEquals("[5100]", vendorGroup.getJSONArray("productList").toString());

        // Adds a type 2 rule for verified id 5100. The response already carries the stored rules,
        // with the product id echoed back as the string productVendorID.
        HttpResponse<String> added = HostTestSupport.call("POST", API + "childProcessGroup", ADD_CHILD,
                "{\"addedRules\":[{\"appRuleType\":2,\"verifiedAppRepoIDs\":[5100]}]}");
        assertEquals(200, added.statusCode(), added.body());
        assertEquals("5100", new JSONObject(added.body()).getJSONArray("applicationRules").getJSONObject(0).getJSONObject("ruleDetails").getString("productVendorID"));
        // Adds a type 3 rule for the same id through unVerifiedAppRepoIDs. Its response is not
        // checked; the GET below shows that both posts built one group holding two rules, not a
        // group whose first rule was replaced.
        HostTestSupport.call("POST", API + "childProcessGroup", ADD_CHILD, "{\"addedRules\":[{\"appRuleType\":3,\"unVerifiedAppRepoIDs\":[5100]}]}");
        JSONObject group = new JSONObject(HostTestSupport.call("GET", API + "childProcessGroup", GET_CHILD, null).body());
        assertEquals("Default_Child_Process_Group", group.getString("appGroupName"));
        assertEquals(6, group.getInt("appGroupType"));
        JSONArray rules = group.getJSONArray("applicationRules");
        assertEquals(2, rules.length());
        // Both rules, whatever their type, must expose 5100 as their displayId.
        for (int i = 0; i < rules.length(); i++) {
            assertEquals("5100", rules.getJSONObject(i).getJSONObject("ruleDetails").getString("displayId"));
        }

        // Child-on-child is switched on with a query parameter and answers 204 with no body. The
        // effect is then read from the customer metadata file under the server home, where params
        // holds the flag as the string true.
        assertEquals(204, HostTestSupport.call("GET", API + "childonchildstatus?isEnabled=true", null, null).statusCode());
        JSONObject meta = new JSONObject(Files.readString(HostTestSupport.serverHome().resolve("client-data/1/customer-meta-data.json")));
        assertEquals("true", meta.getJSONObject("params").getString("ACPChildOnChild"));

        String delete = "application/deleteChildProcessGroup.v1+json";
        // The delete is a PUT with no body. The first call reports status true, after which the
        // group reads back with groupID -1. A second delete finds nothing and reports false.
        assertTrue(new JSONObject(HostTestSupport.call("PUT", API + "deleteChildProcess", delete, null).body()).getBoolean("status"));
        assertEquals(-1, new JSONObject(HostTestSupport.call("GET", API + "childProcessGroup", GET_CHILD, null).body()).getLong("groupID"));
        assertFalse(new JSONObject(HostTestSupport.call("PUT", API + "deleteChildProcess", delete, null).body()).getBoolean("status"));
    }

    @Test
    void groupsRefuseGroupTypesAndRuleTypesTheyDoNotTake() throws Exception {
        // MIN picks any existing store app, so this test seeds none of its own; only the id
        // matters for the refused rule.
        long storeApp = id("SELECT MIN(STOREAPP_ID) AS ID FROM StoreAppRepo");
        long vendor = id("SELECT VENDOR_ID AS ID FROM ACPVendorDetails WHERE VENDOR_NAME = 'WhatsApp, Inc'");
        // a privilege group takes no store-app rule, and no block-list type
        assertEquals(403, HostTestSupport.call("POST", API + "privilegeAppGroup", ADD_PRIVILEGE,
                "{\"appGroupType\":2,\"configSpecificAppEnabled\":true,\"addedRules\":[{\"appRuleType\":9,\"verifiedAppRepoIDs\":[" + storeApp + "]}]}").statusCode());
        // The rule here is the same vendor rule type 1 that the first test's type 2 group
        // accepted, so this refusal comes from the group type alone.
        assertEquals(403, HostTestSupport.call("POST", API + "privilegeAppGroup", ADD_PRIVILEGE,
                "{\"appGroupType\":1,\"configSpecificAppEnabled\":true,\"addedRules\":[{\"appRuleType\":1,\"verifiedAppRepoIDs\":[" + vendor + "]}]}").statusCode());
        // a child-process group takes products and executables only
        assertEquals(403, HostTestSupport.call("POST", API + "childProcessGroup", ADD_CHILD,
                "{\"addedRules\":[{\"appRuleType\":1,\"verifiedAppRepoIDs\":[" + vendor + "]}]}").statusCode());
        // After the three refusals, no rule for this vendor may be linked to any group except
        // APP_GROUP_ID 1, which shows that a 403 leaves nothing half-written. Links to group 1 are
        // not counted.
        assertEquals(0, HostTestSupport.rows("SELECT * FROM ACPVendorRules v JOIN ACPApplicationGroupToRulesRel r ON r.APP_RULE_ID = v.APP_RULE_ID"
                + " WHERE v.VENDOR_ID = " + vendor + " AND r.APP_GROUP_ID <> 1").size());
    }
}
