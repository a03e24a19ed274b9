/*
 * Tests the application control REST API under /api/1.0/appctrl against a running host. It covers
 * app group create, read, update and delete; browsing the rule repository; custom rules; listing
 * custom groups; and UI flags. The @BeforeAll hook first checks that app group changes are refused
 * while unlicensed, then enables the add-on for the tests that follow. Small helpers build request
 * bodies, look up vendor IDs by name and pull ID arrays out of response beans. Tests then compare
 * responses with database rows, the app group JSON files under the server home and event log rows,
 * waiting on listener queues where effects come later. Refusal tests check status codes and that
 * no rows are left behind.
 */
package com.me.smp.applicationcontrol.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.smp.applicationcontrol.HostTestSupport;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * All tests share one host database, so lists are checked with containsAll or anyMatch wherever
 * other tests' groups may also appear.
 */
class AppCtrlAPIControllerTest {
    /**
     * Prefix that call prepends to every relative path.
     */
    private static final String API = "/api/1.0/appctrl";
    /**
     * Versioned media types sent with each request, one per kind of operation.
     */
    private static final String ADD = "application/addAppGroupRules.v1+json";
    private static final String UPDATE = "application/updateAppGroupRules.v1+json";
    private static final String DELETE = "application/deleteAppGroup.v1+json";
    private static final String RULE = "application/customrules.v1+json";
    private static final String REPO = "application/rulerepository.v1+json";

    /**
     * Example: call("GET", "/appgroups", ...) reaches /api/1.0/appctrl/appgroups. The scan upload
     * posts through HostTestSupport.call directly because its path lies outside this prefix.
     */
    private static HttpResponse<String> call(String method, String path, String mediaType, String body) throws Exception {
        return HostTestSupport.call(method, API + path, mediaType, body);
    }

    @BeforeAll
    static void licensed() throws Exception {
        // while the licence refuses, admin has none of the module's roles and may not change app groups
        HttpResponse<String> refused = call("PUT", "/appgroups/delete/" + HostTestSupport.blockListAppGroup(), DELETE, null);
        assertEquals(403, refused.statusCode());
        // Only the block-list app group exists at this point.
        assertEquals(1, HostTestSupport.rows("SELECT * FROM ApplicationGroupDetails").size());
        HostTestSupport.enableAddonAsHostWouldAfterLicensing();
    }

    /**
     * Example: addGroup("X", 0, "[...]") posts
     * {"appGroupName":"X","appGroupType":0,"description":"d","addedRules":[...]}. The rules text
     * is inserted as a raw JSON array, any status other than 200 fails with the body as message,
     * and the new ID comes from appGrpId.
     */
    private static long addGroup(String name, int type, String rules) throws Exception {
        HttpResponse<String> response = call("POST", "/appgroups", ADD,
                "{\"appGroupName\":\"" + name + "\",\"appGroupType\":" + type + ",\"description\":\"d\",\"addedRules\":" + rules + "}");
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body()).getLong("appGrpId");
    }

    private static long vendorId(String name) throws Exception {
        // Exact name match, first row only; fails if no vendor has that name.
        return HostTestSupport.rows("SELECT VENDOR_ID FROM ACPVendorDetails WHERE VENDOR_NAME = '" + name + "'").get(0).getLong("VENDOR_ID");
    }

    /**
     * Copies each bean's long under key, in order, into a new array; an empty input gives []. Its
     * toString has no spaces, for example "[5,3]", so comparisons with it are order-sensitive.
     */
    private static JSONArray ids(JSONArray beans, String key) {
        JSONArray ids = new JSONArray();
        for (int i = 0; i < beans.length(); i++) {
            ids.put(beans.getJSONObject(i).getLong(key));
        }
        return ids;
    }

    @Test
    void listsAppGroupsThoseOfACustomGroupAndOneWithItsRules() throws Exception {
        // Only this app group is deployed, so it alone should be listed for the custom group.
        long deployed = addGroup("List-Deployed", 0, "[{\"appRuleType\":1,\"verifiedAppRepoIDs\":[" + vendorId("Dropbox, Inc") + "]}]");
        long other = addGroup("List-Other", 1, "[{\"appRuleType\":5,\"folderPaths\":[\"C:\\\\Games\"]}]");
        long customGroup = HostTestSupport.customGroupWithNewComputer("List-CG");
        HostTestSupport.deployAppGroupWithBlockMessage(customGroup, 1, deployed);

        JSONArray all = new JSONArray(call("GET", "/appgroups", "application/getAllAppGroups.v1+json", null).body());
        // containsAll, because groups made by other tests may also be listed.
        assertTrue(ids(all, "groupID").toList().containsAll(List.of(deployed, other)));

        HttpResponse<String> ofGroup = call("GET", "/appgroups/customgroup/" + customGroup, "application/getAppGroupsForCG.v1+json", null);
        assertEquals(200, ofGroup.statusCode());
        JSONArray listed = new JSONArray(ofGroup.body());
        assertEquals("[" + deployed + "]", ids(listed, "groupID").toString());
        assertEquals("admin", listed.getJSONObject(0).getString("createdByUser"));

        JSONObject withRules = new JSONObject(call("GET", "/appgroups/" + other, "application/getAppGroupRules.v1+json", null).body());
        assertEquals("List-Other", withRules.getString("appGroupName"));
        assertEquals(1, withRules.getInt("applicationRuleCount"));
        // The request held the JSON text C:\\Games, which parses to one backslash, so the stored
        // folder path is C:\Games.
        assertEquals("C:\\Games", withRules.getJSONArray("applicationRules").getJSONObject(0).getJSONObject("ruleDetails").getString("folderPath"));
    }

    @Test
    void createUpdateAndDeleteAnAppGroupKeepItsJsonFileAndEventsInStep() throws Exception {
        long bitTorrent = vendorId("BitTorrent Inc");
        // Two rules, one vendor rule and one folder rule, so the written file must list two.
        long id = addGroup("Crud-G", 0, "[{\"appRuleType\":1,\"verifiedAppRepoIDs\":[" + bitTorrent + "]},{\"appRuleType\":5,\"folderPaths\":[\"C:\\\\Tools\"]}]");
        HostTestSupport.awaitQueues("acp-internal-listener-queue");
        Path file = HostTestSupport.serverHome().resolve("client-data/1/appctrl/appgroups/" + id + ".json");
        assertEquals(2, new JSONObject(Files.readString(file)).getJSONArray("rules").length());
        // Finds the vendor rule's ID by joining the group's rules with ACPVendorRules, so the
        // update can name it for removal.
        long vendorRule = HostTestSupport.rows("SELECT r.APP_RULE_ID FROM ACPApplicationGroupToRulesRel r JOIN ACPVendorRules v ON v.APP_RULE_ID = r.APP_RULE_ID"
                + " WHERE r.APP_GROUP_ID = " + id).get(0).getLong("APP_RULE_ID");

        // A single update renames the group, adds a D:\Apps folder rule and removes the vendor
        // rule.
        HttpResponse<String> updated = call("PUT", "/appgroups/" + id, UPDATE, "{\"appGroupName\":\"Crud-G2\",\"description\":\"d2\","
                + "\"addedRules\":[{\"appRuleType\":5,\"folderPaths\":[\"D:\\\\Apps\"]}],\"removedRules\":[{\"appRuleType\":1,\"appRuleIDs\":[" + vendorRule + "]}]}");
        assertEquals("{\"status\":true}", updated.body());
        HostTestSupport.awaitQueues("acp-internal-listener-queue");
        JSONObject written = new JSONObject(Files.readString(file));
        assertEquals("Crud-G2", written.getString("appGroupName"));
        // Folder paths are sorted before comparing, because the rules' order in the file is not
        // relied on.
        assertEquals("[\"C:\\\\Tools\",\"D:\\\\Apps\"]", new JSONArray(written.getJSONArray("rules").toList().stream()
                .map(rule -> ((Map<?, ?>) ((Map<?, ?>) rule).get("ruleDetails")).get("folderPath")).sorted().toList()).toString());

        assertEquals("{\"status\":true}", call("PUT", "/appgroups/delete/" + id, DELETE, null).body());
        HostTestSupport.awaitQueues("acp-internal-listener-queue");
        assertFalse(Files.exists(file));
        assertEquals(0, HostTestSupport.rows("SELECT * FROM ACPApplicationGroupToRulesRel WHERE APP_GROUP_ID = " + id).size());
        // LIKE '%Crud-G%' also matches the new name Crud-G2, so events logged after the rename
        // still count.
        assertEquals("[30206,30208,30210]", new JSONArray(HostTestSupport.rows("SELECT EVENT_ID FROM EventLog WHERE REMARKS_ARGS LIKE '%Crud-G%'"
                + " ORDER BY EVENT_LOG_ID").stream().map(row -> row.getInt("EVENT_ID")).toList()).toString());
    }

    @Test
    void browsesTheRuleRepository() throws Exception {
        // Searching rule type 1 for Valve must return two entries, with vendorName Valve on the
        // first.
        JSONArray vendors = new JSONObject(call("GET", "/appruletypes/1?startIndex=0&limit=10&searchStr=Valve", REPO, null).body())
                .getJSONArray("applicationRules");
        assertEquals(2, vendors.length());
        assertEquals("Valve", vendors.getJSONObject(0).getJSONObject("ruleDetails").getString("vendorName"));

        long epic = vendorId("Epic Games Inc.");
        // Details for one vendor are fetched by rule type and rule ID, and come back under
        // upper-case column names.
        JSONArray details = new JSONObject(call("GET", "/getAppDetails?ruleType=1&ruleID=" + epic, "application/json", null).body())
                .getJSONArray("ruleDetails");
        assertEquals("Epic Games Inc.", details.getJSONObject(0).getString("VENDOR_NAME"));

        // The vendor only shows in the allow-list listing once an app group using it is deployed;
        // anyMatch tolerates other entries.
        long whitelist = addGroup("Repo-White", 0, "[{\"appRuleType\":1,\"verifiedAppRepoIDs\":[" + epic + "]}]");
        HostTestSupport.deployAppGroupWithBlockMessage(HostTestSupport.customGroupWithNewComputer("Repo-CG"), 1, whitelist);
        JSONArray white = new JSONObject(call("GET", "/allwhitelistapplication?ruleType=1&startIndex=0&limit=50", "application/json", null).body())
                .getJSONArray("applicationRules");
        assertTrue(white.toList().stream().anyMatch(rule -> "Epic Games Inc.".equals(((Map<?, ?>) ((Map<?, ?>) rule).get("ruleDetails")).get("vendorName"))));
    }

    @Test
    void listsStoreAppsFromTheTemplateAndFromScansByPublisher() throws Exception {
        long pc = HostTestSupport.newComputer("PC-STOREAPPS");
        // Posts store app scan data for the new computer: one package with its family name,
        // display name, publisher and full name.
        HostTestSupport.call("POST", "/appctrl?actionToCall=appctrl-new-storeapp-scan-data&resourceid=" + pc, "application/json", new JSONObject().put("RI", pc)
                .put("ASA", new JSONArray().put(new JSONObject().put("PFAN", "Contoso.Notes_8wekyb").put("DN", "Notes").put("PUBDN", "Contoso Ltd")
                        .put("PFUN", "Contoso.Notes_1.0.0.0_x64__8wekyb"))).toString());
        // The scan is processed on its queue, so the listing is read only after that queue drains.
        HostTestSupport.awaitQueues("appctrl-scan-data");

        JSONObject all = new JSONObject(call("GET", "/appruletypes/9?startIndex=0&limit=50", REPO, null).body());
        // Three store apps: the scanned one plus two whose publishers are Telegram FZ-LLC and
        // WhatsApp, Inc.
        assertEquals(3, all.getJSONArray("applicationRules").length());
        assertEquals("[\"Contoso Ltd\",\"Telegram FZ-LLC\",\"WhatsApp, Inc\"]", new JSONArray(all.getJSONArray("appVendorGroupingList").toList().stream()
                .map(group -> ((Map<?, ?>) group).get("vendorName")).sorted().toList()).toString());

        // The search narrows the list to the scanned package and its publisher.
        JSONObject found = new JSONObject(call("GET", "/appruletypes/9?startIndex=0&limit=50&searchStr=Notes", REPO, null).body());
        JSONArray rules = found.getJSONArray("applicationRules");
        assertEquals(1, rules.length());
        assertEquals("Contoso.Notes_1.0.0.0_x64__8wekyb", rules.getJSONObject(0).getJSONObject("ruleDetails").getString("storeAppPackageFullName"));
        assertEquals("Contoso Ltd", found.getJSONArray("appVendorGroupingList").getJSONObject(0).getString("vendorName"));
    }

    @Test
    void listsTheFileHashAndStoreAppRulesOfADeployedAllowList() throws Exception {
        // A custom file hash rule; its fileHashID is then added to the allow-list group like a
        // repository ID.
        long hash = new JSONObject(call("POST", "/customrule", RULE, "{\"appRuleType\":4,\"fileName\":\"hashtool.exe\",\"sha256Hash\":\"c0ffee\",\"hashType\":1}").body())
                .getJSONObject("ruleDetails").getLong("fileHashID");
        long telegram = HostTestSupport.rows("SELECT STOREAPP_ID FROM StoreAppRepo WHERE DISPLAY_NAME = 'Telegram Desktop'").get(0).getLong("STOREAPP_ID");
        // The allow list combines the hash rule, type 4, and the Telegram store app, type 9, so
        // both listings below have an entry once it is deployed.
        long allowList = addGroup("Allow-Hash-Store", 0, "[{\"appRuleType\":4,\"verifiedAppRepoIDs\":[" + hash + "]},{\"appRuleType\":9,\"verifiedAppRepoIDs\":[" + telegram + "]}]");
        HostTestSupport.deployAppGroupWithBlockMessage(HostTestSupport.customGroupWithNewComputer("Allow-CG"), 1, allowList);

        HttpResponse<String> hashes = call("GET", "/allwhitelistapplication?ruleType=4&startIndex=0&limit=50", "application/json", null);
        assertEquals(200, hashes.statusCode());
        assertEquals("hashtool.exe", new JSONObject(hashes.body()).getJSONArray("applicationRules").getJSONObject(0).getJSONObject("ruleDetails").getString("fileName"));
        HttpResponse<String> storeApps = call("GET", "/allwhitelistapplication?ruleType=9&startIndex=0&limit=50", "application/json", null);
        assertEquals(200, storeApps.statusCode());
        assertEquals("Telegram Desktop", new JSONObject(storeApps.body()).getJSONArray("applicationRules").getJSONObject(0).getJSONObject("ruleDetails").getString("storeAppName"));
    }

    @Test
    void addsACustomRuleToTheRepository() throws Exception {
        // A custom rule of type 3 must create both the vendor and the executable rows it names.
        HttpResponse<String> response = call("POST", "/customrule", RULE, "{\"appRuleType\":3,\"vendorName\":\"Rule Corp\",\"productName\":\"Rule Tool\",\"fileName\":\"rule.exe\"}");
        assertEquals(200, response.statusCode(), response.body());
        JSONObject details = new JSONObject(response.body()).getJSONObject("ruleDetails");
        assertEquals("rule.exe", details.getString("fileName"));
        assertEquals(vendorId("Rule Corp"), details.getLong("vendorID"));
        assertEquals(HostTestSupport.rows("SELECT EXECUTABLE_ID FROM ACPExecutableDetails WHERE FILE_NAME = 'rule.exe'").get(0).getLong("EXECUTABLE_ID"),
                details.getLong("executableID"));
        // Exactly one custom rule relation row exists with this repo type and creator.
        assertEquals(1, HostTestSupport.rows("SELECT * FROM RepoToCustomRulesRel WHERE REPO_TYPE = 13 AND CREATED_BY = 2").size());

        JSONArray executables = new JSONObject(call("GET", "/appruletypes/3?startIndex=0&limit=10&searchStr=rule.exe", REPO, null).body())
                .getJSONArray("applicationRules");
        assertEquals("Rule Corp", executables.getJSONObject(0).getJSONObject("ruleDetails").getString("vendorName"));
    }

    @Test
    void listsCustomGroupsForTheModule() throws Exception {
        long free = HostTestSupport.customGroupWithNewComputer("Cg-Free");
        long associated = HostTestSupport.customGroupWithNewComputer("Cg-Associated");
        HostTestSupport.deployAppGroupWithBlockMessage(associated, 1, addGroup("Cg-AppGroup", 0, "[{\"appRuleType\":5,\"folderPaths\":[\"C:\\\\Cg\"]}]"));

        // Order-sensitive: the associated group is listed before the free one.
        JSONArray all = new JSONArray(call("GET", "/customgroups?searchStr=Cg-", "application/getCustomGroups.v1+json", null).body());
        assertEquals("[" + associated + "," + free + "]", ids(all, "customGroupID").toString());
        assertEquals(1, all.getJSONObject(0).getInt("cgCategory"));
        // With exACG=true, the group that already has a deployment is left out.
        JSONArray unassociated = new JSONArray(call("GET", "/customgroups?searchStr=Cg-&exACG=true", "application/getCustomGroups.v1+json", null).body());
        assertEquals("[" + free + "]", ids(unassociated, "customGroupID").toString());
    }

    @Test
    void answersAndClosesTheUiFlags() throws Exception {
        String status = "application/appGrpNameChangeMsgStatus.v1+json";
        // The flag starts off and is switched on only by the parameter row inserted below.
        assertEquals("{\"showAppGrpNameChangeMsg\":false}", call("GET", "/appGrpNameChangeMsg", status, null).body());
        // the host asks for the message after renaming app groups
        HostTestSupport.sql("INSERT INTO SyMParameter (PARAM_NAME, PARAM_VALUE) VALUES ('isAppGrpNameChangeMsgNeed', 'true')");
        assertEquals("{\"showAppGrpNameChangeMsg\":true}", call("GET", "/appGrpNameChangeMsg", status, null).body());
        // The PUT closes the message, so the next GET answers false.
        assertEquals("{\"appGrpNameChangeMsgStatus\":true}", call("PUT", "/appGrpNameChangeMsg", status, null).body());
        assertEquals("{\"showAppGrpNameChangeMsg\":false}", call("GET", "/appGrpNameChangeMsg", status, null).body());

        assertEquals("{\"isModuleRenderable\":true}", call("GET", "/isModuleRenderable?taskID=1", "application/isModuleRenderable.v1+json", null).body());

        assertEquals("false", call("GET", "/macpromo", "application/json", null).body());
        // the promotion is switched on for this server
        HostTestSupport.sql("INSERT INTO AppCtrlParams (PARAM_NAME, PARAM_VALUE) VALUES ('ACP_MAC_PROMO', 'true')");
        assertEquals("true", call("GET", "/macpromo", "application/json", null).body());
        // The POST answers false, and the GET after it shows the promotion switched off.
        assertEquals("false", call("POST", "/macpromo", "application/json", null).body());
        assertEquals("false", call("GET", "/macpromo", "application/json", null).body());
    }

    @Test
    void aCreateThatFailsWhileAddingItsRulesLeavesNoGroupBehind() throws Exception {
        // The valid vendor rule comes before a rule of type 7, so the failure happens after the
        // group row has been written.
        String rules = "[{\"appRuleType\":1,\"verifiedAppRepoIDs\":[" + vendorId("BitTorrent Inc") + "]},{\"appRuleType\":7,\"verifiedAppRepoIDs\":[1]}]";
        HttpResponse<String> response = call("POST", "/appgroups", ADD, "{\"appGroupName\":\"Half-G\",\"appGroupType\":0,\"description\":\"d\",\"addedRules\":" + rules + "}");
        // the group row is written before the unknown rule type fails; the transaction takes it back
        assertEquals(500, response.statusCode());
        assertEquals(0, HostTestSupport.rows("SELECT APP_GROUP_ID FROM ApplicationGroupDetails WHERE GROUP_NAME = 'Half-G'").size());
    }

    @Test
    void refusesAnAppGroupWithoutNameRulesOrAPrimaryType() throws Exception {
        String rules = "[{\"appRuleType\":5,\"folderPaths\":[\"C:\\\\X\"]}]";
        // An empty name is refused with 406 and this description.
        HttpResponse<String> noName = call("POST", "/appgroups", ADD, "{\"appGroupName\":\"\",\"appGroupType\":0,\"addedRules\":" + rules + "}");
        assertEquals(406, noName.statusCode());
        assertEquals("Name should not be empty", new JSONObject(noName.body()).getString("error_description"));
        // A body with no addedRules is refused with 406 as well.
        HttpResponse<String> noRules = call("POST", "/appgroups", ADD, "{\"appGroupName\":\"Bad-NoRules\",\"appGroupType\":0}");
        assertEquals(406, noRules.statusCode());
        // appGroupType 3 is refused with 403.
        assertEquals(403, call("POST", "/appgroups", ADD, "{\"appGroupName\":\"Bad-Priv\",\"appGroupType\":3,\"addedRules\":" + rules + "}").statusCode());
        // Neither named attempt left a row behind.
        assertEquals(0, HostTestSupport.rows("SELECT * FROM ApplicationGroupDetails WHERE GROUP_NAME LIKE 'Bad-%'").size());
    }

    @Test
    void refusesAnUpdateWithoutChangeAndOperationsOnUnknownGroups() throws Exception {
        long id = addGroup("Same-G", 0, "[{\"appRuleType\":5,\"folderPaths\":[\"C:\\\\Same\"]}]");
        // Resending the same name and description with no rule changes answers 304.
        assertEquals(304, call("PUT", "/appgroups/" + id, UPDATE, "{\"appGroupName\":\"Same-G\",\"description\":\"d\"}").statusCode());
        // An ID with no app group behind it answers 400 for update, read and delete.
        assertEquals(400, call("PUT", "/appgroups/987654", UPDATE, "{\"appGroupName\":\"x\"}").statusCode());
        assertEquals(400, call("GET", "/appgroups/987654", "application/getAppGroupRules.v1+json", null).statusCode());
        assertEquals(400, call("PUT", "/appgroups/delete/987654", DELETE, null).statusCode());
    }

    @Test
    void refusesToDeleteAnAppGroupAPolicyUses() throws Exception {
        long id = addGroup("Used-G", 0, "[{\"appRuleType\":5,\"folderPaths\":[\"C:\\\\Used\"]}]");
        HostTestSupport.deployAppGroupWithBlockMessage(HostTestSupport.customGroupWithNewComputer("Used-CG"), 1, id);
        HttpResponse<String> response = call("PUT", "/appgroups/delete/" + id, DELETE, null);
        // The refusal names the message key, and the app group row stays.
        assertEquals(403, response.statusCode());
        assertEquals("acp.appgroup.delete.block_assoc_appgroup", new JSONObject(response.body()).getString("error_description"));
        assertEquals(1, HostTestSupport.rows("SELECT * FROM ApplicationGroupDetails WHERE APP_GROUP_ID = " + id).size());
    }

    @Test
    void refusesADuplicateOrInvalidCustomRule() throws Exception {
        String vendor = "{\"appRuleType\":1,\"vendorName\":\"Twice Corp\",\"isVerified\":true}";
        assertEquals(200, call("POST", "/customrule", RULE, vendor).statusCode());
        // The same vendor body posted twice is refused the second time with 409.
        assertEquals(409, call("POST", "/customrule", RULE, vendor).statusCode());
        // A hash rule with teamID, bundleID and hashType 2 is refused with 403 and writes no hash
        // row.
        HttpResponse<String> invalid = call("POST", "/customrule", RULE,
                "{\"appRuleType\":4,\"fileName\":\"x.exe\",\"sha256Hash\":\"ab\",\"teamID\":\"T\",\"bundleID\":\"B\",\"hashType\":2}");
        assertEquals(403, invalid.statusCode());
        assertEquals(0, HostTestSupport.rows("SELECT * FROM ACPFileHashDetails WHERE FILE_NAME = 'x.exe'").size());
    }
}
