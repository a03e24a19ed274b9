/*
 * Checks that ReplaceAppCtrlJSONKeys.replaceJsonKeys renames the long keys of a running-process
 * scan to the short keys used by the other tests' payloads. It checks the top level, each element
 * of the process array and the parent object nested in a process. A key with no short form keeps
 * its name.
 */
package com.me.smp.applicationcontrol.core.constants;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ReplaceAppCtrlJSONKeysTest {

    @Test
    void runningProcessScanWithLongKeysComesOutWithTheShortKeysTheHandlerReads() {
        String post = "{\"RESOURCE_ID\": 301,"
                + " \"resourcetorunningprocess\": [{"
                + "   \"file_name\": \"notepad++.exe\", \"vendor_name\": \"Notepad++ Team\","
                + "   \"product_name\": \"Notepad++\", \"company_name\": \"Don Ho\","
                + "   \"sha256_hash\": \"9f2c6a1e\", \"is_verified\": 1, \"is_elevated\": 0,"
                + "   \"full_path\": \"C:\\\\Program Files\\\\Notepad++\\\\notepad++.exe\","
                + "   \"executable_id\": 77,"
                + "   \"parent_exe_details\": {\"file_name\": \"explorer.exe\", \"vendor_name\": \"Microsoft\","
                + "     \"product_name\": \"Windows\", \"company_name\": \"Microsoft\", \"sha256_hash\": \"4b1d\"}"
                + " }]}";

        // A JSONObject goes in, so the result is cast back to JSONObject before its keys are read.
        JSONObject result = (JSONObject) ReplaceAppCtrlJSONKeys.replaceJsonKeys(new JSONObject(post));

        assertEquals(301L, result.getLong("RI"));
        // The long key must be removed, not just copied under the short one.
        assertFalse(result.has("RESOURCE_ID"));
        JSONArray processes = result.getJSONArray("ARP");
        assertEquals(1, processes.length());

        JSONObject exe = processes.getJSONObject(0);
        assertEquals("notepad++.exe", exe.getString("FN"));
        assertEquals("Notepad++ Team", exe.getString("VN"));
        assertEquals("Notepad++", exe.getString("PN"));
        assertEquals("Don Ho", exe.getString("CN"));
        assertEquals("9f2c6a1e", exe.getString("SH"));
        assertEquals(1, exe.getInt("IV"));
        assertEquals(0, exe.getInt("IE"));
        // The Java literal escapes each backslash twice, once for Java and once for JSON, so the
        // parsed path holds single backslashes.
        assertEquals("C:\\Program Files\\Notepad++\\notepad++.exe", exe.getString("FUP"));
        // a key without a short form is kept as it is
        assertEquals(77, exe.getInt("executable_id"));
        assertFalse(exe.has("file_name"));

        // The nested parent object is renamed too, so renaming does not stop at the first level.
        JSONObject parent = exe.getJSONObject("PED");
        assertEquals("explorer.exe", parent.getString("FN"));
        assertEquals("Microsoft", parent.getString("VN"));
        assertEquals("Windows", parent.getString("PN"));
        assertEquals("4b1d", parent.getString("SH"));
        assertTrue(parent.has("CN"));
        // Five keys go into the parent and five come out, so no long-form key was left beside its
        // short form.
        assertEquals(5, parent.length());
    }
}
