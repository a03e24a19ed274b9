package com.me.smp.applicationcontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.server.admin.CustomGroupDetails;
import com.adventnet.sym.server.admin.CustomGroupUtil;
import com.adventnet.sym.server.admin.SoMHandler;
import com.me.devicemanagement.framework.server.authentication.AuthUtilAccessAPI;
import com.me.devicemanagement.framework.server.authentication.UserListenerHandler;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.scheduler.SchedulerAPI;
import com.me.smp.applicationcontrol.core.integration.AppCtrlAddonHandler;
import host.HostServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.json.JSONObject;

/**
 * Starts host.HostServer once per test JVM (surefire forks a JVM per test class) on a free port,
 * with its own in-memory database and server.home, and talks to it as a client would.
 */
public final class HostTestSupport {
    private static String baseUrl;
    private static Path serverHome;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private HostTestSupport() {
    }

    public static synchronized String start() throws Exception {
        if (baseUrl == null) {
            serverHome = Files.createTempDirectory("server-home");
            System.setProperty("server.home", serverHome.toString());
            System.setProperty("db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
            baseUrl = "http://127.0.0.1:" + new HostServer().start(0);
        }
        return baseUrl;
    }

    public static Path serverHome() {
        return serverHome;
    }

    /** Sends a request with the given media type as Content-Type and Accept; answers status and body. */
    public static HttpResponse<String> call(String method, String path, String mediaType, String body) throws Exception {
        return call(method, path, mediaType, mediaType, body);
    }

    /** As call, for a method whose @Consumes and @Produces differ: Content-Type and Accept given apart. */
    public static HttpResponse<String> call(String method, String path, String contentType, String accept, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(start() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        if (accept != null) {
            request.header("Accept", accept);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The add-on switched on, and the module's roles given to admin, as the host does once a
     * licence is granted (this host's licence always refuses, so tests begin behind it).
     */
    public static void enableAddonAsHostWouldAfterLicensing() throws Exception {
        start();
        JSONObject addOn = new JSONObject().put("customer_id", 1L);
        AppCtrlAddonHandler.getInstance().addOnPreHandling(1, addOn);
        AppCtrlAddonHandler.getInstance().addOnPostHandling(1, addOn);
        UserListenerHandler.getInstance().modifyUserRoles(AuthUtilAccessAPI.getInstance().getLoginID(), Arrays.asList(
                "All_Managed_Computer", "Common_Write", "Settings_Admin", "AppCtrl_Admin", "AppCtrl_Write", "AppCtrl_Read"));
    }

    /** Waits until the named queues and the scheduler have handled all they were given. */
    public static void awaitQueues(String... queueNames) throws Exception {
        for (int round = 0; round < 2; round++) {
            for (String queueName : queueNames) {
                DCQueueHandler.getQueue(queueName).awaitEmpty();
            }
            SchedulerAPI.getInstance().awaitIdle();
        }
    }

    /** A new managed Windows computer of customer 1 in WORKGROUP, added as the host adds one. */
    public static Long newComputer(String name) throws Exception {
        start();
        return SoMHandler.getInstance().addComputer(name, "WORKGROUP", 1L, 1);
    }

    /** A static computer group of customer 1 in the domain holding the given resources, added as the host adds one. */
    public static long customGroup(String name, String domain, Long... members) {
        CustomGroupDetails details = new CustomGroupDetails();
        details.groupName = name;
        details.groupType = 1;
        details.customerId = 1L;
        details.domainName = domain;
        details.resourceIds = members;
        return CustomGroupUtil.getInstance().addGroup(details);
    }

    /** A static computer group of customer 1 holding one new Windows computer named name + "-pc", both in WORKGROUP. */
    public static long customGroupWithNewComputer(String name) throws Exception {
        return customGroup(name, "WORKGROUP", newComputer(name + "-pc"));
    }

    /** The block-list app group the first start makes from the template: customer 1's first app group. */
    public static long blockListAppGroup() throws Exception {
        return rows("SELECT APP_GROUP_ID FROM ApplicationGroupDetails ORDER BY APP_GROUP_ID").get(0).getLong("APP_GROUP_ID");
    }

    /** Posts the policy to the deploy API as the console does, expects 200, waits for the module's internal queue and answers the new policy's ID. */
    public static long deployPolicy(String policy) throws Exception {
        HttpResponse<String> created = call("POST", "/api/1.0/appconfig/deployAppCtrlConfig", "application/deployAppCtrlConfig.v1+json", policy);
        assertEquals(200, created.statusCode(), created.body());
        awaitQueues("acp-internal-listener-queue");
        return Long.parseLong(created.body());
    }

    /** Deploys the app group to the static custom group as a Windows AppGroup policy with no settings of its own; answers the policy ID. */
    public static long deployAppGroup(long customGroup, long appGroup) throws Exception {
        return deployPolicy("{\"resourceID\":" + customGroup + ",\"cgCategory\":1,\"actionType\":2,\"platformID\":1,\"policyType\":\"AppGroup\",\"appGroupIds\":["
                + appGroup + "]}");
    }

    /** As deployAppGroup, to a custom group of that category, showing the block message "Blocked" and letting users request apps. */
    public static long deployAppGroupWithBlockMessage(long customGroup, int cgCategory, long appGroup) throws Exception {
        return deployPolicy("{\"resourceID\":" + customGroup + ",\"cgCategory\":" + cgCategory + ",\"actionType\":2,\"platformID\":1,\"policyType\":\"AppGroup\","
                + "\"appGroupIds\":[" + appGroup + "],\"policySettingBean\":{\"messageSettingBean\":{\"isEnabled\":1,\"blockMsgContent\":\"Blocked\"},"
                + "\"commonSettingBean\":{\"isAppRequestable\":1}}}");
    }

    /** Runs the statements on the host's database, as the host or an agent scan would have written those rows. */
    public static void sql(String... statements) throws Exception {
        start();
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement()) {
            for (String statement : statements) {
                stmt.execute(statement);
            }
        }
    }

    /** A Windows application in the repository under one ID for vendor, product, executable and file hash (verified). */
    public static void repositoryApp(long id, String vendor, String product, String file) throws Exception {
        sql("INSERT INTO ACPVendorDetails (VENDOR_ID, VENDOR_NAME, PLATFORM_ID) VALUES (" + id + ", '" + vendor + "', 1)",
                "INSERT INTO ACPProductDetails (PRODUCT_ID, PRODUCT_NAME, PLATFORM_ID) VALUES (" + id + ", '" + product + "', 1)",
                "INSERT INTO ACPProductVendorRel (PRODUCT_VENDOR_ID, PRODUCT_ID, VENDOR_ID) VALUES (" + id + ", " + id + ", " + id + ")",
                "INSERT INTO ACPExecutableDetails (EXECUTABLE_ID, FILE_NAME, PLATFORM_ID) VALUES (" + id + ", '" + file + "', 1)",
                "INSERT INTO ACPExeProductVendorRel (EXE_PRODUCT_VENDOR_ID, PRODUCT_VENDOR_ID, EXECUTABLE_ID) VALUES (" + id + ", " + id + ", " + id + ")",
                "INSERT INTO ACPFileHashDetails (FILE_HASH_ID, SHA256_HASH, FILE_NAME, PLATFORM_ID) VALUES (" + id + ", 'hash" + id + "', '" + file + "', 1)",
                "INSERT INTO ACPHashExeProductVendorRel (HASH_EXE_PROD_VENDOR_ID, EXE_PRODUCT_VENDOR_ID, FILE_HASH_ID, IS_VERIFIED) VALUES ("
                        + id + ", " + id + ", " + id + ", 1)");
    }

    /** Every row of a query, each as a JSON object by column label. */
    public static List<JSONObject> rows(String sql) throws Exception {
        start();
        List<JSONObject> rows = new ArrayList<>();
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                JSONObject row = new JSONObject();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i) == null ? JSONObject.NULL : rs.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
