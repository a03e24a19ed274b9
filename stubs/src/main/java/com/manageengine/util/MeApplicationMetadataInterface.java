// Stand-in for the host: the hook through which a module adds its own entries to the application metadata, written from the module's calls.
package com.manageengine.util;

import org.json.JSONObject;

public interface MeApplicationMetadataInterface {

    JSONObject getCustomMetadataObject() throws Exception;
}
