/*
 * Exercises the dashboard endpoints under /dashboard/ against data from one posted scan. Setup
 * enables the add-on, registers computer PC-DASH and posts two executables under the short keys,
 * one with IV 1 and one with IV 0. It then waits for the scan queue so that every test reads
 * stored rows. Each test fetches count cards and graphs through get, which fails on any status
 * other than 200 and reports the body.
 */
package com.me.smp.applicationcontrol.core.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.sym.server.admin.SoMHandler;
import com.me.smp.applicationcontrol.HostTestSupport;
import java.net.http.HttpResponse;
import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The dashboard producers at /dashboard/..., fed by one computer's scan. */
class DashboardTest {

    @BeforeAll
    static void scan() throws Exception {
        // The add-on has to be on before the agent post, because the add-on test shows the agent
        // endpoint answering 403 while it is off.
        HostTestSupport.enableAddonAsHostWouldAfterLicensing();
        // addComputer returns the resource id, and RI carries it so the scan is tied to PC-DASH.
        long pc = SoMHandler.getInstance().addComputer("PC-DASH", "CORP", 1L, 1);
        String notepad = "{\"FN\":\"notepad.exe\",\"VN\":\"Microsoft\",\"PN\":\"Windows\",\"CN\":\"Microsoft\",\"SH\":\"aa11\",\"IV\":1,\"FUP\":\"C:\\\\Windows\\\\notepad.exe\",\"SN\":\"S1\",\"ICN\":\"MS CA\"}";
        String tool = "{\"FN\":\"tool.exe\",\"VN\":\"Acme\",\"PN\":\"Toolbox\",\"CN\":\"Acme\",\"SH\":\"bb22\",\"IV\":0,\"FUP\":\"C:\\\\Acme\\\\tool.exe\",\"SN\":\"S2\",\"ICN\":\"Acme CA\"}";
        HttpResponse<String> posted = HostTestSupport.call("POST", "/appctrl?actionToCall=appctrl-new-scan-data&computer=PC-DASH&domain=CORP", "application/json",
                "{\"RI\":" + pc + ",\"ARP\":[" + notepad + "," + tool + "]}");
        assertEquals(200, posted.statusCode());
        // The POST only queues the scan, so without this wait the assertions would race the queue
        // consumer.
        HostTestSupport.awaitQueues("appctrl-scan-data");
    }

    private static String get(String path) throws Exception {
        HttpResponse<String> response = HostTestSupport.call("GET", "/dashboard/" + path, null, null);
        // The response body is passed as the failure message, so a server error shows its text.
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    @Test
    void privilegedAppsGraphCountsComputersPerProduct() throws Exception {
        // The module only reads PrivilegeAppDetails; tool.exe stands in it as a privileged app.
        long toolHash = HostTestSupport.rows("SELECT x.HASH_EXE_PROD_VENDOR_ID FROM ACPHashExeProductVendorRel x JOIN ACPFileHashDetails h"
                + " ON h.FILE_HASH_ID = x.FILE_HASH_ID WHERE h.SHA256_HASH = 'bb22'").get(0).getLong("HASH_EXE_PROD_VENDOR_ID");
        // Nothing in the posted scan fills PrivilegeAppDetails, so a row is inserted by hand,
        // keyed by the product-vendor link of hash bb22.
        HostTestSupport.sql("INSERT INTO PrivilegeAppDetails (HASH_EXE_PROD_VENDOR_ID) VALUES (" + toolHash + ")");
        JSONArray entries = new JSONArray(get("graph/columns/PrivilegeApplicationDetails"));
        assertEquals(1, entries.length(), entries.toString());
        assertEquals("Toolbox", entries.getJSONObject(0).getString("name"));
        // A value of 1 means one computer runs the Toolbox product.
        assertEquals(1, entries.getJSONObject(0).getInt("value"));
    }

    @Test
    void cardsAndChartsCountTheScannedComputerAndProducts() throws Exception {
        JSONArray cards = new JSONArray(get("count/app_ctrl_status_multi_count"));
        // The multi-count holds three cards, and the first card counts computers without a policy.
        assertEquals(3, cards.length());
        // the scanned computer has no policy yet
        assertEquals(1, cards.getJSONObject(0).getInt("count"));
        // An unknown card name gives an empty array, not an error status.
        assertEquals("[]", get("count/no_such_card"));

        // The first label of the first data row is read. notepad.exe was posted with IV 1, so its
        // product Windows leads the verified chart.
        JSONArray verified = new JSONArray(get("graph/bar/top_verified_products")).getJSONObject(0).getJSONArray("data").getJSONArray(0);
        assertEquals("Windows", verified.getJSONArray(0).getString(0));
        JSONArray unverified = new JSONArray(get("graph/bar/top_unverified_products")).getJSONObject(0).getJSONArray("data").getJSONArray(0);
        // tool.exe was posted with IV 0, so its product Toolbox leads the unverified chart.
        assertEquals("Toolbox", unverified.getJSONArray(0).getString(0));

        // no deployment yet
        assertEquals("null", get("graph/values/cg_policy_summary"));
    }
}
