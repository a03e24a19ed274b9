// Stand-in for the host: the base config handler: a collection and its configuration, policies and custom-group targets kept in the host's tables, deployed to the domains of its targets, written from the module's calls.
package com.adventnet.sym.server.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.devicemanagement.framework.server.exception.SyMException;
import host.HostDB;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tables: Collection (COLLECTION_ID, COLLECTION_NAME, CREATED_TIME, MODIFIED_TIME, VERSION,
 * TARGET_VERSION), CollnToCustomerRel, ConfigData and CfgDataToCollection (the configuration),
 * CFGDataToPolicy (its policies), Filter, FilterToCollection and FilterToCustomGroupRel (its
 * custom-group targets). Collection properties: collectionId, collectionName, customerID, loginId,
 * configId, configName, CONFIG_TYPE, targetType, deployAction, policyIDs, targetData and, set by
 * a subclass, selectedCGList (the custom groups; otherwise targetData's cgList); persisting adds
 * collectionDO, the collection's rows.
 */
public class ConfigHandler {
    private static final ConfigHandler INSTANCE = new ConfigHandler();
    /** Domain meta data key of a collection. */
    static final String COLLECTION_KEY_PREFIX = "collection-";

    protected ConfigHandler() {
    }

    public static ConfigHandler getInstance() {
        return INSTANCE;
    }

    public Properties constructSingleConfigProps(ConfigCollection collnObject, String action, Long loginId) throws DCAPIException {
        Properties props = new Properties();
        putIfSet(props, "collectionId", collnObject.collectionID);
        putIfSet(props, "collectionName", collnObject.label);
        putIfSet(props, "customerID", collnObject.customerID);
        putIfSet(props, "loginId", loginId);
        putIfSet(props, "configId", collnObject.configID);
        putIfSet(props, "configName", collnObject.configName);
        putIfSet(props, "CONFIG_TYPE", collnObject.configType);
        putIfSet(props, "targetType", collnObject.targetType);
        putIfSet(props, "deployAction", action);
        putIfSet(props, "targetData", collnObject.targetData);
        List<Long> policyIDs = new ArrayList<>();
        if (collnObject.configDetails != null) {
            JSONArray configDetails = new JSONArray(collnObject.configDetails);
            for (int i = 0; i < configDetails.length(); i++) {
                JSONArray details = configDetails.getJSONObject(i).optJSONArray("details");
                for (int j = 0; details != null && j < details.length(); j++) {
                    policyIDs.add(Long.parseLong(details.getJSONObject(j).get("policyID").toString()));
                }
            }
        }
        props.put("policyIDs", policyIDs);
        return props;
    }

    /** Saves a new collection; collectionId and collectionDO are added to the properties. */
    public Properties persistCollection(Properties collectionProps) throws SyMException {
        try {
            long now = System.currentTimeMillis();
            DataObject collectionDO = new WritableDataObject();
            Row collection = new Row("Collection");
            collection.set("COLLECTION_NAME", collectionProps.get("collectionName"));
            collection.set("CREATED_TIME", now);
            collection.set("MODIFIED_TIME", now);
            collection.set("VERSION", 1);
            collection.set("TARGET_VERSION", 1);
            collectionDO.addRow(collection);
            Row customer = new Row("CollnToCustomerRel");
            customer.set("COLLECTION_ID", collection.get("COLLECTION_ID"));
            customer.set("CUSTOMER_ID", collectionProps.get("customerID"));
            collectionDO.addRow(customer);
            Row configData = new Row("ConfigData");
            configData.set("CONFIG_ID", collectionProps.get("configId"));
            collectionDO.addRow(configData);
            Row configToCollection = new Row("CfgDataToCollection");
            configToCollection.set("CONFIG_DATA_ID", configData.get("CONFIG_DATA_ID"));
            configToCollection.set("COLLECTION_ID", collection.get("COLLECTION_ID"));
            collectionDO.addRow(configToCollection);
            for (Long policyID : policyIDs(collectionProps)) {
                Row policy = new Row("CFGDataToPolicy");
                policy.set("CONFIG_DATA_ID", configData.get("CONFIG_DATA_ID"));
                policy.set("POLICY_ID", policyID);
                collectionDO.addRow(policy);
            }
            Row filter = new Row("Filter");
            collectionDO.addRow(filter);
            Row filterToCollection = new Row("FilterToCollection");
            filterToCollection.set("FILTER_ID", filter.get("FILTER_ID"));
            filterToCollection.set("COLLECTION_ID", collection.get("COLLECTION_ID"));
            collectionDO.addRow(filterToCollection);
            for (Long groupId : targetGroups(collectionProps)) {
                Row target = new Row("FilterToCustomGroupRel");
                target.set("FILTER_ID", filter.get("FILTER_ID"));
                target.set("GROUP_RESOURCE_ID", groupId);
                collectionDO.addRow(target);
            }
            SyMUtil.getPersistence().add(collectionDO);
            collectionProps.put("collectionId", ((Number) collection.get("COLLECTION_ID")).longValue());
            collectionProps.put("collectionDO", collectionDO);
            return collectionProps;
        } catch (Exception ex) {
            throw new SyMException("Cannot save collection " + collectionProps.get("collectionName"), ex);
        }
    }

    /** Saves the changed collection (name, policies, targets) under a new version; collectionDO is added. */
    public Properties persistModifiedCollection(Properties collectionProps) throws SyMException {
        Long collectionId = (Long) collectionProps.get("collectionId");
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject collectionDO = persistence.get("Collection", equal("Collection", "COLLECTION_ID", collectionId));
            Row collection = collectionDO.getFirstRow("Collection");
            if (collectionProps.get("collectionName") != null) {
                collection.set("COLLECTION_NAME", collectionProps.get("collectionName"));
            }
            collection.set("MODIFIED_TIME", System.currentTimeMillis());
            collection.set("VERSION", nextValue(collection.get("VERSION")));
            collectionDO.updateRow(collection);
            persistence.update(collectionDO);

            DataObject changes = new WritableDataObject();
            for (Object configDataId : HostDB.column("SELECT CONFIG_DATA_ID FROM CfgDataToCollection WHERE COLLECTION_ID = ?", collectionId)) {
                persistence.delete(equal("CFGDataToPolicy", "CONFIG_DATA_ID", configDataId));
                for (Long policyID : policyIDs(collectionProps)) {
                    Row policy = new Row("CFGDataToPolicy");
                    policy.set("CONFIG_DATA_ID", configDataId);
                    policy.set("POLICY_ID", policyID);
                    changes.addRow(policy);
                }
            }
            for (Object filterId : HostDB.column("SELECT FILTER_ID FROM FilterToCollection WHERE COLLECTION_ID = ?", collectionId)) {
                persistence.delete(equal("FilterToCustomGroupRel", "FILTER_ID", filterId));
                for (Long groupId : targetGroups(collectionProps)) {
                    Row target = new Row("FilterToCustomGroupRel");
                    target.set("FILTER_ID", filterId);
                    target.set("GROUP_RESOURCE_ID", groupId);
                    changes.addRow(target);
                }
            }
            persistence.add(changes);
            collectionProps.put("collectionDO", collectionRows(collectionId));
            return collectionProps;
        } catch (Exception ex) {
            throw new SyMException("Cannot save collection " + collectionId, ex);
        }
    }

    /** Makes the collection known to the agents of every domain its target groups have computers in. */
    public Properties deployCollection(Properties collectionProps) throws SyMException {
        Long collectionId = (Long) collectionProps.get("collectionId");
        try {
            deployCollectionToDomains(collectionId);
            return collectionProps;
        } catch (Exception ex) {
            throw new SyMException("Cannot deploy collection " + collectionId, ex);
        }
    }

    /**
     * Deletes the collection with its configuration, policies and targets, and takes it out of its
     * domains' meta data; the answer holds collectionId and customerID.
     */
    public Properties deleteCollection(Long collectionId) throws Exception {
        Long customerId = customerOf(collectionId);
        Set<String> domains = targetDomains(collectionId);
        List<Object> configDataIds = HostDB.column("SELECT CONFIG_DATA_ID FROM CfgDataToCollection WHERE COLLECTION_ID = ?", collectionId);
        List<Object> filterIds = HostDB.column("SELECT FILTER_ID FROM FilterToCollection WHERE COLLECTION_ID = ?", collectionId);
        Persistence persistence = SyMUtil.getPersistence();
        for (Object filterId : filterIds) {
            persistence.delete(equal("FilterToCustomGroupRel", "FILTER_ID", filterId));
            persistence.delete(equal("FilterToCollection", "FILTER_ID", filterId));
            persistence.delete(equal("Filter", "FILTER_ID", filterId));
        }
        for (Object configDataId : configDataIds) {
            persistence.delete(equal("CFGDataToPolicy", "CONFIG_DATA_ID", configDataId));
            persistence.delete(equal("CfgDataToCollection", "CONFIG_DATA_ID", configDataId));
            persistence.delete(equal("ConfigData", "CONFIG_DATA_ID", configDataId));
        }
        persistence.delete(equal("CollnToCustomerRel", "COLLECTION_ID", collectionId));
        persistence.delete(equal("Collection", "COLLECTION_ID", collectionId));
        if (customerId != null) {
            for (String domain : domains) {
                removeCollectionMetaData(collectionId, customerId, domain);
            }
        }
        Properties props = new Properties();
        props.put("collectionId", collectionId);
        putIfSet(props, "customerID", customerId);
        return props;
    }

    /** Deletes the folders with everything in them. */
    public void deleteCollectionMetaDataFolders(List collectionFolders) throws Exception {
        for (Object folder : collectionFolders) {
            ApiFactory.getFileAccessAPI().deleteDirectory(folder.toString());
        }
    }

    /** Gives each collection a new version and renews it in the meta data of its target domains. */
    public void updateVersionsAndGenerateXml(ArrayList<Long> collectionIds) throws Exception {
        Persistence persistence = SyMUtil.getPersistence();
        for (Long collectionId : collectionIds) {
            DataObject collectionDO = persistence.get("Collection", equal("Collection", "COLLECTION_ID", collectionId));
            if (collectionDO.isEmpty()) {
                continue;
            }
            Row collection = collectionDO.getFirstRow("Collection");
            collection.set("VERSION", nextValue(collection.get("VERSION")));
            collection.set("MODIFIED_TIME", System.currentTimeMillis());
            collectionDO.updateRow(collection);
            persistence.update(collectionDO);
            deployCollectionToDomains(collectionId);
        }
    }

    /**
     * Registers the collection (key "collection-<id>", its folder beside it) in the domain's
     * meta data and renews the domain's meta-data file.
     */
    public void addorUpdateCollectionMetaData(Long collectionId, String collectionDir, String domainName) throws Exception {
        Long customerId = customerOf(collectionId);
        DCMetaDataUtil metaData = DCMetaDataUtil.getInstance();
        metaData.addOrUpdateMetaData(COLLECTION_KEY_PREFIX + collectionId, customerId, domainName);
        File collectionFile = new File(metaData.getXMLFilePathForDomain(customerId, domainName, COLLECTION_KEY_PREFIX + collectionId + ".properties"));
        Properties location = new Properties();
        location.setProperty("collectionId", String.valueOf(collectionId));
        location.setProperty("folder", collectionDir);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        location.store(bytes, null);
        ApiFactory.getFileAccessAPI().writeFile(collectionFile.getPath(), bytes.toByteArray());
        metaData.generateMetaData(customerId, domainName);
    }

    void removeCollectionMetaData(Long collectionId, Long customerId, String domainName) throws Exception {
        DCMetaDataUtil metaData = DCMetaDataUtil.getInstance();
        ApiFactory.getFileAccessAPI().deleteFile(metaData.getXMLFilePathForDomain(customerId, domainName, COLLECTION_KEY_PREFIX + collectionId + ".properties"));
        metaData.removeMetaData(COLLECTION_KEY_PREFIX + collectionId, customerId, domainName);
        metaData.generateMetaData(customerId, domainName);
    }

    void deployCollectionToDomains(Long collectionId) throws Exception {
        Long customerId = customerOf(collectionId);
        String collectionDir = DCMetaDataUtil.getInstance().getCollnFolderPath(customerId, collectionId);
        for (String domain : targetDomains(collectionId)) {
            addorUpdateCollectionMetaData(collectionId, collectionDir, domain);
        }
    }

    static Long customerOf(Long collectionId) throws Exception {
        List<Object> customers = HostDB.column("SELECT CUSTOMER_ID FROM CollnToCustomerRel WHERE COLLECTION_ID = ?", collectionId);
        return customers.isEmpty() ? null : ((Number) customers.get(0)).longValue();
    }

    /** The domains of the computers in the collection's target custom groups. */
    static Set<String> targetDomains(Long collectionId) throws Exception {
        Set<String> domains = new LinkedHashSet<>();
        for (Object domain : HostDB.column("SELECT DISTINCT r.DOMAIN_NETBIOS_NAME FROM FilterToCollection fc"
                + " JOIN FilterToCustomGroupRel fg ON fg.FILTER_ID = fc.FILTER_ID"
                + " JOIN CustomGroupMemberRel m ON m.GROUP_RESOURCE_ID = fg.GROUP_RESOURCE_ID"
                + " JOIN Resource r ON r.RESOURCE_ID = m.MEMBER_RESOURCE_ID"
                + " WHERE fc.COLLECTION_ID = ? AND r.DOMAIN_NETBIOS_NAME IS NOT NULL ORDER BY 1", collectionId)) {
            domains.add(domain.toString());
        }
        return domains;
    }

    private static DataObject collectionRows(Long collectionId) throws Exception {
        Persistence persistence = SyMUtil.getPersistence();
        DataObject rows = persistence.get("Collection", equal("Collection", "COLLECTION_ID", collectionId));
        rows.merge(persistence.get("CollnToCustomerRel", equal("CollnToCustomerRel", "COLLECTION_ID", collectionId)));
        return rows;
    }

    private static List<Long> policyIDs(Properties props) {
        List<Long> ids = new ArrayList<>();
        if (props.get("policyIDs") instanceof List) {
            for (Object id : (List<?>) props.get("policyIDs")) {
                ids.add(Long.parseLong(id.toString()));
            }
        }
        return ids;
    }

    /** selectedCGList when a subclass set it, else the cgList of targetData. */
    private static List<Long> targetGroups(Properties props) {
        List<Long> ids = new ArrayList<>();
        if (props.get("selectedCGList") instanceof List) {
            for (Object id : (List<?>) props.get("selectedCGList")) {
                ids.add(Long.parseLong(id.toString()));
            }
        } else if (props.get("targetData") != null) {
            JSONArray groups = new JSONObject(props.get("targetData").toString()).optJSONArray("cgList");
            for (int i = 0; groups != null && i < groups.length(); i++) {
                ids.add(Long.parseLong(groups.get(i).toString()));
            }
        }
        return ids;
    }

    static Integer nextValue(Object version) {
        return version == null ? 1 : ((Number) version).intValue() + 1;
    }

    static Criteria equal(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    private static void putIfSet(Properties props, String key, Object value) {
        if (value != null) {
            props.put(key, value);
        }
    }
}
