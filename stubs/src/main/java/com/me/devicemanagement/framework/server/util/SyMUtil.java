// Stand-in for the host: the host's server utility; the persistence hands on to the host's util SyMUtil, written from the module's calls.
package com.me.devicemanagement.framework.server.util;

import com.adventnet.persistence.Persistence;

import org.json.JSONObject;

public class SyMUtil {

    public static Persistence getPersistence() {
        return com.adventnet.sym.server.util.SyMUtil.getPersistence();
    }

    public static Persistence getPersistenceLite() {
        return com.adventnet.sym.server.util.SyMUtil.getPersistenceLite();
    }

    /** Parses queue text as a JSON object; text that is not one throws JSONException. */
    public static JSONObject convertStringToJSONObject(String jsonText) {
        return new JSONObject(jsonText);
    }
}
