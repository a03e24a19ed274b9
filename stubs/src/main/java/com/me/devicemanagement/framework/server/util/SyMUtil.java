// Stand-in for the host: the host's server utility, written from the module's calls.
package com.me.devicemanagement.framework.server.util;

import com.adventnet.persistence.Persistence;

import org.json.JSONObject;

public class SyMUtil {

    public static Persistence getPersistence() {
        return new Persistence();
    }

    public static Persistence getPersistenceLite() {
        return new Persistence();
    }

    /** Parses queue text as a JSON object; text that is not one throws JSONException. */
    public static JSONObject convertStringToJSONObject(String jsonText) {
        return new JSONObject(jsonText);
    }
}
