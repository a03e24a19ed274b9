/*
 * Checks the report views under /views/{viewName} against one computer's data, built once in
 * setup. That data is a scan of two executables, two agent events, a store-app scan and the
 * block-list app group deployed to a static custom group holding the computer. Helpers post agent
 * data, fetch a view's rows array, look up a product's PRODUCT_VENDOR_ID by name and require a
 * single row. One test also adds requests, elevations, discovery data and a gray-list approval,
 * then removes the approval again.
 */
package com.me.smp.applicationcontrol.core.webclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.sym.server.admin.SoMHandler;
import com.me.smp.applicationcontrol.HostTestSupport;
import java.net.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The report views at /views/{viewName}, fed by a scan, events and a deployment of one computer. */
class ReportViewsTest {
    private static final String NOTEPAD = "{\"FN\":\"notepad.exe\",\"VN\":\"Microsoft\",\"PN\":\"Windows\",\"CN\":\"Microsoft\",\"SH\":\"aa11\",\"IV\":1,\"FUP\":\"C:\\\\Windows\\\\notepad.exe\",\"SN\":\"S1\",\"ICN\":\"MS CA\"}";
    private static final String TOOL = "{\"FN\":\"tool.exe\",\"VN\":\"Acme\",\"PN\":\"Toolbox\",\"CN\":\"Acme\",\"SH\":\"bb22\",\"IV\":0,\"FUP\":\"C:\\\\Acme\\\\tool.exe\",\"SN\":\"S2\",\"ICN\":\"Acme CA\"}";
    /**
     * The computer, custom group and app group ids are set in setup and read by every test.
     */
    private static long computer;
    private static long customGroup;
    private static long appGroup;

    @BeforeAll
    static void scanEventsAndDeployment() throws Exception {
        HostTestSupport.enableAddonAsHostWouldAfterLicensing();
        computer = SoMHandler.getInstance().addComputer("PC-REPORT", "CORP", 1L, 1);
        // The custom group is created with the computer in it before any agent data arrives.
        customGroup = HostTestSupport.customGroup("Report-Group", "CORP", computer);
        agent("appctrl-new-scan-data&computer=PC-REPORT&domain=CORP", "{\"RI\":" + computer + ",\"ARP\":[" + NOTEPAD + "," + TOOL + "]}");
        // tool.exe blocked, notepad.exe elevated
        agent("appctrl-new-event-data&resourceid=" + computer, "{\"RI\":" + computer + ",\"AER\":[{\"ETI\":1,\"ET\":1700000000000,\"ED\":" + TOOL
                + "},{\"ETI\":2,\"ET\":1700000100000,\"ED\":" + NOTEPAD + "}]}");
        // The store-app scan reports one app, with display name Calculator.
        agent("appctrl-new-storeapp-scan-data&resourceid=" + computer, "{\"RI\":" + computer
                + ",\"ASA\":[{\"PFAN\":\"Microsoft.Calc_8wekyb\",\"DN\":\"Calculator\",\"NM\":\"Microsoft.WindowsCalculator\",\"PUB\":\"CN=Microsoft\"}]}");
        // A single wait on the scan queue comes before the deployment reads the posted data.
        HostTestSupport.awaitQueues("appctrl-scan-data");
        appGroup = HostTestSupport.blockListAppGroup();
        HostTestSupport.deployAppGroup(customGroup, appGroup);
    }

    private static void agent(String action, String body) throws Exception {
        // A non-200 status fails setup at once, before later views read incomplete data.
        assertEquals(200, HostTestSupport.call("POST", "/appctrl?actionToCall=" + action, "application/json", body).statusCode());
    }

    private static JSONArray rows(String viewAndParameters) throws Exception {
        HttpResponse<String> response = HostTestSupport.call("GET", "/views/" + viewAndParameters, null, null);
        assertEquals(200, response.statusCode(), response.body());
        // The view's JSON must hold a rows array; otherwise getJSONArray throws.
        return new JSONObject(response.body()).getJSONArray("rows");
    }

    private static long productVendorId(String productName) throws Exception {
        // get(0) throws if the named product was not scanned.
        return HostTestSupport.rows("SELECT r.PRODUCT_VENDOR_ID FROM ACPProductVendorRel r JOIN ACPProductDetails p ON p.PRODUCT_ID = r.PRODUCT_ID WHERE p.PRODUCT_NAME = '"
                + productName + "'").get(0).getLong("PRODUCT_VENDOR_ID");
    }

    private static JSONObject only(JSONArray rows) {
        // The rows are passed as the message, so a wrong count shows what came back.
        assertEquals(1, rows.length(), rows.toString());
        return rows.getJSONObject(0);
    }

    @Test
    void blockListAndPrivilegeViewsCountEachProductOnItsComputers() throws Exception {
        // Only the tool product is listed, on one computer. Its IV of 0 shows as Uncertified.
        JSONObject blocked = only(rows("BlockListApplications"));
        assertEquals("Toolbox", blocked.getString("ACPProductDetails.PRODUCT_NAME"));
        assertEquals("Acme", blocked.getString("ACPVendorDetails.VENDOR_NAME"));
        assertEquals("tool.exe", blocked.getString("ACPFileHashDetails.FILE_NAME"));
        assertEquals("Uncertified", blocked.getString("IS_VERIFIED"));
        assertEquals(1, blocked.getInt("COUNT"));

        // isVerified 0 matches how tool.exe was posted; filtersNarrowTheViews shows that
        // isVerified 1 gives no row.
        JSONObject where = only(rows("ResourceBlockListApplications?isVerified=0&productVendorID=" + productVendorId("Toolbox")));
        assertEquals("PC-REPORT", where.getString("Resource.NAME"));
        // the last block time, as text
        assertTrue(where.getString("EVENT_TIME").contains("2023"), where.toString());

        JSONObject system = only(rows("BlockListSystems"));
        assertEquals("PC-REPORT", system.getString("Resource.NAME"));
        assertEquals(1, system.getInt("COUNT"));

        // The elevated notepad.exe belongs to product Windows, and its IV of 1 shows as Certified.
        JSONObject elevated = only(rows("TopPrivilegeApplicationDetails"));
        assertEquals("Windows", elevated.getString("ACPProductDetails.PRODUCT_NAME"));
        assertEquals("Certified", elevated.getString("IS_VERIFIED"));
        assertEquals(1, elevated.getInt("COUNT"));
    }

    @Test
    void repositoryViewsListWhatTheScanFound() throws Exception {
        JSONArray products = rows("NetworkProductRepository");
        // Both scanned products are listed, Toolbox first and then Windows.
        assertEquals(2, products.length());
        assertEquals("Toolbox", products.getJSONObject(0).getString("ACPProductDetails.PRODUCT_NAME"));
        assertEquals("Uncertified", products.getJSONObject(0).getString("IS_VERIFIED"));
        assertEquals("Windows", products.getJSONObject(1).getString("ACPProductDetails.PRODUCT_NAME"));
        assertEquals("Certified", products.getJSONObject(1).getString("IS_VERIFIED"));

        // Only bb22, the executable posted with IV 0, lacks a valid certificate.
        assertEquals("bb22", only(rows("ExecutableWithoutValidCertificateReport")).getString("ACPFileHashDetails.SHA256_HASH"));
        assertEquals("Calculator", only(rows("DiscoveredStoreApp")).getString("StoreAppRepo.DISPLAY_NAME"));
        // no rule of the block list names either product; unknown team and bundle shown as --
        JSONArray unassociated = rows("UnassociatedProduct");
        assertEquals(2, unassociated.length());
        // Only the first row's bundle is checked.
        assertEquals("--", unassociated.getJSONObject(0).getString("ACPProductDetails.BUNDLE_ID"));

        JSONObject scanned = only(rows("AppCtrlScanSystems"));
        assertEquals("PC-REPORT", scanned.getString("Resource.NAME"));
        // The one deployment to the computer's group gives a count of 1.
        assertEquals(1, scanned.getInt("ASSOCIATED_POLICY_COUNT"));
        // appRuleType 2 is paired with a product-vendor id here, as in the gray-list approval
        // below.
        assertEquals("PC-REPORT", only(rows("ApplicationResource?appRuleType=2&appRuleID=" + productVendorId("Toolbox") + "&customGroupID=" + customGroup))
                .getString("Resource.NAME"));
    }

    @Test
    void deploymentViewsShowTheGroupItsAppGroupAndItsComputers() throws Exception {
        JSONObject managed = only(rows("AppCtrlManagedCGs"));
        assertEquals("Report-Group", managed.getString("Resource.NAME"));
        // The group's category, mode, app-group count and computer count are each read as text or
        // numbers from the same row.
        assertEquals("Group static", managed.getString("CustomGroup.GROUP_CATEGORY"));
        assertEquals("Strict mode", managed.getString("FLEX"));
        assertEquals(1, managed.getInt("COUNT"));
        assertEquals(1, managed.getInt("COMPUTERCOUNT"));

        JSONObject summary = only(rows("ACPPolicySummary?customGroupId=" + customGroup));
        assertEquals("Block list", summary.getString("ApplicationGroupDetails.GROUP_TYPE"));
        // The summary's link ends with the deployed app group's id.
        assertEquals("/webclient#/uems/appcontrol/manage/appgroup/summary/" + appGroup,
                summary.getJSONObject("ApplicationGroupDetails.GROUP_NAME_PAYLOAD").getString("redirectLink"));

        JSONArray vendors = rows("CGDeployedVendorDetails?customGroupID=" + customGroup);
        // Nine vendor rows are listed for the deployed group, and each one must be Certified.
        assertEquals(9, vendors.length());
        for (int i = 0; i < vendors.length(); i++) {
            assertEquals("Certified", vendors.getJSONObject(i).getString("VERIFICATION_STATUS"));
        }
        JSONArray storeApps = rows("CGDeployedDefaultStoreAppDetails?appGroupID=" + appGroup);
        assertEquals(2, storeApps.length());
        // Only the first store app's check box is checked for being enabled.
        assertFalse(storeApps.getJSONObject(0).getJSONObject("checkbox_PAYLOAD").getBoolean("isDisabled"));

        // The agent has reported no policy status yet, so the computer stays In progress.
        assertEquals("In progress", only(rows("AppCtrlCGComputerSummary?cgCategory=1&customGroupID=" + customGroup)).getString("STATUS"));
    }

    @Test
    void requestGrayListDiscoveryAndElevationViewsShowWhatTheAgentAndTheGrayListMade() throws Exception {
        // The request's reason, need it, is used later to find its REQUEST_ID.
        agent("appctrl-new-request-access&resourceid=" + computer, "{\"RI\":" + computer + ",\"ARA\":[{\"ED\":" + TOOL + ",\"RTY\":1,\"RR\":\"need it\"}]}");
        // by a user the host does not know, with no reason given
        agent("appctrl-elevated-apps&resourceid=" + computer, "{\"RESOURCE_ID\":" + computer + ",\"USERS\":[{\"UID\":7,\"UN\":\"jdoe\",\"DU\":1,\"DON\":\"CORP\"}],"
                + "\"ELEVATEDAPPS\":[" + new JSONObject(NOTEPAD).put("UID", 7).put("REASON", "") + "]}");
        // no discovery configuration: the computer's remediation status stays unset
        agent("discovery-and-remediation-data&resourceid=" + computer, "{\"RI\":" + computer + ",\"AU\":[{\"AN\":\"jdoe\",\"SID\":\"S-1\",\"DON\":\"CORP\",\"FUN\":\"J Doe\",\"BI\":false}]}");
        String defaultGroup = "/api/1.0/graylist/appgroups/defaultappgroup";
        String resource = "{\"appGroupType\":0,\"platformID\":1,\"defaultGroupResource\":{\"resourceID\":" + customGroup + ",\"cgCategory\":1},";
        // Approving the Windows product creates a gray-list default app group for the custom
        // group, and the response returns its id as appGroupId.
        HttpResponse<String> approved = HostTestSupport.call("POST", defaultGroup, "application/approveApplicationToDefaultAppGroup.v1+json",
                resource + "\"addedRules\":[{\"appRuleType\":2,\"verifiedAppRepoIDs\":[" + productVendorId("Windows") + "]}]}");
        assertEquals(200, approved.statusCode(), approved.body());
        // The request, policy-status and internal listener queues are all drained before the views
        // are read.
        HostTestSupport.awaitQueues("appctrl-request-access", "appctrl-policy-status", "acp-internal-listener-queue");

        long request = HostTestSupport.rows("SELECT REQUEST_ID FROM AppCtrlResourceRequest WHERE REQUEST_REASON = 'need it'").get(0).getLong("REQUEST_ID");
        // The request row holds only the request id, under both CHECKBOX and Action.
        assertEquals(new JSONObject().put("CHECKBOX", request).put("Action", request).toString(), only(rows("ACPRequest")).toString());
        long grayGroup = new JSONObject(approved.body()).getLong("appGroupId");
        // The gray-list row's check box holds the gray group, while its Action holds the custom
        // group.
        assertEquals(new JSONObject().put("CHECKBOX", grayGroup).put("Action", customGroup).toString(), only(rows("AppCtrlGreyList")).toString());
        // an export leaves out the check boxes and actions
        assertTrue(only(rows("ACPRequest?isExport=true")).isEmpty());
        assertTrue(only(rows("AppCtrlGreyList?isExport=true")).isEmpty());
        assertEquals("Text not configured", only(rows("DiscoveryAndRemediationStatus")).getString("ACPAdminUserComputerMappingRel.STATUS"));
        JSONObject elevated = only(rows("ElevatedApps"));
        assertEquals("notepad.exe", elevated.getString("ACPExecutableDetails.FILE_NAME"));
        assertEquals("aa11", elevated.getString("ACPFileHashDetails.SHA256_HASH"));
        assertEquals("C:\\Windows\\notepad.exe", elevated.getString("ACPResourceExecutableList.FILE_PATH"));
        // The empty REASON that was posted is shown as --.
        assertEquals("--", elevated.getString("ElevatedApplications.ELEVATED_REASON"));
        assertEquals("UNKNOWN", elevated.getString("USER_NAME"));
        assertEquals("PC-REPORT", elevated.getString("COMPUTER_NAME"));

        // the other views see the report group's policy as before: the approved app taken out again deletes the default group
        long rule = HostTestSupport.rows("SELECT APP_RULE_ID FROM ACPApplicationGroupToRulesRel WHERE APP_GROUP_ID = " + grayGroup).get(0).getLong("APP_RULE_ID");
        HostTestSupport.call("PUT", defaultGroup, "application/removeApplicationFromDefaultAppGroup.v1+json",
                resource + "\"removedRules\":[{\"appRuleType\":2,\"appRuleIDs\":[" + rule + "]}]}");
        // This waits until the removal has been processed before the test ends.
        HostTestSupport.awaitQueues("acp-internal-listener-queue");
    }

    @Test
    void filtersNarrowTheViews() throws Exception {
        // Neither product is associated, which agrees with the two rows of UnassociatedProduct.
        assertEquals(0, rows("NetworkProductRepository?associationFilter=associated").length());
        assertEquals(2, rows("NetworkProductRepository?associationFilter=unassociated").length());
        assertEquals(0, rows("NetworkProductRepository?platformFilter=2").length());
        assertEquals(0, rows("ResourceBlockListApplications?isVerified=1&productVendorID=" + productVendorId("Toolbox")).length());
        // The deployment puts the scanned computer under monitoring, so only the monitored filter
        // finds it.
        assertEquals(1, rows("AppCtrlScanSystems?policyStatusFilter=monitored").length());
        assertEquals(0, rows("AppCtrlScanSystems?policyStatusFilter=unmonitored").length());
    }
}
