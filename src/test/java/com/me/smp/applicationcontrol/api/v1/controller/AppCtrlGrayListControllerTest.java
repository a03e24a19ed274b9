/*
 * Exercises the gray-list approval endpoints end to end: approving an app into a custom group's
 * default allow group, removing it again, and approving it into an existing block-list group. Each
 * step is checked in the database rows, the written policy file and the counters in
 * GreyListActionDrivenDetailRepo. A BeforeAll method builds one custom group with a deployed
 * block-list group, plus a repository product, and both tests share that state through static
 * fields. Each change is followed by awaitQueues on the internal listener queue before any row is
 * read, so the assertions look only after that queue has been waited on.
 */
package com.me.smp.applicationcontrol.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.smp.applicationcontrol.HostTestSupport;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AppCtrlGrayListControllerTest {
    private static final String DEFAULT_GROUP = "/api/1.0/graylist/appgroups/defaultappgroup";
    private static final String APPROVE = "application/approveApplicationToDefaultAppGroup.v1+json";
    private static final String QUEUE = "acp-internal-listener-queue";
    /**
     * Set once by the BeforeAll method and read by both tests: the custom group's resource id, and
     * the id of the block-list app group deployed to it.
     */
    private static long customGroup;
    private static long blockList;

    /** A custom group with the block-list app group deployed to it, and a product with its executable in the repository. */
    @BeforeAll
    static void groupWithAppPolicy() throws Exception {
        HostTestSupport.enableAddonAsHostWouldAfterLicensing();
        customGroup = HostTestSupport.customGroupWithNewComputer("Gray-Group");
        blockList = HostTestSupport.blockListAppGroup();
        // Needs both ids returned by the two lines above, so these setup calls must keep this
        // order.
        HostTestSupport.deployAppGroupWithBlockMessage(customGroup, 1, blockList);
        // Product 6100 is the app that every approval in this class names.
        HostTestSupport.repositoryApp(6100, "Gray Vendor", "Gray Tool", "graytool.exe");
    }

    /**
     * Builds the body shared by approve and remove: group type 0, platform 1, the target resource
     * and its cgCategory, with a ready-made rules member spliced in. For example, (42, 1,
     * "\"x\":[]") yields
     * {"appGroupType":0,"platformID":1,"defaultGroupResource":{"resourceID":42,"cgCategory":1},"x":[]}.
     */
    private static String defaultGroupBody(long resource, int cgCategory, String rules) {
        return "{\"appGroupType\":0,\"platformID\":1,\"defaultGroupResource\":{\"resourceID\":" + resource + ",\"cgCategory\":" + cgCategory + "}," + rules + "}";
    }

    @Test
    void grayListedAppsGoToTheDefaultGroupOfTheCustomGroupAndToAnExistingGroup() throws Exception {
        HttpResponse<String> approved = HostTestSupport.call("POST", DEFAULT_GROUP, APPROVE,
                defaultGroupBody(customGroup, 1, "\"addedRules\":[{\"appRuleType\":2,\"verifiedAppRepoIDs\":[6100]}]"));
        assertEquals(200, approved.statusCode(), approved.body());
        // The response names the default group created for the custom group, and its id drives
        // every query below.
        long defaultGroup = new JSONObject(approved.body()).getLong("appGroupId");
        HostTestSupport.awaitQueues(QUEUE);
        JSONObject row = HostTestSupport.rows("SELECT GROUP_NAME, GROUP_CATEGORY FROM ApplicationGroupDetails WHERE APP_GROUP_ID = " + defaultGroup).get(0);
        // The default group's name is derived from the custom group id; custom group 42 would give
        // Default_Allowlist_CG_42. The group is stored with GROUP_CATEGORY 2.
        assertEquals("Default_Allowlist_CG_" + customGroup, row.getString("GROUP_NAME"));
        assertEquals(2, row.getInt("GROUP_CATEGORY"));
        assertEquals(1, HostTestSupport.rows("SELECT * FROM DefaultAppGroupToResourceRel WHERE APP_GROUP_ID = " + defaultGroup + " AND RESOURCE_ID = " + customGroup).size());
        // The table is counted without a filter and must hold two policy-to-group links once the
        // default group has been added.
        assertEquals(2, HostTestSupport.rows("SELECT * FROM ApplicationPolicyToGroupRel").size());
        assertEquals(1, HostTestSupport.rows("SELECT * FROM GreyListActionDrivenDetailRepo WHERE GROUP_TYPE_NAME = 'DEFAULT_WHITELIST' AND APPLICATION_COUNT = 1").size());

        // taking its only app out deletes the default group, and the policy keeps the block list alone
        long rule = HostTestSupport.rows("SELECT APP_RULE_ID FROM ACPApplicationGroupToRulesRel WHERE APP_GROUP_ID = " + defaultGroup).get(0).getLong("APP_RULE_ID");
        HttpResponse<String> removed = HostTestSupport.call("PUT", DEFAULT_GROUP, "application/removeApplicationFromDefaultAppGroup.v1+json",
                defaultGroupBody(customGroup, 1, "\"removedRules\":[{\"appRuleType\":2,\"appRuleIDs\":[" + rule + "]}]"));
        assertTrue(new JSONObject(removed.body()).getBoolean("status"), removed.body());
        HostTestSupport.awaitQueues(QUEUE);
        assertEquals(0, HostTestSupport.rows("SELECT * FROM ApplicationGroupDetails WHERE APP_GROUP_ID = " + defaultGroup).size());
        assertEquals(0, HostTestSupport.rows("SELECT * FROM DefaultAppGroupToResourceRel").size());
        // One policy link is left, so the first row's APP_POLICY_ID identifies the policy whose
        // JSON file is then read from the server home.
        long policy = HostTestSupport.rows("SELECT APP_POLICY_ID FROM ApplicationPolicyToGroupRel").get(0).getLong("APP_POLICY_ID");
        JSONObject policyJson = new JSONObject(Files.readString(HostTestSupport.serverHome().resolve("client-data/1/appctrl/policies/" + policy + ".json")));
        // Compared as an exact string, the file must list only the block-list group's file at
        // version 0 for platform 1. This shows the default group was dropped from the written
        // policy as well as from the tables.
        assertEquals("[{\"fileName\":\"" + blockList + ".json\",\"platformID\":1,\"version\":0}]",
                policyJson.getJSONObject("appGroupsData").getJSONArray("appGroups").toString());

        // Approves 6100 straight into the existing block-list group with a type 3 rule. The
        // request still names the custom group as its defaultGroupResource.
        HttpResponse<String> existing = HostTestSupport.call("POST", "/api/1.0/graylist/appgroups/existingappgroup", "application/approveApplicationToExistingAppGroup.v1+json",
                "{\"groupID\":" + blockList + ",\"defaultGroupResource\":{\"resourceID\":" + customGroup + ",\"cgCategory\":1},\"addedRules\":[{\"appRuleType\":3,\"verifiedAppRepoIDs\":[6100]}]}");
        assertTrue(new JSONObject(existing.body()).getBoolean("status"), existing.body());
        HostTestSupport.awaitQueues(QUEUE);
        assertEquals(1, HostTestSupport.rows("SELECT * FROM ACPExecutableRuleList e JOIN ACPApplicationGroupToRulesRel r ON r.APP_RULE_ID = e.APP_RULE_ID"
                + " WHERE r.APP_GROUP_ID = " + blockList + " AND e.EXE_PRODUCT_VENDOR_ID = 6100").size());
        // The counter row is keyed by the kind of target group, so this approval counts under
        // BLACKLIST, while the first one counted under DEFAULT_WHITELIST.
        assertEquals(1, HostTestSupport.rows("SELECT * FROM GreyListActionDrivenDetailRepo WHERE GROUP_TYPE_NAME = 'BLACKLIST' AND APPLICATION_COUNT = 1").size());
    }

    @Test
    void grayListApprovalsAreRefusedWithoutAPolicyForAVendorOrAnUnknownGroup() throws Exception {
        // A fresh custom group with no policy deployed, unlike the shared one.
        long withoutPolicy = HostTestSupport.customGroupWithNewComputer("Gray-No-Policy");
        String rules = "\"addedRules\":[{\"appRuleType\":2,\"verifiedAppRepoIDs\":[6100]}]";
        assertEquals(403, HostTestSupport.call("POST", DEFAULT_GROUP, APPROVE, defaultGroupBody(withoutPolicy, 1, rules)).statusCode());
        // vendors are no rule type of a default group
        assertEquals(403, HostTestSupport.call("POST", DEFAULT_GROUP, APPROVE,
                defaultGroupBody(customGroup, 1, "\"addedRules\":[{\"appRuleType\":1,\"verifiedAppRepoIDs\":[6100]}]")).statusCode());
        // An unknown group id is answered with 400, not the 403 used for the refusals above.
        assertEquals(400, HostTestSupport.call("POST", "/api/1.0/graylist/appgroups/existingappgroup", "application/approveApplicationToExistingAppGroup.v1+json",
                "{\"groupID\":987654,\"defaultGroupResource\":{\"resourceID\":" + customGroup + ",\"cgCategory\":1},\"addedRules\":[{\"appRuleType\":3,\"verifiedAppRepoIDs\":[6100]}]}").statusCode());
        // This count covers all category 2 groups, so it also relies on any default group made by
        // the other test having been removed again.
        assertEquals(0, HostTestSupport.rows("SELECT * FROM ApplicationGroupDetails WHERE GROUP_CATEGORY = 2").size());
    }
}
