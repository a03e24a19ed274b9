/*
 * Checks that computer, domain and custom-group events raised through SoMHandler and
 * CustomGroupUtil reach the application-control listener. The listener updates ResourcePolicy
 * rows, access requests and domain meta-data files. Processing is asynchronous, so each event is
 * followed by a wait on the listener queue, and after a deployment or group change also on
 * acp-internal-listener-queue, before anything is queried. addOnOn enables the add-on and creates
 * the block-list app group once for the class, and deploy reuses it for every policy.
 */
package com.me.smp.applicationcontrol.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.sym.server.admin.CustomGroupDetails;
import com.adventnet.sym.server.admin.CustomGroupUtil;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.admin.SoMHandler;
import com.me.smp.applicationcontrol.HostTestSupport;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ACPSomListenerDataProcessorTest {
    static final String QUEUE = "acp-som-listener-queue";
    /**
     * Set once in addOnOn and shared by every deployment in the class.
     */
    static long blockList;

    @BeforeAll
    static void addOnOn() throws Exception {
        HostTestSupport.enableAddonAsHostWouldAfterLicensing();
        blockList = HostTestSupport.blockListAppGroup();
    }

    static long deploy(long group, int cgCategory) throws Exception {
        long policyId = HostTestSupport.deployAppGroupWithBlockMessage(group, cgCategory, blockList);
        // Waits on both queues, so the policy's ResourcePolicy rows exist before the caller
        // queries them.
        HostTestSupport.awaitQueues("acp-internal-listener-queue", QUEUE);
        return policyId;
    }

    static List<JSONObject> resourcePolicies(long policyId) throws Exception {
        // Ordered by RESOURCE_ID, so comparisons with whole lists do not depend on row order.
        return HostTestSupport.rows("SELECT RESOURCE_ID, STATUS_ID, REMARKS FROM ResourcePolicy WHERE POLICY_ID = " + policyId + " ORDER BY RESOURCE_ID");
    }

    static void requestAccess(long pc, String exeName) throws Exception {
        // SH is the file name's hashCode, so each name gets its own hash. Vendor and product stay
        // fixed, so a later query can find the product by 'Product J6'.
        String exe = "{\"FN\":\"" + exeName + "\",\"VN\":\"Vendor J6\",\"PN\":\"Product J6\",\"CN\":\"Vendor J6\",\"SH\":\"" + exeName.hashCode() + "\"}";
        HttpResponse<String> r = HostTestSupport.call("POST", "/appctrl?actionToCall=appctrl-new-request-access&resourceid=" + pc, "application/json",
                "{\"RI\":" + pc + ",\"ARA\":[{\"ED\":" + exe + ",\"RR\":\"need it\",\"RTY\":1}]}");
        assertEquals(200, r.statusCode());
        HostTestSupport.awaitQueues("appctrl-request-access");
    }

    static int requests(long pc) throws Exception {
        return HostTestSupport.rows("SELECT * FROM AppCtrlResourceRequest WHERE RESOURCE_ID = " + pc).size();
    }

    @Test
    void computerEventsReachThePolicyOfTheAllComputersGroup() throws Exception {
        long allComputers = CustomGroupingHandler.getAllManagedGroupResourceId(1L, 1);
        // The policy is deployed before the computer exists, so the computer reaches it only
        // through the add-computer event.
        long policyId = deploy(allComputers, 10);

        // The new computer is expected to join the existing policy with status 3 and the
        // newly-added-device remark.
        long pc = SoMHandler.getInstance().addComputer("SOM-PC1", "SOMDOM", 1L, 1);
        HostTestSupport.awaitQueues(QUEUE);
        assertEquals(List.of("3 smp.appctrl.policystatus.newlyaddeddevice"), HostTestSupport.rows("SELECT STATUS_ID, REMARKS FROM ResourcePolicy WHERE POLICY_ID = "
                + policyId + " AND RESOURCE_ID = " + pc).stream().map(row -> row.getInt("STATUS_ID") + " " + row.getString("REMARKS")).toList());
        // The request is kept because the all-computers policy covers this computer.
        requestAccess(pc, "somtool.exe");
        assertEquals(1, requests(pc));

        // a customer with a child-process group has its global settings in the meta data of each new domain
        long product = HostTestSupport.rows("SELECT r.PRODUCT_VENDOR_ID FROM ACPProductVendorRel r JOIN ACPProductDetails p ON p.PRODUCT_ID = r.PRODUCT_ID"
                + " WHERE p.PRODUCT_NAME = 'Product J6'").get(0).getLong("PRODUCT_VENDOR_ID");
        HttpResponse<String> childGroup = HostTestSupport.call("POST", "/api/1.0/appctrl/childProcessGroup", "application/addUpdateChildProcessAppGroup.v1+json",
                "{\"appGroupType\":6,\"appGroupCategory\":0,\"platformID\":1,\"addedRules\":[{\"appRuleType\":2,\"verifiedAppRepoIDs\":[" + product + "]}]}");
        assertEquals(200, childGroup.statusCode(), childGroup.body());
        // A computer in a new domain, added after the child-process group exists; the meta-data
        // file of that domain must then hold the global settings.
        SoMHandler.getInstance().addComputer("SOM-PC2", "SOMDOM2", 1L, 1);
        HostTestSupport.awaitQueues(QUEUE);
        JSONObject domainMeta = new JSONObject(Files.readString(HostTestSupport.serverHome().resolve("client-data/1/domain-data/SOMDOM2/meta-data.json")));
        assertTrue(domainMeta.getJSONObject("metaData").has("acp-global-settings"));

        // Unmanaging removes the computer's access requests; deleting it then removes its
        // ResourcePolicy rows.
        SoMHandler.getInstance().unmanageComputer(pc);
        HostTestSupport.awaitQueues(QUEUE);
        assertEquals(0, requests(pc));
        SoMHandler.getInstance().deleteComputer(pc);
        HostTestSupport.awaitQueues(QUEUE);
        assertEquals(0, HostTestSupport.rows("SELECT * FROM ResourcePolicy WHERE RESOURCE_ID = " + pc).size());

        // the policy of all computers goes again, leaving the other tests their own policies alone
        assertEquals(200, HostTestSupport.call("PUT", "/api/1.0/appconfig/deleteCollection/" + allComputers, "application/deleteCollection.v1+json", null).statusCode());
        // Waits until the deletion is processed, so later tests see the all-computers group
        // without this policy.
        HostTestSupport.awaitQueues("acp-internal-listener-queue");
    }

    @Test
    void aDomainBecomingManagedHasTheGlobalSettingsInItsMetaData() throws Exception {
        // Managing a domain, with no computer added, is enough to write its meta-data file.
        SoMHandler.getInstance().manageDomain("MANAGEDDOM", 1L);
        HostTestSupport.awaitQueues(QUEUE);
        JSONObject domainMeta = new JSONObject(Files.readString(HostTestSupport.serverHome().resolve("client-data/1/domain-data/MANAGEDDOM/meta-data.json")));
        assertTrue(domainMeta.getJSONObject("metaData").has("acp-global-settings"));
    }

    @Test
    void membersAddedToAndRemovedFromACustomGroupJoinAndLeaveItsPolicy() throws Exception {
        long pc1 = SoMHandler.getInstance().addComputer("CG-PC1", "CGDOM", 1L, 1);
        long pc2 = SoMHandler.getInstance().addComputer("CG-PC2", "CGDOM", 1L, 1);
        long group = HostTestSupport.customGroup("SOM-Group", "CGDOM", pc1);
        // At deployment the group holds only pc1.
        long policyId = deploy(group, 1);

        CustomGroupDetails change = new CustomGroupDetails();
        change.resourceIdStr = String.valueOf(group);
        // The new member list is pc1 and pc2, so only pc2 joins. pc1 keeps its waiting-for-agent
        // remark and pc2 gets the newly-added-device remark, both with status 3.
        change.resourceIds = new Long[]{pc1, pc2};
        CustomGroupUtil.getInstance().updateGroup(change);
        HostTestSupport.awaitQueues(QUEUE, "acp-internal-listener-queue");
        assertEquals(List.of(pc1 + " 3 smp.appctrl.policystatus.waitingforagent", pc2 + " 3 smp.appctrl.policystatus.newlyaddeddevice"), resourcePolicies(policyId).stream()
                .map(row -> row.getLong("RESOURCE_ID") + " " + row.getInt("STATUS_ID") + " " + row.getString("REMARKS")).toList());

        // Removing pc1 must also remove its ResourcePolicy row, which leaves only pc2.
        CustomGroupUtil.getInstance().removeMemberfromGroup(group, new Long[]{pc1});
        HostTestSupport.awaitQueues(QUEUE, "acp-internal-listener-queue");
        assertEquals(List.of(pc2), resourcePolicies(policyId).stream().map(row -> row.getLong("RESOURCE_ID")).toList());
    }

    @Test
    void aComputerLeavingACustomGroupKeepsItsRequestsOnlyWhileAnotherPolicyStillCoversIt() throws Exception {
        long pc = SoMHandler.getInstance().addComputer("REQ-PC", "CGDOM", 1L, 1);
        // Both groups hold the same computer, and each gets its own policy below.
        long groupA = HostTestSupport.customGroup("Req-Group-A", "CGDOM", pc);
        long groupB = HostTestSupport.customGroup("Req-Group-B", "CGDOM", pc);
        deploy(groupA, 1);
        deploy(groupB, 1);
        requestAccess(pc, "reqtool.exe");
        assertEquals(1, requests(pc));

        // Group B's policy still covers the computer, so its request survives.
        CustomGroupUtil.getInstance().removeMemberfromGroup(groupA, new Long[]{pc});
        HostTestSupport.awaitQueues(QUEUE, "acp-internal-listener-queue");
        assertEquals(1, requests(pc));
        // Nothing covers the computer any more, so its request is removed.
        CustomGroupUtil.getInstance().removeMemberfromGroup(groupB, new Long[]{pc});
        HostTestSupport.awaitQueues(QUEUE, "acp-internal-listener-queue");
        assertEquals(0, requests(pc));
    }
}
