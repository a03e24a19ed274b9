// Stand-in for the host: the config API that saves and deploys a single-configuration collection through the config handler registered for it, written from the module's calls.
package com.me.dc.configuration.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.dc.server.factory.ConfigAPIFactory;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.uac.api.v1.model.DCUser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The field map (label, configType, platform, targetType, targetData {cgList}, configDetails
 * [{configName, details [{policyID}]}], deployAction, ...) becomes a ConfigCollection; the handler
 * registered for its configuration name builds the collection properties, persists and deploys
 * them and answers with "collectionId". The field map is then kept as the collection's file
 * (server.home/collections/config-fields/<collectionId>.json) for ConfigService to read back.
 */
public class ConfigDeployService {

    public Hashtable persistConfiguration(Long customerID, Map configFields, DCUser dcUser) throws DCAPIException {
        ConfigCollection collection = toCollection(null, customerID, configFields, dcUser);
        ConfigAPIFactory handler = handlerOf(collection);
        Properties props = handler.constructSingleConfigProps(collection, collection.deployAction, collection.loginID);
        props = handler.persistAndDeployCollection(props);
        return saved(props, configFields);
    }

    public Hashtable persistModifiedSingleConfig(Long collectionId, Long customerID, Map configFields, DCUser dcUser) throws DCAPIException {
        ConfigCollection collection = toCollection(collectionId, customerID, configFields, dcUser);
        ConfigAPIFactory handler = handlerOf(collection);
        Properties props = handler.constructSingleConfigProps(collection, collection.deployAction, collection.loginID);
        props.putIfAbsent("collectionId", collectionId);
        props = handler.persistAndDeployModifiedCollection(props);
        return saved(props, configFields);
    }

    static File fieldsFile(Long collectionId) {
        return new File(System.getProperty("server.home", "."), "collections" + File.separator + "config-fields"
                + File.separator + collectionId + ".json");
    }

    private ConfigCollection toCollection(Long collectionId, Long customerID, Map configFields, DCUser dcUser) throws DCAPIException {
        try {
            List configDetails = (List) configFields.get("configDetails");
            ConfigCollection collection = new ConfigCollection();
            collection.collectionID = collectionId;
            collection.customerID = customerID;
            collection.loginID = dcUser.getLoginID();
            collection.configName = (String) ((Map) configDetails.get(0)).get("configName");
            collection.configID = configIdOf(collection.configName);
            collection.label = (String) configFields.get("label");
            collection.configType = (String) configFields.get("configType");
            collection.targetType = ((Number) configFields.get("targetType")).intValue();
            collection.targetData = new JSONObject((Map) configFields.get("targetData")).toString();
            collection.configDetails = new JSONArray((Collection) configDetails).toString();
            collection.platform = platformOf(configDetails);
            collection.deployAction = (String) configFields.get("deployAction");
            return collection;
        } catch (DCAPIException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "dc.config.errormsg.input_missing");
        }
    }

    private static ConfigAPIFactory handlerOf(ConfigCollection collection) throws DCAPIException {
        ConfigAPIFactory handler = DCApiFactoryProvider.getConfigAPI(collection.configName);
        if (handler == null) {
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "No handler for configuration " + collection.configName);
        }
        return handler;
    }

    private static Integer configIdOf(String configName) throws Exception {
        DataObject configDO = DataAccess.get("Configuration",
                new Criteria(Column.getColumn("Configuration", "CONFIG_NAME"), configName, QueryConstants.EQUAL));
        if (configDO == null || configDO.isEmpty()) {
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "Unknown configuration " + configName);
        }
        return ((Number) configDO.getFirstValue("Configuration", "CONFIG_ID")).intValue();
    }

    /** The platform of the collection is that of its policies (Policy.PLATFORM_ID). */
    private static Integer platformOf(List configDetails) throws Exception {
        List<Long> policyIDs = new ArrayList<>();
        for (Object detail : configDetails) {
            for (Object policy : (List) ((Map) detail).get("details")) {
                policyIDs.add(Long.parseLong(((Map) policy).get("policyID").toString()));
            }
        }
        DataObject policyDO = DataAccess.get("Policy",
                new Criteria(Column.getColumn("Policy", "POLICY_ID"), policyIDs.toArray(), QueryConstants.IN));
        Object platform = policyDO == null || policyDO.isEmpty() ? null : policyDO.getFirstValue("Policy", "PLATFORM_ID");
        if (platform == null) {
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "No platform for the policies " + policyIDs);
        }
        return ((Number) platform).intValue();
    }

    private static Hashtable saved(Properties props, Map configFields) throws DCAPIException {
        Object collectionId = props == null ? null : props.get("collectionId");
        if (!(collectionId instanceof Long)) {
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "The collection was not saved");
        }
        try {
            File file = fieldsFile((Long) collectionId);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new JSONObject(configFields).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Cannot write the collection file of " + collectionId);
        }
        return new Hashtable(props);
    }
}
