/*
 * Starts the host through HostTestSupport and reads back what the module's first start leaves: one
 * application group for customer 1, its rules counted by type, the group's JSON file under the
 * server home, the licence status, the cleanup schedule and the unknown entries.
 */
package com.me.smp.applicationcontrol.onpremise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.scheduler.SchedulerAPI;
import com.me.smp.applicationcontrol.HostTestSupport;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AppCtrlOPServiceHandlerTest {

    @Test
    void firstStartBuildsTheBlockListGroupFromTheTemplate() throws Exception {
        HostTestSupport.start();

        List<JSONObject> groups = HostTestSupport.rows("SELECT APP_GROUP_ID, GROUP_NAME, CUSTOMER_ID FROM ApplicationGroupDetails");
        assertEquals(1, groups.size());
        // The group ID is generated, so the rule query and the file path below take it from this
        // row instead of a fixed number.
        long groupId = groups.get(0).getLong("APP_GROUP_ID");
        assertEquals(1L, groups.get(0).getLong("CUSTOMER_ID"));
        // nine vendor rules from the vendor list, two store-app rules from the template
        List<JSONObject> ruleTypes = HostTestSupport.rows("SELECT m.APP_RULE_TYPE, COUNT(*) AS N FROM ACPApplicationGroupToRulesRel r"
                + " JOIN MasterApplicationRules m ON m.APP_RULE_ID = r.APP_RULE_ID WHERE r.APP_GROUP_ID = " + groupId
                + " GROUP BY m.APP_RULE_TYPE ORDER BY m.APP_RULE_TYPE");
        // The rows are ordered by rule type, so the whole result can be compared as one string:
        // type 1 holds 9 rules and type 9 holds 2, 11 in all.
        assertEquals("[{\"APP_RULE_TYPE\":1,\"N\":9},{\"APP_RULE_TYPE\":9,\"N\":2}]", new JSONArray(ruleTypes).toString());

        // The file is named after the group ID and sits under the folder of customer 1.
        Path groupJson = HostTestSupport.serverHome().resolve("client-data/1/appctrl/appgroups/" + groupId + ".json");
        JSONObject written = new JSONObject(Files.readString(groupJson));
        assertEquals(groups.get(0).getString("GROUP_NAME"), written.getString("appGroupName"));
        // The 11 here is the 9 + 2 rows counted above, so the file's rule count matches the
        // database.
        assertEquals(11, written.getJSONArray("rules").length());

        // the rest of the start: licence status (not licensed), cleanup schedule (off), unknown entries
        assertEquals(0, HostTestSupport.rows("SELECT APPCTRL_STATUS FROM CustomerInfo WHERE CUSTOMER_ID = 1").get(0).getInt("APPCTRL_STATUS"));
        assertTrue(SchedulerAPI.getInstance().isScheduleCreated("EventFeedCleanupTask"));
        // The schedule exists but is off.
        assertFalse(SchedulerAPI.getInstance().getSchedulerState("EventFeedCleanupTask"));
        assertEquals(2, HostTestSupport.rows("SELECT * FROM ACPFileHashDetails WHERE FILE_NAME = 'unknown-acp'").size());
    }
}
