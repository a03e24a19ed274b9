/*
 * Drives each of the module's tasks through the host scheduler and checks the rows or files each
 * one leaves. The single test posts one computer's events and elevations, then runs the
 * EventFeedCleanupTask schedule before and after setting EVENT_LOG_CLEANUP_DAYS. It runs
 * AppCtrlMeTrackTask for usage counts and grey-list counts. It builds a deployed group with
 * deployedGroup for AppCtrlOnDemandTask and AppCtrlFilesUpdator. runAsync waits on every queue, so
 * each assertion sees finished work.
 */
package com.me.smp.applicationcontrol.core.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.scheduler.SchedulerAPI;
import com.me.smp.applicationcontrol.HostTestSupport;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AppCtrlTasksTest {
    /**
     * One day in milliseconds; the ages below are computed as now minus N times DAY.
     */
    static final long DAY = 86400000L;

    @BeforeAll
    static void addOnOn() throws Exception {
        HostTestSupport.enableAddonAsHostWouldAfterLicensing();
    }

    /** Hands a task to the scheduler by class name, as the module does, and waits for it. */
    static void runAsync(Class<?> task, Properties props) throws Exception {
        // The scheduler takes the task by its class name; an empty raw HashMap is passed along
        // with the properties.
        SchedulerAPI.getInstance().executeAsynchronously(task.getCanonicalName(), new HashMap(), props);
        // Called with no queue names, this waits on all queues, not one named queue.
        HostTestSupport.awaitQueues();
    }

    static String exe(String name) {
        // SH is built from the name's hashCode, so the hash follows the file name. IV 1 marks
        // every such executable as verified.
        return "{\"FN\":\"" + name + "\",\"VN\":\"Vendor T\",\"PN\":\"Product T\",\"CN\":\"Vendor T\",\"SH\":\"" + name.hashCode() + "\",\"IV\":1}";
    }

    /** A static group of one new computer, with the block-list app group deployed to it; answers group, policy and collection. */
    static long[] deployedGroup(String name) throws Exception {
        // The returned array also carries the computer as its fourth element, in the order group,
        // policy, collection, computer.
        long pc = HostTestSupport.newComputer(name + "-pc");
        long group = HostTestSupport.customGroup(name, "WORKGROUP", pc);
        long policy = HostTestSupport.deployAppGroup(group, HostTestSupport.blockListAppGroup());
        // The deployment's collection is found by the name AppCtrlConfig_ followed by the group
        // name.
        long collection = HostTestSupport.rows("SELECT COLLECTION_ID FROM Collection WHERE COLLECTION_NAME = 'AppCtrlConfig_" + name + "'").get(0).getLong("COLLECTION_ID");
        return new long[]{group, policy, collection, pc};
    }

    @Test
    void eachTaskDoesItsWorkWhenTheSchedulerRunsIt() throws Exception {
        // EventFeedCleanupTask, the named daily schedule: events older than the 90 days kept go, or than the days the customer set
        long pc = HostTestSupport.newComputer("PC-FEED");
        // now is fixed once, so the expected times match the stored ones exactly.
        long now = System.currentTimeMillis();
        // Three events are posted, aged 100, 70 and 50 days.
        HttpResponse<String> posted = HostTestSupport.call("POST", "/appctrl?actionToCall=appctrl-new-event-data&resourceid=" + pc, "application/json",
                "{\"RI\":" + pc + ",\"AER\":[{\"ETI\":1,\"ET\":" + (now - 100 * DAY) + ",\"ED\":" + exe("old.exe") + "},"
                        + "{\"ETI\":1,\"ET\":" + (now - 70 * DAY) + ",\"ED\":" + exe("older.exe") + "},"
                        + "{\"ETI\":1,\"ET\":" + (now - 50 * DAY) + ",\"ED\":" + exe("recent.exe") + "}]}");
        assertEquals(200, posted.statusCode());
        HostTestSupport.awaitQueues("appctrl-scan-data");
        String events = "SELECT e.EVENT_TIME FROM ACPEventReport e JOIN ACPResourceExecutableList r ON r.RESOURCE_EXE_MAP_ID = e.RESOURCE_EXE_MAP_ID WHERE r.RESOURCE_ID = "
                + pc + " ORDER BY e.EVENT_TIME";
        // All three events are stored before any cleanup runs.
        assertEquals(3, HostTestSupport.rows(events).size());
        // and elevations older than 90 days
        posted = HostTestSupport.call("POST", "/appctrl?actionToCall=appctrl-elevated-apps&resourceid=" + pc, "application/json",
                "{\"RESOURCE_ID\":" + pc + ",\"USERS\":[{\"UID\":1,\"UN\":\"alice\",\"DU\":0}],\"ELEVATEDAPPS\":["
                        + "{\"UID\":1,\"FN\":\"setup-old.exe\",\"SH\":\"e1\",\"TIME\":" + (now - 100 * DAY) + ",\"REASON\":\"install\"},"
                        + "{\"UID\":1,\"FN\":\"setup-new.exe\",\"SH\":\"e2\",\"TIME\":" + (now - 10 * DAY) + ",\"REASON\":\"install\"}]}");
        assertEquals(200, posted.statusCode());
        HostTestSupport.awaitQueues("appctrl-request-access");
        String elevations = "SELECT ELEVATED_TIME FROM ElevatedApplications";
        assertEquals(2, HostTestSupport.rows(elevations).size());
        // With the default 90 days, the 100-day event and the 100-day elevation are removed.
        assertTrue(SchedulerAPI.getInstance().runSchedule("EventFeedCleanupTask"));
        assertEquals(List.of(now - 70 * DAY, now - 50 * DAY), HostTestSupport.rows(events).stream().map(row -> row.getLong("EVENT_TIME")).toList());
        assertEquals(List.of(now - 10 * DAY), HostTestSupport.rows(elevations).stream().map(row -> row.getLong("ELEVATED_TIME")).toList());
        // At 60 days the 70-day event goes as well and only the 50-day event stays.
        HostTestSupport.sql("INSERT INTO AppCtrlParams (PARAM_NAME, PARAM_VALUE) VALUES ('EVENT_LOG_CLEANUP_DAYS', '60')");
        assertTrue(SchedulerAPI.getInstance().runSchedule("EventFeedCleanupTask"));
        assertEquals(List.of(now - 50 * DAY), HostTestSupport.rows(events).stream().map(row -> row.getLong("EVENT_TIME")).toList());

        // AppCtrlMeTrackTask: report usage counts and grey-list action counts
        Properties usage = new Properties();
        usage.put("taskName", "AppCtrlMeTrackTask");
        usage.put("ViewName", "TaskTestView");
        runAsync(AppCtrlMeTrackTask.class, usage);
        // Each run adds one to the counter stored under the ViewName, so two runs give "2" if the
        // row starts out absent.
        runAsync(AppCtrlMeTrackTask.class, usage);
        assertEquals("2", HostTestSupport.rows("SELECT PARAM_VALUE FROM AppCtrlParams WHERE PARAM_NAME = 'TaskTestView'").get(0).getString("PARAM_VALUE"));
        Properties greyList = new Properties();
        greyList.put("taskName", "GreylistActionTask");
        greyList.put("AppGroupType", "0");
        greyList.put("AppGroupCategory", "0");
        greyList.put("AppCount", "3");
        runAsync(AppCtrlMeTrackTask.class, greyList);
        // AppGroupType 0 is recorded under GROUP_TYPE_NAME WHITELIST, and AppCount becomes
        // APPLICATION_COUNT.
        assertEquals(3L, HostTestSupport.rows("SELECT APPLICATION_COUNT FROM GreyListActionDrivenDetailRepo WHERE GROUP_TYPE_NAME = 'WHITELIST'").get(0).getLong("APPLICATION_COUNT"));

        // AppCtrlOnDemandTask: the group's computers get the policy status it is given
        long[] deployed = deployedGroup("Task-Group");
        Properties statusUpdate = new Properties();
        statusUpdate.put("taskName", "ResourcePolicyUpdate");
        // The ids, status and time are put into the Properties as Long and Integer objects, not as
        // strings.
        statusUpdate.put("resourceID", deployed[0]);
        statusUpdate.put("customerID", 1L);
        statusUpdate.put("policyID", deployed[1]);
        statusUpdate.put("status", 6);
        statusUpdate.put("appliedTime", now);
        statusUpdate.put("remarks", "task-test");
        runAsync(AppCtrlOnDemandTask.class, statusUpdate);
        // The string comparison fixes one row, its key order and its values. STATUS_ID 6 and the
        // remarks come from the task's properties.
        assertEquals("[{\"RESOURCE_ID\":" + deployed[3] + ",\"REMARKS\":\"task-test\",\"STATUS_ID\":6}]",
                HostTestSupport.rows("SELECT RESOURCE_ID, STATUS_ID, REMARKS FROM ResourcePolicy WHERE POLICY_ID = " + deployed[1]).toString());

        // AppCtrlFilesUpdator: the policy file and the collection's files are written again
        Path policyFile = HostTestSupport.serverHome().resolve("client-data/1/appctrl/policies/" + deployed[1] + ".json");
        Path collectionMeta = HostTestSupport.serverHome().resolve("client-data/1/collections/" + deployed[2] + "/config-2000.json");
        // The files are deleted first, so their existence afterwards proves the task wrote them
        // again.
        Files.delete(policyFile);
        Files.delete(collectionMeta);
        Properties files = new Properties();
        files.put("customerID", 1L);
        files.put("appGroupID", -1L);
        // The policy and collection ids are passed as lists.
        files.put("policyIDs", List.of(deployed[1]));
        files.put("collectionIDs", List.of(deployed[2]));
        runAsync(AppCtrlFilesUpdator.class, files);
        assertTrue(Files.exists(policyFile));
        assertTrue(Files.exists(collectionMeta));
    }
}
