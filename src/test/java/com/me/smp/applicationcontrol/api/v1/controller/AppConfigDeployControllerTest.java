/*
 * Tests the application control policy lifecycle against a running host. Most tests deploy the
 * shared block-list app group to a fresh custom group and then check three things: the JSON files
 * written under the server home, the database rows, and what the REST endpoints and host factory
 * hooks report back. The policy helper builds every deploy and edit body, and tests wait on the
 * named listener queues before checking effects that appear later. The refusal cases also confirm
 * that the first stored policy is left unchanged.
 */
package com.me.smp.applicationcontrol.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMHandler;
import com.adventnet.sym.server.config.ConfigRequestHandler;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.server.factory.smp.AppCtrlAPIFactory;
import com.me.devicemanagement.framework.server.customgroup.CGUsageModuleDetails;
import com.me.devicemanagement.framework.server.scheduler.SchedulerAPI;
import com.me.smp.applicationcontrol.HostTestSupport;
import com.me.smp.applicationcontrol.core.policysettings.CommonSettingImpl;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each test creates custom groups with its own names, so lookups by name such as
 * 'AppCtrlConfig_Deploy-Group' followed by get(0) find exactly that test's collection.
 */
class AppConfigDeployControllerTest {
    /**
     * Versioned media types passed to HostTestSupport.call with each request, one per endpoint
     * these tests reach.
     */
    static final String DEPLOY = "application/deployAppCtrlConfig.v1+json";
    static final String GET = "application/getAppGroup.v1+json";
    static final String CARD = "application/getAppGroupAssociatedToCG.v1+json";
    static final String DELETE = "application/deleteCollection.v1+json";
    static long blockList;

    /**
     * Runs once before every test in the class: it enables the add-on first, then looks up the
     * block-list app group.
     */
    @BeforeAll
    static void addOnOn() throws Exception {
        HostTestSupport.enableAddonAsHostWouldAfterLicensing();
        blockList = HostTestSupport.blockListAppGroup();
    }

    /**
     * Example: policy(7, 42, "Hi", 1) yields
     * {"resourceID":7,"cgCategory":1,...,"appGroupIds":[42],...,"blockMsgContent":"Hi"},"commonSettingBean":{"isAppRequestable":1}}}.
     * Later tests rewrite this text with replace(), targeting "\"cgCategory\":1" and "[" +
     * appGroup + "]", so changing the layout here breaks those edits.
     */
    static String policy(long group, long appGroup, String message, int requestable) {
        return "{\"resourceID\":" + group + ",\"cgCategory\":1,\"actionType\":2,\"platformID\":1,\"policyType\":\"AppGroup\","
                + "\"appGroupIds\":[" + appGroup + "],\"policySettingBean\":{\"messageSettingBean\":{\"isEnabled\":1,\"blockMsgContent\":\""
                + message + "\"},\"commonSettingBean\":{\"isAppRequestable\":" + requestable + "}}}";
    }

    /**
     * Always deploys with the message "Blocked by IT", which later assertions match literally, and
     * returns the new policy ID from HostTestSupport.deployPolicy.
     */
    static long deploy(long group, long appGroup) throws Exception {
        return HostTestSupport.deployPolicy(policy(group, appGroup, "Blocked by IT", 1));
    }

    /** The IDs of the events logged for the custom group, oldest first. */
    static String events(long group) throws Exception {
        // Events are matched by REMARKS_ARGS equal to the group's resource name. The result is a
        // List.toString such as "[30000, 30002]", with a space after each comma, and callers
        // compare it as text.
        return HostTestSupport.rows("SELECT EVENT_ID FROM EventLog WHERE REMARKS_ARGS = (SELECT NAME FROM Resource WHERE RESOURCE_ID = " + group + ") ORDER BY EVENT_LOG_ID")
                .stream().map(r -> r.getInt("EVENT_ID")).toList().toString();
    }

    static long messageOfType(int type) throws Exception {
        // Takes the first matching row, so the call fails if no stored message has that type.
        return HostTestSupport.rows("SELECT MESSAGE_ID FROM AppPolicyMessageSettings WHERE MESSAGE_TYPE = " + type).get(0).getLong("MESSAGE_ID");
    }

    @Test
    void deployChangeReadAndRemoveThePolicyOfACustomGroup() throws Exception {
        // One group with one new computer, so the resource count and policy status checks below
        // expect exactly one entry.
        long group = HostTestSupport.customGroupWithNewComputer("Deploy-Group");
        long policyId = deploy(group, blockList);

        Path home = HostTestSupport.serverHome();
        // The policy file is named after the policy ID; its first app group entry points at the
        // app group's own file, "<id>.json".
        JSONObject policyFile = new JSONObject(Files.readString(home.resolve("client-data/1/appctrl/policies/" + policyId + ".json")));
        assertEquals(blockList + ".json", policyFile.getJSONObject("appGroupsData").getJSONArray("appGroups").getJSONObject(0).getString("fileName"));
        // The settings file name is read from the policy file rather than built; the same path is
        // read again after the edit and checked for absence after removal.
        String settingsName = policyFile.getJSONObject("policySettingsData").getJSONObject("settings").getString("fileName");
        Path settingsFile = home.resolve("client-data/1/appctrl/policy-settings/" + settingsName);
        assertEquals("Blocked by IT", new JSONObject(Files.readString(settingsFile)).getJSONObject("messageSettings").getString("blockMsgContent"));
        // The collection is looked up by the "AppCtrlConfig_" prefix plus the group name, and its
        // ID locates the config-2000.json metadata.
        long collection = HostTestSupport.rows("SELECT COLLECTION_ID FROM Collection WHERE COLLECTION_NAME = 'AppCtrlConfig_Deploy-Group'").get(0).getLong("COLLECTION_ID");
        Path collectionMeta = home.resolve("client-data/1/collections/" + collection + "/config-2000.json");
        assertEquals(policyId, new JSONObject(Files.readString(collectionMeta)).getJSONArray("policy").getJSONObject(0).getLong("policyID"));
        // the group's computer waits for its agent
        assertEquals(List.of(3), HostTestSupport.rows("SELECT STATUS_ID FROM ResourcePolicy WHERE POLICY_ID = " + policyId).stream().map(r -> r.getInt("STATUS_ID")).toList());

        // The summary read must report the deployed policy, the single targeted computer and the
        // message given at deploy.
        JSONObject read = new JSONObject(HostTestSupport.call("GET", "/api/1.0/appconfig/getAppGroup/" + group + "?isSummary=true", GET, null).body());
        assertEquals(policyId, read.getLong("policyID"));
        assertEquals(1, read.getInt("resourceCount"));
        assertEquals("Blocked by IT", read.getJSONObject("policySettingBean").getJSONObject("messageSettingBean").getString("blockMsgContent"));
        // the stored messages come back as the ones the policy was given: denied type 1, approve type 2
        assertEquals(messageOfType(1), read.getLong("deniedMsgId"));
        assertEquals(messageOfType(2), read.getLong("selfApproveMsgId"));

        // the console sends back what it read, changed
        read.put("flexibility", 2).getJSONObject("policySettingBean").getJSONObject("messageSettingBean").put("blockMsgContent", "Ask IT first");
        // The edit PUT targets the policy ID and sends the read body back with flexibility set to
        // 2 and a new block message.
        HttpResponse<String> changed = HostTestSupport.call("PUT", "/api/1.0/appconfig/deployAppCtrlConfig/" + policyId, DEPLOY, read.toString());
        assertEquals(200, changed.statusCode(), changed.body());
        // The settings file and collection version are checked only after the internal listener
        // queue has drained.
        HostTestSupport.awaitQueues("acp-internal-listener-queue");
        assertEquals("Ask IT first", new JSONObject(Files.readString(settingsFile)).getJSONObject("messageSettings").getString("blockMsgContent"));
        // After the deploy and this one edit, the collection's VERSION reads 2.
        assertEquals(2, HostTestSupport.rows("SELECT VERSION FROM Collection WHERE COLLECTION_ID = " + collection).get(0).getInt("VERSION"));

        // The summary card is keyed by the group ID and reflects the flexibility set in the edit.
        JSONObject card = new JSONObject(HostTestSupport.call("GET", "/api/1.0/appconfig/summaryCard/" + group, CARD, null).body());
        assertEquals("Deploy-Group", card.getString("customGroupName"));
        assertEquals(2, card.getInt("flexibility"));

        // Removal addresses the custom group, not the policy ID, and answers with {"status":true}.
        HttpResponse<String> removed = HostTestSupport.call("PUT", "/api/1.0/appconfig/deleteCollection/" + group, DELETE, null);
        assertEquals("{\"status\":true}", removed.body());
        HostTestSupport.awaitQueues("acp-internal-listener-queue");
        // Removal must clear the policy rows, the edited message row, the settings file and the
        // collection metadata.
        assertTrue(HostTestSupport.rows("SELECT * FROM Policy WHERE POLICY_ID = " + policyId).isEmpty());
        assertTrue(HostTestSupport.rows("SELECT * FROM ApplicationPolicyDetails WHERE APP_POLICY_ID = " + policyId).isEmpty());
        assertTrue(HostTestSupport.rows("SELECT * FROM BlockedMessageSettings WHERE BLOCKED_MESSAGE_CONTENT = 'Ask IT first'").isEmpty());
        assertFalse(Files.exists(settingsFile));
        assertFalse(Files.exists(collectionMeta));
        // The exact sequence of event IDs logged for this group across the deploy, edit and
        // removal above.
        assertEquals("[30000, 30002, 30004]", events(group));

        // common settings given without a template are still saved
        CommonSettingImpl.getInstance().addUpdateCommonSettingData(new HashMap<>(Map.of("isAppRequestable", 1)));
        // Exactly one CommonPolicySettings row without a template must exist after the call above.
        assertEquals(1, HostTestSupport.rows("SELECT * FROM CommonPolicySettings WHERE TEMPLATE_ID IS NULL").size());
    }

    /** The names of the collections listed in the domain's application control meta data file. */
    static List<String> domainCollections(String domain) throws Exception {
        // Reads the per-domain XML as text.
        String meta = Files.readString(HostTestSupport.serverHome().resolve("client-data/1/domain-data/" + domain + "/acm-computer-meta-data.xml"));
        // Collects every COLLECTION_NAME attribute value with a regex, in document order; a file
        // with none yields an empty list.
        return Pattern.compile("COLLECTION_NAME=\"([^\"]*)\"").matcher(meta).results().map(m -> m.group(1)).toList();
    }

    @Test
    void eachDomainsMetaDataListsOnlyTheCollectionsReachingIt() throws Exception {
        // Each group holds one computer in its own domain, so each deployed collection should
        // reach exactly one domain file.
        long groupA = HostTestSupport.customGroup("Domain-A-Group", "DOMAIN-A", SoMHandler.getInstance().addComputer("dom-a-pc", "DOMAIN-A", 1L, 1));
        long groupB = HostTestSupport.customGroup("Domain-B-Group", "DOMAIN-B", SoMHandler.getInstance().addComputer("dom-b-pc", "DOMAIN-B", 1L, 1));
        // Waits for the SoM listener queue so the added computers are handled before the deploys.
        HostTestSupport.awaitQueues("acp-som-listener-queue");
        deploy(groupA, blockList);
        deploy(groupB, blockList);
        assertEquals(List.of("AppCtrlConfig_Domain-A-Group"), domainCollections("DOMAIN-A"));
        assertEquals(List.of("AppCtrlConfig_Domain-B-Group"), domainCollections("DOMAIN-B"));

        // Deleting A's collection empties A's list and leaves B's list as it was.
        assertEquals(200, HostTestSupport.call("PUT", "/api/1.0/appconfig/deleteCollection/" + groupA, DELETE, null).statusCode());
        HostTestSupport.awaitQueues("acp-internal-listener-queue");
        assertEquals(List.of(), domainCollections("DOMAIN-A"));
        assertEquals(List.of("AppCtrlConfig_Domain-B-Group"), domainCollections("DOMAIN-B"));
    }

    @Test
    void theHostReachesTheModulesConfigAndPolicyHooks() throws Exception {
        long group = HostTestSupport.customGroupWithNewComputer("Hook-Group");
        // This computer is added with 2 as the last argument; the add-on's resource query for 2
        // below must return it and nothing else.
        Long mac = SoMHandler.getInstance().addComputer("Hook-mac", "WORKGROUP", 1L, 2);
        long policyId = deploy(group, blockList);
        assertEquals(1, HostTestSupport.rows("SELECT * FROM Collection WHERE COLLECTION_NAME = 'AppCtrlConfig_Hook-Group'").size());

        // The custom group usage is asked of the ApplicationControl deployments for the group that
        // holds the deployed policy.
        CGUsageModuleDetails usage = DCApiFactoryProvider.getCGDeployments("ApplicationControl").getCGUsageInModuleDetails(group);
        assertEquals("Application Control (1)", usage.getDisplayName());
        assertEquals("ACPPolicySummary", usage.getViewName());
        // a collection whose targets cannot be read is refused with the handler's error, not built without them
        ConfigCollection unreadable = new ConfigCollection();
        unreadable.platform = 1;
        // The targets name the group by name inside cgList, and the config API must throw
        // DCAPIException for this collection.
        unreadable.targetData = "{\"cgList\":[\"Hook-Group\"]}";
        assertThrows(DCAPIException.class, () -> DCApiFactoryProvider.getConfigAPI("APP_CONTROL").constructSingleConfigProps(unreadable, "deploy", 1L));

        SelectQuery computers = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        computers.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
        // The add-on's query provider rewrites the ManagedComputer query; exactly one row, the
        // computer added above, must come back.
        computers = DCApiFactoryProvider.getAddonQueryProvider("ApplicationControl").getResourceQuery(computers, 2);
        Iterator macs = DataAccess.get(computers).getRows("ManagedComputer");
        assertEquals(mac, ((Row) macs.next()).get("RESOURCE_ID"));
        assertFalse(macs.hasNext());

        // the customer meta file the host writes for the module carries the module's own metadata
        assertEquals(204, HostTestSupport.call("GET", "/api/1.0/appctrl/childonchildstatus?isEnabled=true", null, null).statusCode());
        JSONObject customerMeta = new JSONObject(Files.readString(HostTestSupport.serverHome().resolve("client-data/1/customer-meta-data.json")));
        assertEquals("1", customerMeta.getJSONObject("applicationMetadata").getJSONObject("ApplicationControl").getString("use_driver"));

        // Turning the scheduler state off and on must be visible through SchedulerAPI for
        // EventFeedCleanupTask.
        AppCtrlAPIFactory internal = DCApiFactoryProvider.getAppCtrlAPI();
        internal.changeAppCtrlSchedulerState(false);
        assertFalse(SchedulerAPI.getInstance().getSchedulerState("EventFeedCleanupTask"));
        internal.changeAppCtrlSchedulerState(true);
        assertTrue(SchedulerAPI.getInstance().getSchedulerState("EventFeedCleanupTask"));

        // Deletes through the internal factory with a list of policy IDs; it must return true and,
        // once the queue drains, remove both the policy and its collection.
        assertTrue(internal.deleteAppCtrlPolicy(new ArrayList<>(List.of(policyId)), 1L, "AppGroup"));
        HostTestSupport.awaitQueues("acp-internal-listener-queue");
        assertTrue(HostTestSupport.rows("SELECT * FROM Policy WHERE POLICY_ID = " + policyId).isEmpty());
        assertTrue(HostTestSupport.rows("SELECT * FROM Collection WHERE COLLECTION_NAME = 'AppCtrlConfig_Hook-Group'").isEmpty());
        // There was no edit here, so only two events are logged for the group.
        assertEquals("[30000, 30004]", events(group));
    }

    @Test
    void aCollectionDeletedThroughTheHostGoesThroughTheModulesConfigHandler() throws Exception {
        long group = HostTestSupport.customGroupWithNewComputer("Host-Delete-Group");
        long policyId = deploy(group, blockList);
        long collection = HostTestSupport.rows("SELECT COLLECTION_ID FROM Collection WHERE COLLECTION_NAME = 'AppCtrlConfig_Host-Delete-Group'").get(0).getLong("COLLECTION_ID");
        // The request carries only the collection ID; handleRequest with code 6 must echo it back.
        Properties request = new Properties();
        request.put("collectionId", collection);
        assertEquals(collection, new ConfigRequestHandler().handleRequest(6, request).get("collectionId"));
        // The handler must unlink the policy from the collection's config data and remove the
        // collection's whole folder.
        assertTrue(HostTestSupport.rows("SELECT * FROM CFGDataToPolicy WHERE POLICY_ID = " + policyId).isEmpty());
        assertFalse(Files.exists(HostTestSupport.serverHome().resolve("client-data/1/collections/" + collection)));
    }

    @Test
    void appGroupEventsRenewTheFilesAndThePoliciesUsingTheGroup() throws Exception {
        // Creates a new app group with one folder-path rule; appGrpId in the response is the ID to
        // deploy.
        HttpResponse<String> added = HostTestSupport.call("POST", "/api/1.0/appctrl/appgroups", "application/addAppGroupRules.v1+json",
                "{\"appGroupName\":\"Tools\",\"appGroupType\":0,\"platformID\":1,\"addedRules\":[{\"appRuleType\":5,\"folderPaths\":[\"C:\\\\Tools\"]}]}");
        long appGroup = new JSONObject(added.body()).getLong("appGrpId");
        long group = HostTestSupport.customGroupWithNewComputer("Tools-Group");
        long policyId = deploy(group, appGroup);
        // Adding a second folder rule to the deployed app group must rewrite its file and touch
        // the policy that uses it.
        HostTestSupport.call("PUT", "/api/1.0/appctrl/appgroups/" + appGroup, "application/updateAppGroupRules.v1+json",
                "{\"addedRules\":[{\"appRuleType\":5,\"folderPaths\":[\"C:\\\\Apps\"]}]}");
        HostTestSupport.awaitQueues("acp-internal-listener-queue");
        Path groupFile = HostTestSupport.serverHome().resolve("client-data/1/appctrl/appgroups/" + appGroup + ".json");
        // Read after the queue drains: the original rule plus the added one.
        assertEquals(2, new JSONObject(Files.readString(groupFile)).getJSONArray("rules").length());
        assertEquals("[30000, 30002]", events(group));
        // The policy's resource row carries this remark key after the app group change.
        assertEquals("smp.appctrl.policystatus.appgroupmodified",
                HostTestSupport.rows("SELECT REMARKS FROM ResourcePolicy WHERE POLICY_ID = " + policyId).get(0).getString("REMARKS"));
    }

    @Test
    void refusalsLeaveTheStoredPolicyAsItWas() throws Exception {
        long group = HostTestSupport.customGroupWithNewComputer("Refusal-Group");
        long other = HostTestSupport.customGroupWithNewComputer("Refusal-Other");
        long policyId = deploy(group, blockList);
        // A second group with its own policy, so the foreign edit below can aim at a policy that
        // belongs elsewhere.
        long otherPolicy = deploy(other, blockList);

        // a group already holding a policy is edited, not deployed to again
        HttpResponse<String> again = HostTestSupport.call("POST", "/api/1.0/appconfig/deployAppCtrlConfig", DEPLOY, policy(group, blockList, "Again", 1));
        // The refused second deploy answers 500.
        assertEquals(500, again.statusCode());
        // the category must be the group's own
        HttpResponse<String> wrongCategory = HostTestSupport.call("POST", "/api/1.0/appconfig/deployAppCtrlConfig", DEPLOY,
                policy(HostTestSupport.customGroupWithNewComputer("Refusal-Category"), blockList, "Again", 1).replace("\"cgCategory\":1", "\"cgCategory\":2"));
        assertEquals(400, wrongCategory.statusCode());
        assertEquals("CONFIG0001", new JSONObject(wrongCategory.body()).getString("error_code"));
        // a policy is changed only through its own group
        HttpResponse<String> foreign = HostTestSupport.call("PUT", "/api/1.0/appconfig/deployAppCtrlConfig/" + otherPolicy, DEPLOY, policy(group, blockList, "Foreign", 0));
        assertEquals(500, foreign.statusCode());
        // a group without a policy has nothing to delete
        assertEquals(500, HostTestSupport.call("PUT", "/api/1.0/appconfig/deleteCollection/" + HostTestSupport.customGroupWithNewComputer("Refusal-Empty"), DELETE, null).statusCode());

        // After every refusal, the first policy still has its single config link and its original
        // message settings.
        assertEquals(1, HostTestSupport.rows("SELECT * FROM Policy p JOIN CFGDataToPolicy c ON c.POLICY_ID = p.POLICY_ID WHERE p.POLICY_ID = " + policyId).size());
        assertEquals(1, HostTestSupport.rows("SELECT * FROM BlockedMessageSettings WHERE BLOCKED_MESSAGE_CONTENT = 'Blocked by IT' AND TEMPLATE_ID IN "
                + "(SELECT TEMPLATE_ID FROM AppCtrlPolicyToSettingsRel WHERE APP_POLICY_ID = " + policyId + ")").size());
    }

    @Test
    void changingAPolicyToNoAppGroupsRemovesIt() throws Exception {
        long group = HostTestSupport.customGroupWithNewComputer("Emptied-Group");
        long policyId = deploy(group, blockList);
        HttpResponse<String> emptied = HostTestSupport.call("PUT", "/api/1.0/appconfig/deployAppCtrlConfig/" + policyId, DEPLOY,
                policy(group, blockList, "None", 0).replace("[" + blockList + "]", "[]"));
        // The edit answers with the policy ID even though the policy and its collection are
        // removed.
        assertEquals(String.valueOf(policyId), emptied.body());
        assertTrue(HostTestSupport.rows("SELECT * FROM Policy WHERE POLICY_ID = " + policyId).isEmpty());
        assertTrue(HostTestSupport.rows("SELECT * FROM Collection WHERE COLLECTION_NAME = 'AppCtrlConfig_Emptied-Group'").isEmpty());
        // Reading the group afterwards returns a body without policyID.
        assertFalse(new JSONObject(HostTestSupport.call("GET", "/api/1.0/appconfig/getAppGroup/" + group, GET, null).body()).has("policyID"));
    }
}
