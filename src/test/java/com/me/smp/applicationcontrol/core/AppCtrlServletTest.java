/*
 * Posts agent payloads to the /appctrl servlet and checks the rows that the handlers write.
 * actionToCall chooses the handler, and resourceid, or computer plus domain, names the computer.
 * Most posts are processed from queues, so tests wait on the matching queue (scan data, policy
 * status or request access) before querying; the temporary-access check is answered in the reply
 * itself. Payloads come in short-key forms (RI, ARP, FN, SH) and long-key forms (resource_id,
 * file_name, sha256_hash), and both are covered. exeNames joins a computer's executable list
 * through the hash tables to give sorted file names, and most assertions compare against it.
 */
package com.me.smp.applicationcontrol.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.sym.server.admin.SoMHandler;
import com.me.smp.applicationcontrol.HostTestSupport;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Agent posts to /appctrl, through the queues to the tables the handlers write. */
class AppCtrlServletTest {
    /**
     * Queue names the tests wait on after posting the matching kind of data.
     */
    private static final String SCAN_Q = "appctrl-scan-data";
    private static final String STATUS_Q = "appctrl-policy-status";
    private static final String REQUEST_Q = "appctrl-request-access";

    @BeforeAll
    static void addOnOn() throws Exception {
        HostTestSupport.enableAddonAsHostWouldAfterLicensing();
    }

    private static HttpResponse<String> post(String query, Object body) throws Exception {
        // Takes any Object and sends its toString, so JSON objects, a bare policy id and a plain
        // string can all be posted.
        return HostTestSupport.call("POST", "/appctrl?" + query, "application/json", body.toString());
    }

    private static long computer(String name) throws Exception {
        // Adds a managed computer for customer 1 in domain CORP and returns its resource id.
        return SoMHandler.getInstance().addComputer(name, "CORP", 1L, 1);
    }

    private static List<JSONObject> rows(String sql) throws Exception {
        return HostTestSupport.rows(sql);
    }

    private static JSONObject exe(String fileName, String hash) {
        // IV defaults to 1; a test that needs an unverified executable overrides it with 0.
        return new JSONObject().put("FN", fileName).put("VN", "Contoso").put("PN", "Contoso Tools").put("CN", "Contoso Ltd").put("SH", hash).put("IV", 1);
    }

    /** File names of the executables the computer is recorded to have. */
    private static String exeNames(long pc) throws Exception {
        // ORDER BY 1 sorts by file name, and a JSONArray of rows serialises as
        // [{"FILE_NAME":...}], so whole lists compare as strings. A computer with no executables
        // gives "[]".
        return new JSONArray(rows("SELECT h.FILE_NAME FROM ACPResourceExecutableList r JOIN ACPHashExeProductVendorRel x"
                + " ON x.HASH_EXE_PROD_VENDOR_ID = r.HASH_EXE_PROD_VENDOR_ID JOIN ACPFileHashDetails h ON h.FILE_HASH_ID = x.FILE_HASH_ID"
                + " WHERE r.RESOURCE_ID = " + pc + " ORDER BY 1")).toString();
    }

    /** An AppGroup policy deployed to a new custom group holding the computer. */
    private static long appGroupPolicy(long pc, String groupName) throws Exception {
        // Creates a new custom group holding the computer and deploys the block-list app group to
        // it with category 1.
        return HostTestSupport.deployAppGroupWithBlockMessage(HostTestSupport.customGroup(groupName, "CORP", pc), 1, HostTestSupport.blockListAppGroup());
    }

    private static JSONObject policyStatus(long pc, long policy, long modifiedTime) {
        // One policy entry with its modified time, in the long-key form the deployment-data
        // handler reads.
        return new JSONObject().put("resource_id", pc)
                .put("policies", new JSONArray().put(new JSONObject().put("policy_id", policy).put("policy_modified_time", modifiedTime)));
    }

    // A running-process scan, the computer found by name and domain
    @Test
    void scanOfRunningProcessesIsStoredForTheComputerNamedInThePost() throws Exception {
        long pc = computer("PC-SCAN");
        // Only this executable carries FUP, so only its row may have a FILE_PATH, as the query
        // below shows.
        JSONObject notepad = exe("notepad.exe", "a1a1").put("FUP", "C:\\Windows\\notepad.exe").put("SN", "SN-SCAN").put("ICN", "Contoso CA");
        JSONObject unsigned = exe("tool.exe", "b2b2").put("IV", 0).put("SN", "SN-UNVERIFIED").put("ICN", "Self");

        // The computer is given by name and domain rather than by resourceid.
        assertEquals(200, post("actionToCall=appctrl-new-scan-data&computer=PC-SCAN&domain=CORP", new JSONObject().put("RI", pc).put("ARP", new JSONArray().put(notepad).put(unsigned))).statusCode());
        HostTestSupport.awaitQueues(SCAN_Q);

        assertEquals("[{\"FILE_NAME\":\"notepad.exe\"},{\"FILE_NAME\":\"tool.exe\"}]", exeNames(pc));
        assertEquals("C:\\Windows\\notepad.exe", rows("SELECT FILE_PATH FROM ACPResourceExecutableList WHERE FILE_PATH IS NOT NULL AND RESOURCE_ID = " + pc).get(0).getString("FILE_PATH"));
        // The scan leaves a scan-status row with the value 228.
        assertEquals(228, rows("SELECT SCAN_STATUS_ID FROM AppCtrlClientScanStatus WHERE RESOURCE_ID = " + pc).get(0).getInt("SCAN_STATUS_ID"));
        // an unverified certificate in the same scan is stored too, as unverified
        assertEquals("[{\"SERIAL_NUMBER\":\"SN-SCAN\",\"IS_VERIFIED\":1,\"ISSUER_COMMON_NAME\":\"Contoso CA\"},{\"SERIAL_NUMBER\":\"SN-UNVERIFIED\",\"IS_VERIFIED\":0,\"ISSUER_COMMON_NAME\":\"Self\"}]",
                new JSONArray(rows("SELECT SERIAL_NUMBER, IS_VERIFIED, ISSUER_COMMON_NAME FROM CertificateRepo WHERE SERIAL_NUMBER LIKE 'SN-%' ORDER BY 1")).toString());
    }

    // Running-process scans, short and long form, whose first entry names its parent executable
    @Test
    void scansWithParentExecutablesStoreEveryAppForTheComputerAndTheParentLinks() throws Exception {
        long shortPc = computer("PC-PARENT-SHORT");
        // PED nests the parent executable inside the child's record. The parent is stored as one
        // of the computer's executables, which is why three names are expected from two entries.
        post("actionToCall=appctrl-new-scan-data&resourceid=" + shortPc, new JSONObject().put("RI", shortPc).put("ARP", new JSONArray()
                .put(exe("child-s.exe", "c1c1").put("PED", exe("parent-s.exe", "p1p1"))).put(exe("alone-s.exe", "d1d1"))));
        long longPc = computer("PC-PARENT-LONG");
        // The long form uses single-quoted JSON, which org.json's parser accepts.
        post("actionToCall=appctrl-scan-data&resourceid=" + longPc, new JSONObject("{'resource_id':" + longPc + ",'resourcetorunningprocess':["
                + "{'file_name':'child-l.exe','vendor_name':'Contoso','product_name':'Contoso Tools','company_name':'Contoso Ltd','sha256_hash':'c2c2',"
                + "'parent_exe_details':{'file_name':'parent-l.exe','vendor_name':'Contoso','product_name':'Contoso Tools','company_name':'Contoso Ltd','sha256_hash':'p2p2'}},"
                + "{'file_name':'alone-l.exe','vendor_name':'Contoso','product_name':'Contoso Tools','company_name':'Contoso Ltd','sha256_hash':'d2d2'}]}"));
        long macPc = computer("PC-PARENT-MAC");
        // The mac form puts its entries under AMRP.
        post("actionToCall=appctrl-mac-scan-data&resourceid=" + macPc, new JSONObject().put("RI", macPc).put("AMRP", new JSONArray()
                .put(exe("child-m", "c4m4").put("PED", exe("parent-m", "p4m4")))));
        HostTestSupport.awaitQueues(SCAN_Q);

        assertEquals("[{\"FILE_NAME\":\"alone-s.exe\"},{\"FILE_NAME\":\"child-s.exe\"},{\"FILE_NAME\":\"parent-s.exe\"}]", exeNames(shortPc));
        assertEquals("[{\"FILE_NAME\":\"alone-l.exe\"},{\"FILE_NAME\":\"child-l.exe\"},{\"FILE_NAME\":\"parent-l.exe\"}]", exeNames(longPc));
        assertEquals("[{\"FILE_NAME\":\"child-m\"},{\"FILE_NAME\":\"parent-m\"}]", exeNames(macPc));
        // Each link is rendered with || as "child < parent", and only links whose child hash
        // belongs to this test are selected.
        assertEquals("[{\"LINK\":\"child-l.exe < parent-l.exe\"},{\"LINK\":\"child-m < parent-m\"},{\"LINK\":\"child-s.exe < parent-s.exe\"}]", new JSONArray(rows(
                "SELECT c.FILE_NAME || ' < ' || p.FILE_NAME AS LINK FROM ACPChildProcessApplications l"
                + " JOIN ACPHashExeProductVendorRel cx ON cx.HASH_EXE_PROD_VENDOR_ID = l.CHILD_HASH_EXE_PROD_VENDOR_ID JOIN ACPFileHashDetails c ON c.FILE_HASH_ID = cx.FILE_HASH_ID"
                + " JOIN ACPHashExeProductVendorRel px ON px.HASH_EXE_PROD_VENDOR_ID = l.PARENT_HASH_EXE_PROD_VENDOR_ID JOIN ACPFileHashDetails p ON p.FILE_HASH_ID = px.FILE_HASH_ID"
                + " WHERE c.SHA256_HASH IN ('c1c1', 'c2c2', 'c4m4') ORDER BY 1")).toString());
    }

    @Test
    void longKeyMacStoreAppEventAndDriverFormsReachTheirTables() throws Exception {
        long pc = computer("PC-FORMS");
        // Long-key installed-applications payload.
        JSONObject longKeys = new JSONObject().put("resource_id", pc).put("resourcetoinstalledapplication", new JSONArray()
                .put(new JSONObject().put("file_name", "setup.exe").put("vendor_name", "Contoso").put("sha256_hash", "b2b2")));
        post("actionToCall=appctrl-installedapps-data&resourceid=" + pc, longKeys);
        JSONObject safari = new JSONObject().put("FN", "Safari").put("VN", "Apple").put("TI", "APPLE1").put("PN", "Safari").put("BI", "com.apple.Safari").put("SH", "c3c3");
        // One mac event with ETI 2 and a millisecond time. The assertions expect the event row to
        // carry platform 2, event type 2 and that exact time.
        post("actionToCall=appctrl-mac-event-data&resourceid=" + pc, new JSONObject().put("RI", pc)
                .put("AMER", new JSONArray().put(new JSONObject().put("ETI", 2).put("ET", 1700000000000L).put("ED", safari))));
        // The store app is keyed by PFAN, and DN becomes its DISPLAY_NAME.
        post("actionToCall=appctrl-new-storeapp-scan-data&resourceid=" + pc, new JSONObject().put("RI", pc)
                .put("ASA", new JSONArray().put(new JSONObject().put("PFAN", "Contoso.Notes_8wekyb").put("DN", "Notes"))));
        // ADS and FDAS become DRIVER_INSTALLATION_STATUS and FULL_DISK_STATUS.
        post("actionToCall=appctrl-driver-status&resourceid=" + pc, new JSONObject().put("RI", pc).put("ADS", true).put("FDAS", false));
        HostTestSupport.awaitQueues(SCAN_Q);

        // The event's executable is added to the computer's list alongside the installed one.
        assertEquals("[{\"FILE_NAME\":\"Safari\"},{\"FILE_NAME\":\"setup.exe\"}]", exeNames(pc));
        List<JSONObject> events = rows("SELECT e.PLATFORM_ID, e.EVENT_TYPE_ID, e.EVENT_TIME FROM ACPEventReport e"
                + " JOIN ACPResourceExecutableList r ON r.RESOURCE_EXE_MAP_ID = e.RESOURCE_EXE_MAP_ID WHERE r.RESOURCE_ID = " + pc);
        assertEquals(1, events.size());
        assertEquals(2, events.get(0).getInt("PLATFORM_ID"));
        assertEquals(2, events.get(0).getInt("EVENT_TYPE_ID"));
        assertEquals(1700000000000L, events.get(0).getLong("EVENT_TIME"));
        assertEquals("Notes", rows("SELECT s.DISPLAY_NAME FROM StoreAppRepo s JOIN ResourceStoreAppList l ON l.STOREAPP_ID = s.STOREAPP_ID"
                + " WHERE l.RESOURCE_ID = " + pc).get(0).getString("DISPLAY_NAME"));
        JSONObject driver = rows("SELECT * FROM ACPMacDriverInstStatus WHERE RESOURCE_ID = " + pc).get(0);
        assertTrue(driver.getBoolean("DRIVER_INSTALLATION_STATUS"));
        assertEquals(false, driver.getBoolean("FULL_DISK_STATUS"));
    }

    @Test
    void scanOfMoreThan250AppsIsSplitIntoBatchesAndKeepsEveryApp() throws Exception {
        long pc = computer("PC-BATCH");
        JSONArray apps = new JSONArray();
        // 260 entries pass the 250-app size named in the test, so more than one batch is needed,
        // and all 260 rows must still arrive.
        for (int i = 0; i < 260; i++) {
            apps.put(exe("tool" + i + ".exe", "batch" + i));
        }
        post("actionToCall=appctrl-new-installedapps-data&resourceid=" + pc, new JSONObject().put("RI", pc).put("AIA", apps));
        HostTestSupport.awaitQueues(SCAN_Q);

        assertEquals(260, rows("SELECT * FROM ACPResourceExecutableList WHERE RESOURCE_ID = " + pc).size());
    }

    @Test
    void postsAreRefusedWithBadNamesOrNoCustomerOnMsp() throws Exception {
        long pc = computer("PC-REFUSE");
        JSONObject scan = new JSONObject().put("RI", pc).put("ARP", new JSONArray().put(exe("refused.exe", "d4d4")));
        // Computer name holding an encoded path (..%2F), refused.
        assertEquals(403, post("actionToCall=appctrl-new-scan-data&computer=..%2Fetc&domain=CORP", scan).statusCode());
        // resourceid with an encoded colon and suffix appended, refused.
        assertEquals(403, post("actionToCall=appctrl-new-scan-data&resourceid=" + pc + "%3A1", scan).statusCode());
        // Computer name without a domain, refused.
        assertEquals(403, post("actionToCall=appctrl-new-scan-data&computer=PC-REFUSE", scan).statusCode());
        // Unknown action, refused.
        assertEquals(403, post("actionToCall=appctrl-unknown-data&resourceid=" + pc, scan).statusCode());
        // MSP edition with no customer given, refused.
        System.setProperty("host.edition", "MSP");
        try {
            assertEquals(403, post("actionToCall=appctrl-new-scan-data&resourceid=" + pc, scan).statusCode());
        } finally {
            // Cleared in finally, so the edition setting cannot leak into other tests even when
            // the assertion fails.
            System.clearProperty("host.edition");
        }
        // Waits anyway, so a scan queued by mistake would still show up in the check below.
        HostTestSupport.awaitQueues(SCAN_Q);
        assertEquals("[]", exeNames(pc));
    }

    @Test
    void postNamingAnotherComputerThanItCameFromIsDropped() throws Exception {
        long sender = computer("PC-SENDER");
        long other = computer("PC-OTHER");
        // RI names a different computer from resourceid; nothing may be stored for either
        // computer.
        post("actionToCall=appctrl-new-scan-data&resourceid=" + sender, new JSONObject().put("RI", other).put("ARP", new JSONArray().put(exe("spoof.exe", "e5e5"))));
        HostTestSupport.awaitQueues(SCAN_Q);

        assertEquals("[]", exeNames(sender));
        assertEquals("[]", exeNames(other));
    }

    // The agent's list of applied policies replaces the stored one
    @Test
    void policyStatusReplacesTheComputersAppGroupPolicies() throws Exception {
        long pc = computer("PC-POLICY");
        long policy = appGroupPolicy(pc, "J4-Policy-Group");

        post("actionToCall=appctrl-deployment-data&resourceid=" + pc, policyStatus(pc, policy, 1700000000000L));
        // Second report of the same policy with a later time; there must still be one row,
        // carrying the later APPLIED_TIME and status 6.
        post("actionToCall=appctrl-deployment-data&resourceid=" + pc, policyStatus(pc, policy, 1700000500000L));
        HostTestSupport.awaitQueues(STATUS_Q);

        List<JSONObject> applied = rows("SELECT POLICY_ID, STATUS_ID, APPLIED_TIME FROM ResourcePolicy WHERE RESOURCE_ID = " + pc);
        assertEquals(1, applied.size());
        assertEquals(policy, applied.get(0).getLong("POLICY_ID"));
        assertEquals(6, applied.get(0).getInt("STATUS_ID"));
        assertEquals(1700000500000L, applied.get(0).getLong("APPLIED_TIME"));
    }

    @Test
    void discoveredAdminAccountsAreStoredAndASuccessfulRemediationClearsThem() throws Exception {
        long pc = computer("PC-DISCOVER");
        long group = HostTestSupport.customGroup("J4-Discovery-Group", "CORP", pc);
        // Type 1 with the computer's group sets up automatic remediation before the agent reports.
        assertEquals(200, HostTestSupport.call("POST", "/api/1.0/appctrl/discovery/exclusionconf", "application/localadminusers.v1+json",
                "{\"type\":1,\"customGroupIds\":[" + group + "],\"localAdminUsers\":[]}").statusCode());
        HostTestSupport.awaitQueues("acp-internal-listener-queue");
        // Long form with AdminUsers, then the short form with AU; the accounts from both land in
        // ACPAdminGroupUsers.
        post("actionToCall=discovery-and-remediation&resourceid=" + pc, new JSONObject().put("resource_id", pc).put("AdminUsers", new JSONArray()
                .put(new JSONObject().put("ACCOUNT_NAME", "jdoe").put("SID", "S-1-5-21-1001").put("DOMAIN", "CORP").put("FULL_NAME", "J Doe").put("BUILD_IN_USER", false))));
        post("actionToCall=discovery-and-remediation-data&resourceid=" + pc, new JSONObject().put("RI", pc).put("AU", new JSONArray()
                .put(new JSONObject().put("AN", "Administrator").put("SID", "S-1-5-21-500").put("DON", "CORP").put("FUN", "Built-in").put("BI", true))));
        HostTestSupport.awaitQueues(STATUS_Q);
        assertEquals("[{\"ACCOUNT_NAME\":\"Administrator\"},{\"ACCOUNT_NAME\":\"jdoe\"}]",
                new JSONArray(rows("SELECT ACCOUNT_NAME FROM ACPAdminGroupUsers WHERE RESOURCE_ID = " + pc + " ORDER BY 1")).toString());
        String remediation = "SELECT REMEDIATION_STATUS FROM ACPAdminUserComputerMappingRel WHERE RESOURCE_ID = " + pc;
        assertEquals(1, rows(remediation).get(0).getInt("REMEDIATION_STATUS"));

        // A success status sets remediation status 2 and clears the computer's stored accounts.
        post("actionToCall=discovery-and-remediation-status&resourceid=" + pc, new JSONObject().put("RESOURCE_ID", pc).put("STATUS", "success"));
        HostTestSupport.awaitQueues(STATUS_Q);
        assertEquals(2, rows(remediation).get(0).getInt("REMEDIATION_STATUS"));
        assertEquals(0, rows("SELECT * FROM ACPAdminGroupUsers WHERE RESOURCE_ID = " + pc).size());
    }

    // Jobs 16 and 21: a second report of a known account and a new one adds the new one and resets the remediation status
    @Test
    void secondAdminReportAddsTheNewAccountAndResetsTheRemediationStatus() throws Exception {
        long pc = computer("PC-ADMINS");
        JSONObject administrator = new JSONObject().put("AN", "Administrator").put("SID", "S-1-5-21-500").put("DON", "CORP").put("FUN", "Built-in").put("BI", true);
        JSONObject jdoe = new JSONObject().put("AN", "jdoe").put("SID", "S-1-5-21-1001").put("DON", "CORP").put("FUN", "J Doe").put("BI", false);
        JSONObject ops = new JSONObject().put("AN", "ops").put("SID", "S-1-5-21-1002").put("DON", "CORP").put("FUN", "Ops").put("BI", false);
        post("actionToCall=discovery-and-remediation-data&resourceid=" + pc, new JSONObject().put("RI", pc).put("AU", new JSONArray().put(administrator).put(jdoe)));
        HostTestSupport.awaitQueues(STATUS_Q);
        String remediation = "SELECT REMEDIATION_STATUS FROM ACPAdminUserComputerMappingRel WHERE RESOURCE_ID = " + pc;
        // After a first report the remediation status is still null.
        assertTrue(rows(remediation).get(0).isNull("REMEDIATION_STATUS"));

        // This report repeats jdoe, adds ops and leaves out Administrator. The listing still shows
        // all three accounts, so an account missing from a later report is not removed.
        post("actionToCall=discovery-and-remediation-data&resourceid=" + pc, new JSONObject().put("RI", pc).put("AU", new JSONArray().put(jdoe).put(ops)));
        HostTestSupport.awaitQueues(STATUS_Q);

        JSONArray listed = new JSONArray(HostTestSupport.call("GET", "/api/1.0/appctrl/localadminusers/" + pc, "application/localadminusers.v1+json", null).body());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < listed.length(); i++) {
            names.add(listed.getJSONObject(i).getString("userName"));
        }
        assertEquals(List.of("Administrator", "jdoe", "ops"), names);
        assertEquals(0, rows(remediation).get(0).getInt("REMEDIATION_STATUS"));
    }

    // Access requests, each application once per computer, and elevated applications
    @Test
    void accessRequestsAreStoredOncePerAppAndElevatedAppsAreLogged() throws Exception {
        long pc = computer("PC-REQUEST");
        // A policy is deployed and reported first, because a computer without an AppGroup policy
        // has its requests dropped.
        post("actionToCall=appctrl-deployment-data&resourceid=" + pc, policyStatus(pc, appGroupPolicy(pc, "J4-Request-Group"), 1700000000000L));
        HostTestSupport.awaitQueues(STATUS_Q);
        JSONObject requests = new JSONObject().put("RI", pc).put("ARA", new JSONArray()
                .put(new JSONObject().put("ED", exe("putty.exe", "f6f6")).put("RTY", 1).put("RR", "need ssh").put("RTI", 1700000000000L))
                .put(new JSONObject().put("ASA", new JSONObject().put("PFAN", "Contoso.Music_zpdnek").put("DN", "Music")).put("RTY", 1).put("RR", "music")));

        post("actionToCall=appctrl-new-request-access&resourceid=" + pc, requests);
        // Same post twice; still only two requests are stored, one for the executable and one for
        // the store app.
        post("actionToCall=appctrl-new-request-access&resourceid=" + pc, requests);
        // UID 7 ties the elevated executable to the listed user, and regedit.exe is added to the
        // computer's executables.
        post("actionToCall=appctrl-elevated-apps&resourceid=" + pc, new JSONObject().put("RESOURCE_ID", pc)
                .put("USERS", new JSONArray().put(new JSONObject().put("UID", 7).put("UN", "jdoe").put("DU", 1).put("DON", "CORP")))
                .put("ELEVATEDAPPS", new JSONArray().put(exe("regedit.exe", "a7a7").put("UID", 7).put("REASON", "fix registry").put("TIME", 1700000000000L))));
        HostTestSupport.awaitQueues(REQUEST_Q);

        // Left joins leave EXE set only for the executable request and STOREAPP set only for the
        // store-app request.
        List<JSONObject> stored = rows("SELECT q.REQUEST_REASON, e.HASH_EXE_PROD_VENDOR_ID AS EXE, s.STOREAPP_ID AS STOREAPP FROM AppCtrlResourceRequest q"
                + " LEFT JOIN ACPReqExeRel e ON e.REQUEST_ID = q.REQUEST_ID LEFT JOIN ACPReqStoreAppMapping s ON s.REQUEST_ID = q.REQUEST_ID"
                + " WHERE q.RESOURCE_ID = " + pc + " ORDER BY q.REQUEST_ID");
        assertEquals(2, stored.size());
        assertEquals("need ssh", stored.get(0).getString("REQUEST_REASON"));
        assertTrue(stored.get(0).get("EXE") instanceof Number);
        assertEquals("music", stored.get(1).getString("REQUEST_REASON"));
        assertTrue(stored.get(1).get("STOREAPP") instanceof Number);
        assertEquals("[{\"FILE_NAME\":\"putty.exe\"},{\"FILE_NAME\":\"regedit.exe\"}]", exeNames(pc));
        assertEquals("fix registry", rows("SELECT a.ELEVATED_REASON FROM ElevatedApplications a JOIN ACPResourceExecutableList r"
                + " ON r.RESOURCE_EXE_MAP_ID = a.RESOURCE_EXE_MAP_ID WHERE r.RESOURCE_ID = " + pc).get(0).getString("ELEVATED_REASON"));
    }

    @Test
    void accessRequestFromAComputerWithoutAppGroupPolicyIsDropped() throws Exception {
        long pc = computer("PC-NOPOLICY");
        // Long-key request from a computer that has no policy.
        post("actionToCall=appctrl-request-access&resourceid=" + pc, new JSONObject().put("resource_id", pc).put("resourcetorequestedapps", new JSONArray()
                .put(new JSONObject().put("executable_details", new JSONObject().put("file_name", "git.exe").put("sha256_hash", "b8b8")).put("request_type", 1))));
        HostTestSupport.awaitQueues(REQUEST_Q);

        assertEquals(0, rows("SELECT * FROM AppCtrlResourceRequest WHERE RESOURCE_ID = " + pc).size());
    }

    // The agent asks for a temporary-access policy and gets its details back at once
    @Test
    void temporaryAccessCheckIsAnsweredAtOnceAndMarksThePolicyApplied() throws Exception {
        long pc = computer("PC-TEMP");
        HttpResponse<String> created = HostTestSupport.call("POST", "/api/1.0/appctrl/temporaryaccess", "application/addTemporaryAccessPolicy.v1+json",
                "{\"policyName\":\"J4-Temp\",\"computerID\":" + pc + ",\"durationType\":1,\"durationMinutes\":60,\"tempAccessType\":1,\"isAllowAllApps\":true,\"platformID\":1}");
        // The id of the created policy is what the agent sends below.
        long policy = new JSONObject(created.body()).getLong("policyID");

        // The body is the bare policy id, and the details come back in this reply without any
        // queue wait.
        HttpResponse<String> answer = post("actionToCall=appctrl-temporary-access&resourceid=" + pc, policy);

        JSONObject details = new JSONObject(answer.body());
        assertEquals(policy, details.getLong("policy_id"));
        assertEquals("J4-Temp", details.getString("policy_name"));
        assertEquals(pc, details.getLong("resource_id"));
        assertEquals(1, details.getInt("allow_all_applications"));
        assertEquals(60, details.getInt("duration_time"));
        // The check also marks the policy as deployed on the agent, shown by the Succeeded status.
        assertEquals("Succeeded", rows("SELECT s.IS_AGENT_DEPLOYED_ACCESS FROM TempAccessStatus s JOIN TemporaryAccess t"
                + " ON t.TEMPORARY_ACCESS_ID = s.TEMPORARY_ACCESS_ID WHERE t.POLICY_ID = " + policy).get(0).getString("IS_AGENT_DEPLOYED_ACCESS"));
        // A body that is not a plain number gets 500.
        assertEquals(500, post("actionToCall=appctrl-temporary-access&resourceid=" + pc, "policy-" + policy).statusCode());
    }
}
