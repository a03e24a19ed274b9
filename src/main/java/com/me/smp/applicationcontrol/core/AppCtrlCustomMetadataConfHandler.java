/*
 * Supplies custom application metadata as a JSON object whose only entry sets use_driver to the
 * string 1.
 */
package com.me.smp.applicationcontrol.core;

import com.manageengine.util.MeApplicationMetadataInterface;

import org.json.JSONObject;

public class AppCtrlCustomMetadataConfHandler implements MeApplicationMetadataInterface {

    @Override
    public JSONObject getCustomMetadataObject() throws Exception {
        JSONObject metadataObj = new JSONObject();
        metadataObj.put("use_driver", "1");
        return metadataObj;
    }
}
