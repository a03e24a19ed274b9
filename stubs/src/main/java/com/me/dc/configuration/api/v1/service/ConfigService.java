// Stand-in for the host: reads back the settings a collection was saved with, written from the module's calls.
package com.me.dc.configuration.api.v1.service;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public class ConfigService {

    /**
     * The field map the collection was last saved with (see ConfigDeployService), with the given
     * fields (e.g. mimeVersion, targetType) laid over it.
     */
    public Map getCollectionDetails(Long collectionId, Hashtable configFieldsTable, DCUser dcUser) throws DCAPIException {
        File file = ConfigDeployService.fieldsFile(collectionId);
        if (collectionId == null || !file.isFile()) {
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "Unknown collection " + collectionId);
        }
        Map<String, Object> fields;
        try {
            fields = new HashMap<>(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).toMap());
        } catch (Exception ex) {
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Cannot read the collection file of " + collectionId);
        }
        if (configFieldsTable != null) {
            fields.putAll(configFieldsTable);
        }
        return fields;
    }
}
