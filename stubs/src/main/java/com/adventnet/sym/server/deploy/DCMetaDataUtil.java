// Stand-in for the host: the files agents read, under server.home/client-data/<customer>/ (collections, per-domain meta data, customer meta data), written from the module's calls.
package com.adventnet.sym.server.deploy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.manageengine.util.MeApplicationMetadataInterface;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import host.HostDB;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Layout under the customer's folder: collections/<collectionId>/ (a collection's files),
 * domain-data/<domain>/ (a domain's files; meta-data.properties registers the meta data keys of
 * the domain with their update times, meta-data.json is generated from it), and
 * customer-meta-params.properties with customer-meta-data.json generated from it.
 */
public class DCMetaDataUtil {
    private static final DCMetaDataUtil INSTANCE = new DCMetaDataUtil();
    private static final String DOMAIN_REGISTRY = "meta-data.properties";
    private static final String DOMAIN_META_FILE = "meta-data.json";
    private static final String CUSTOMER_PARAMS = "customer-meta-params.properties";
    private static final String CUSTOMER_META_FILE = "customer-meta-data.json";

    public static DCMetaDataUtil getInstance() {
        return INSTANCE;
    }

    public String getClientDataParentDir() {
        return new File(System.getProperty("server.home", "."), "client-data").getAbsolutePath();
    }

    public String getClientDataDir(Long customerId) {
        return getClientDataParentDir() + File.separator + customerId;
    }

    public String getCollnFolderPath(Long customerId, Long collectionId) {
        return getClientDataDir(customerId) + File.separator + "collections" + File.separator + collectionId;
    }

    public String getXMLFilePathForColln(Long customerId, Long collectionId, String fileName) {
        return getCollnFolderPath(customerId, collectionId) + File.separator + fileName;
    }

    public String getXMLFilePathForDomain(Long customerId, String domainName, String fileName) {
        return domainDir(customerId, domainName) + File.separator + fileName;
    }

    /** The file a collection of the configuration is written to. */
    public String getConfigFileName(Integer configId) {
        return "config-" + configId + ".xml";
    }

    /**
     * The customer's collections whose target groups hold resources of the domain, with their
     * customer row; the target-based part (which configuration, platforms and resources) is joined
     * on by the caller.
     */
    public SelectQuery getCollectionMetaDataBaseQuery(Long customerId, String domainName, Integer targetType, Integer applyType, Integer platformId, Long resourceId) {
        SMPPolicyDataProvider policies = SMPPolicyDataProvider.getInstance();
        List<Long> inDomain = new ArrayList<>();
        for (Long collectionId : HostDB.ids("SELECT COLLECTION_ID FROM CollnToCustomerRel WHERE CUSTOMER_ID = ? ORDER BY 1", customerId)) {
            if (policies.getDomainNameResourceMap(policies.getResourceIDsAssociatedToCollection(collectionId)).containsKey(domainName)) {
                inDomain.add(collectionId);
            }
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
        query.addJoin(new Join("Collection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Collection", "*"));
        query.addSelectColumn(Column.getColumn("CollnToCustomerRel", "*"));
        query.setCriteria(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), inDomain, QueryConstants.IN)));
        return query;
    }

    /**
     * Writes the rows as XML: under the root DataObject one element per row, named by its table,
     * its non-null columns as attributes (the form SyMUtil.convertXMLToDO reads).
     */
    public void generateXML(DataObject dataObject, String filePath) throws SyMException {
        try {
            JSONObject tables = new JSONObject(Do2JsonConverter.getJsonString(dataObject));
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = document.createElement("DataObject");
            document.appendChild(root);
            for (String table : new TreeSet<>(tables.keySet())) {
                JSONArray rows = tables.getJSONArray(table);
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    Element element = document.createElement(table);
                    for (String column : new TreeSet<>(row.keySet())) {
                        if (!row.isNull(column)) {
                            element.setAttribute(column, String.valueOf(row.get(column)));
                        }
                    }
                    root.appendChild(element);
                }
            }
            File file = new File(filePath);
            Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            try (OutputStream out = new FileOutputStream(file)) {
                transformer.transform(new DOMSource(document), new StreamResult(out));
            }
        } catch (Exception ex) {
            throw new SyMException("Cannot write " + filePath, ex);
        }
    }

    /** Registers (or marks as updated now) the meta data of that key in the domain. */
    public void addOrUpdateMetaData(String metaDataKey, Long customerId, String domainName) throws SyMException {
        File registry = new File(domainDir(customerId, domainName), DOMAIN_REGISTRY);
        Properties keys = load(registry);
        keys.setProperty(metaDataKey, String.valueOf(System.currentTimeMillis()));
        store(keys, registry);
    }

    /** Takes the key out of the domain's meta data (the host's own call, when a collection goes). */
    public void removeMetaData(String metaDataKey, Long customerId, String domainName) throws SyMException {
        File registry = new File(domainDir(customerId, domainName), DOMAIN_REGISTRY);
        Properties keys = load(registry);
        if (keys.remove(metaDataKey) != null) {
            store(keys, registry);
        }
    }

    public void addOrUpdateMetaData(String metaDataKey, Long customerId, Collection<String> domainNames) throws SyMException {
        for (String domainName : domainNames) {
            addOrUpdateMetaData(metaDataKey, customerId, domainName);
        }
    }

    /** Writes the domain's meta-data.json: each registered key with its update time. */
    public void generateMetaData(Long customerId, String domainName) throws SyMException {
        File dir = new File(domainDir(customerId, domainName));
        JSONObject meta = new JSONObject();
        meta.put("customerId", customerId);
        meta.put("domain", domainName);
        meta.put("generatedTime", System.currentTimeMillis());
        meta.put("metaData", new JSONObject(new TreeMap<>(load(new File(dir, DOMAIN_REGISTRY)))));
        write(new File(dir, DOMAIN_META_FILE), meta);
    }

    /** As generateMetaData(customerId, domainName); the flag changes nothing here, no agent being told of it. */
    public void generateMetaData(Long customerId, String domainName, boolean notifyAgents) throws SyMException {
        generateMetaData(customerId, domainName);
    }

    public void generateMetaData(Long customerId, Collection<String> domainNames) throws SyMException {
        for (String domainName : domainNames) {
            generateMetaData(customerId, domainName);
        }
    }

    public void addOrUpdateCustomerMetaDataParam(String paramName, String paramValue, Long customerId) throws SyMException {
        File params = new File(getClientDataDir(customerId), CUSTOMER_PARAMS);
        Properties values = load(params);
        values.setProperty(paramName, paramValue);
        store(values, params);
    }

    /**
     * Writes the customer's customer-meta-data.json from its parameters and the metadata each
     * registered module adds; the flag changes nothing here, no agent being told of it.
     */
    public void generateCustomerMetaData(Long customerId, boolean notifyAgents) throws SyMException {
        JSONObject meta = new JSONObject();
        meta.put("customerId", customerId);
        meta.put("generatedTime", System.currentTimeMillis());
        meta.put("params", new JSONObject(new TreeMap<>(load(new File(getClientDataDir(customerId), CUSTOMER_PARAMS)))));
        JSONObject modules = new JSONObject();
        try {
            for (Map.Entry<String, MeApplicationMetadataInterface> module : DCApiFactoryProvider.getApplicationMetadata().entrySet()) {
                modules.put(module.getKey(), module.getValue().getCustomMetadataObject());
            }
        } catch (Exception ex) {
            throw new SyMException("Cannot read a module's metadata", ex);
        }
        meta.put("applicationMetadata", modules);
        write(new File(getClientDataDir(customerId), CUSTOMER_META_FILE), meta);
    }

    private String domainDir(Long customerId, String domainName) {
        return getClientDataDir(customerId) + File.separator + "domain-data" + File.separator + domainName;
    }

    private static Properties load(File file) throws SyMException {
        Properties properties = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException ex) {
                throw new SyMException("Cannot read " + file, ex);
            }
        }
        return properties;
    }

    private static void store(Properties properties, File file) throws SyMException {
        try {
            Files.createDirectories(file.getParentFile().toPath());
            try (OutputStream out = new FileOutputStream(file)) {
                properties.store(out, null);
            }
        } catch (IOException ex) {
            throw new SyMException("Cannot write " + file, ex);
        }
    }

    private static void write(File file, JSONObject json) throws SyMException {
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), json.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            throw new SyMException("Cannot write " + file, ex);
        }
    }
}
