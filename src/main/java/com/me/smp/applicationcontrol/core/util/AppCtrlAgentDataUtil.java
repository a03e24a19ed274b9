/*
 * Turns an agent's application scan, a JSON array of executable entries that may each carry a
 * parent entry under "PED", into rows across the ACP repository and relation tables, and
 * separately upserts certificate and store app records. populateScanData fixes the order of the
 * work. First preProcessScanData fills placeholder fields in place. Then
 * populateIndividualRepoData upserts vendor, product, file hash and executable rows and keeps
 * their id maps in an AppCtrlAgentDataBean. Next populateMappingData builds the relation,
 * per-resource and parent-child rows from those ids, and finally populateCertData records signing
 * certificates. Each step loads existing rows into a DataObject, adds or edits rows in memory and
 * writes them with one persistence update.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.smp.applicationcontrol.api.v1.model.AppCtrlAgentDataBean;
import com.me.smp.applicationcontrol.api.v1.model.AppCtrlExeDataBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods. The only state passed between steps is the AppCtrlAgentDataBean
 * argument and the JSON array, which preProcessScanData edits in place.
 */
public class AppCtrlAgentDataUtil {

    private final static Logger LOGGER = Logger.getLogger("AppCtrlLogger");

    /**
     * Narrows selectQuery to rows matching one of the key pairs. Each pair becomes a conjunction
     * of a criteria on leftCol with the key and one on rightCol with the value. The pairs are
     * joined with OR, and the result is ANDed with any criteria the query already had. Example:
     * keys {5→9, 5→12} give (left with 5 and right with 9) or (left with 5 and right with 12).
     */
    private static void modifySelectQueryForLookup(SelectQuery selectQuery, Column leftCol, Column rightCol, MultiValuedMap<Long, Long> keys) {

        String concatSyntax = "STRING_CONCAT";
        String columnName = "CONCAT_REL_COL";
        Boolean isOldMSSQL = DCApiFactoryProvider.getReportAPI().isOldMSSQL();
        if (isOldMSSQL != null && isOldMSSQL) {
            concatSyntax = "STRING_CONCAT_BEFORE_MSSQL_2012";
        }

        Column relFunctionColumn = Column.createFunction(concatSyntax, new Object[]{leftCol, "####", rightCol});
        relFunctionColumn.setColumnAlias(columnName);
        relFunctionColumn.setDataType("CHAR");
        // Builds one pair's conjunction, so the first pair and every later pair share the same
        // shape.
        BiFunction<Long, Long, Criteria> unionizer = (val1, val2) -> {
            Criteria criteria1 = new Criteria(leftCol, val1, 0);
            criteria1 = criteria1.and(new Criteria(rightCol, val2, 0));
            return criteria1;
        };

        Criteria criteria = null;
        // A pair that the multimap holds twice adds the same disjunct again, which does not change
        // which rows match.
        for (Map.Entry<Long, Long> key : keys.entries()) {
            if (criteria == null) {
                criteria = unionizer.apply(key.getKey(), key.getValue());
            } else {
                criteria = criteria.or(unionizer.apply(key.getKey(), key.getValue()));
            }
        }

        // Combining after the loop keeps the whole OR group together, so existing criteria
        // restrict every pair and not only the last one.
        if (selectQuery.getCriteria() != null) {
            criteria = criteria.and(selectQuery.getCriteria());
        }

        selectQuery.setCriteria(criteria);
    }

    /**
     * Resolves one entry's executable, file hash, product and vendor ids through the bean's maps
     * and adds a single pair chosen by type. Type 0 adds (vendorID, productID), type 1 adds
     * (product-vendor relation id, executableID) and type 2 adds (executable relation id,
     * fileHashID). Types 1 and 2 read relation maps that the bean holds only after
     * addProdVendorRel and addExeProdVendorRel have run. Any other type adds nothing. The passed
     * map is mutated and returned.
     */
    private static MultiValuedMap<Long, Long> fetchKeyString(JSONObject exeObj, int type, AppCtrlAgentDataBean dataBean, MultiValuedMap<Long, Long> key) {

        // Each of these getString calls needs its key present or it throws JSONException;
        // preProcessScanData fills every one of them beforehand.
        String vendorName = exeObj.getString("VN");
        String teamID = exeObj.getString("TI");
        String productName = exeObj.getString("PN");
        String bundleId = exeObj.getString("BI");
        String fileName = exeObj.getString("FN");
        String companyName = exeObj.getString("CN");
        String sha256 = exeObj.getString("SH");

        long executableID = dataBean.fetchExeID(fileName, companyName);
        long fileHashID = dataBean.fetchFileHashID(sha256);
        long productID = dataBean.fetchProductID(productName, bundleId);
        long vendorID = dataBean.fetchVendorID(vendorName, teamID);

        switch (type) {
            case 0 -> key.put(vendorID, productID);
            case 1 -> key.put(dataBean.getProdVendorMapId(vendorID, productID), executableID);
            case 2 -> key.put(dataBean.getExeProdVendorMapId(dataBean.getProdVendorMapId(vendorID, productID), executableID), fileHashID);
        }

        return key;
    }

    /**
     * Collects key pairs of the given type for every entry, adding the parent's pair before the
     * child's. ArrayListValuedHashMap keeps duplicates, so two entries with the same vendor and
     * product yield that pair twice. The insert loops tolerate this because they look the row up
     * in their DataObject before adding one.
     */
    private static MultiValuedMap<Long, Long> fetchKeySet(JSONArray scanData, AppCtrlAgentDataBean dataBean, int type) {

        MultiValuedMap<Long, Long> map = new ArrayListValuedHashMap<>();

        for (int ind = 0; ind < scanData.length(); ind++) {
            JSONObject exeObj = scanData.getJSONObject(ind);
            // Entries without "PED" get an empty object, whose length 0 skips the parent step.
            JSONObject parentObj = exeObj.has("PED") ? exeObj.getJSONObject("PED") : new JSONObject();
            if (parentObj.length() != 0) {
                fetchKeyString(parentObj, type, dataBean, map);
            }
            fetchKeyString(exeObj, type, dataBean, map);
        }
        return map;
    }

    /**
     * Upserts vendor rows for every entry and its parent, matching on name, team id and platform.
     * It returns a MultiKeyMap from (VENDOR_NAME, TEAM_ID) to VENDOR_ID. Existing rows are never
     * edited; only missing ones are added. On any exception it logs and returns null, which then
     * becomes the bean's vendor map.
     */
    public static MultiKeyMap addOrUpdateVendorData(JSONArray scanDataArr, Set<String> vendorNames) {

        try {
            // Preloads candidates by name only. The loop then picks the exact row from this
            // in-memory set with getRow, so a stored row whose name matches but whose team or
            // platform differs is treated as absent and a new row is added.
            Criteria vendorCrit = new Criteria(new Column("ACPVendorDetails", "VENDOR_NAME"), vendorNames.toArray(), 8, true);
            DataObject vendorDo = DataAccess.get("ACPVendorDetails", vendorCrit);
            // Overwritten by each entry, so after the loop it holds the last entry's PT and the
            // returned map covers only that platform. Example: if the last entry has PT 2, rows
            // with PLATFORM_ID 1 are left out of the map even though they were fetched or added.
            Integer platform = 0;
            for (int ind = 0; ind < scanDataArr.length(); ind++) {
                JSONObject exeObject = scanDataArr.getJSONObject(ind);
                JSONObject parentObject = exeObject.has("PED") ? exeObject.getJSONObject("PED") : new JSONObject();

                String vendorName = exeObject.getString("VN");
                String teamId = exeObject.getString("TI");
                Integer platformType = exeObject.getInt("PT");
                platform = platformType;
                vendorCrit = new Criteria(new Column("ACPVendorDetails", "VENDOR_NAME"), vendorName, 0, true);
                vendorCrit = vendorCrit.and(new Criteria(new Column("ACPVendorDetails", "TEAM_ID"), teamId, 0, true));
                vendorCrit = vendorCrit.and(new Criteria(new Column("ACPVendorDetails", "PLATFORM_ID"), platformType, 0));

                // getRow searches the DataObject in memory, including rows added earlier in this
                // loop, so two entries naming the same vendor create just one new row.
                Row vendorRow = vendorDo.getRow("ACPVendorDetails", vendorCrit);
                if (vendorRow == null) {
                    vendorRow = new Row("ACPVendorDetails");
                    vendorRow.set("VENDOR_NAME", vendorName);
                    vendorRow.set("TEAM_ID", teamId);
                    vendorRow.set("PLATFORM_ID", platformType);
                    vendorDo.addRow(vendorRow);
                }

                // The parent's vendor is matched with the parent's own PT, which may differ from
                // the child's.
                if (parentObject.length() != 0) {
                    String parentVendorName = parentObject.getString("VN");
                    String parentTeamId = parentObject.getString("TI");
                    Integer parentPlatform = parentObject.getInt("PT");

                    vendorCrit = new Criteria(new Column("ACPVendorDetails", "VENDOR_NAME"), parentVendorName, 0, true);
                    vendorCrit = vendorCrit.and(new Criteria(new Column("ACPVendorDetails", "TEAM_ID"), parentTeamId, 0, true));
                    vendorCrit = vendorCrit.and(new Criteria(new Column("ACPVendorDetails", "PLATFORM_ID"), parentPlatform, 0));

                    vendorRow = vendorDo.getRow("ACPVendorDetails", vendorCrit);
                    if (vendorRow == null) {
                        vendorRow = new Row("ACPVendorDetails");
                        vendorRow.set("VENDOR_NAME", parentVendorName);
                        vendorRow.set("TEAM_ID", parentTeamId);
                        vendorRow.set("PLATFORM_ID", parentPlatform);
                        vendorDo.addRow(vendorRow);
                    }
                }
            }
            // A single write covers all new rows. The map below is read from the DataObject
            // returned by this update.
            vendorDo = SyMUtil.getPersistence().update(vendorDo);

            MultiKeyMap vendorMap = new MultiKeyMap();
            Iterator vendors = vendorDo.getRows("ACPVendorDetails");
            while (vendors.hasNext()) {
                Row vendorRow = (Row) vendors.next();
                if (vendorRow.get("PLATFORM_ID").equals(platform)){
                    vendorMap.put(vendorRow.get("VENDOR_NAME").toString(), vendorRow.get("TEAM_ID").toString(), vendorRow.getLong("VENDOR_ID"));
                }
            }
            return vendorMap;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while processing vendor details", e);
        }
        return null;
    }

    /**
     * Applies the same upsert as for vendors to product rows, matched on product name, bundle id
     * and platform. It returns (PRODUCT_NAME, BUNDLE_ID) → PRODUCT_ID for the last entry's
     * platform, or null after logging a failure.
     */
    public static MultiKeyMap addOrUpdateProductDetails(JSONArray scanDataArr, Set<String> productNames) {

        try {
            Criteria productCrit = new Criteria(new Column("ACPProductDetails", "PRODUCT_NAME"), productNames.toArray(), 8, true);
            DataObject productDO = DataAccess.get("ACPProductDetails", productCrit);
            Integer platform = 0;

            for (int ind = 0; ind < scanDataArr.length(); ind++) {
                JSONObject exeObject = scanDataArr.getJSONObject(ind);
                JSONObject parentObject = exeObject.has("PED") ? exeObject.getJSONObject("PED") : new JSONObject();

                String productName = exeObject.getString("PN");
                String bundleId = exeObject.getString("BI");
                Integer platformType = exeObject.getInt("PT");
                platform = platformType;
                productCrit = new Criteria(new Column("ACPProductDetails", "PRODUCT_NAME"), productName, 0, true);
                productCrit = productCrit.and(new Criteria(new Column("ACPProductDetails", "BUNDLE_ID"), bundleId, 0, true));
                productCrit = productCrit.and(new Criteria(new Column("ACPProductDetails", "PLATFORM_ID"), platformType, 0));

                // Rows added for earlier entries in this batch are found here too, so repeated
                // products add one row.
                Row productRow = productDO.getRow("ACPProductDetails", productCrit);
                if (productRow == null) {
                    productRow = new Row("ACPProductDetails");
                    productRow.set("PRODUCT_NAME", productName);
                    productRow.set("BUNDLE_ID", bundleId);
                    productRow.set("PLATFORM_ID", platformType);
                    productDO.addRow(productRow);
                }

                // Parent products are added with their own PT but are mapped only if that equals
                // the last entry's platform.
                if (parentObject.length() != 0) {
                    String parentProductName = parentObject.getString("PN");
                    String parentBundleId = parentObject.getString("BI");
                    Integer parentPlatform = parentObject.getInt("PT");

                    productCrit = new Criteria(new Column("ACPProductDetails", "PRODUCT_NAME"), parentProductName, 0, true);
                    productCrit = productCrit.and(new Criteria(new Column("ACPProductDetails", "BUNDLE_ID"), parentBundleId, 0, true));
                    productCrit = productCrit.and(new Criteria(new Column("ACPProductDetails", "PLATFORM_ID"), parentPlatform, 0));

                    productRow = productDO.getRow("ACPProductDetails", productCrit);
                    if (productRow == null) {
                        productRow = new Row("ACPProductDetails");
                        productRow.set("PRODUCT_NAME", parentProductName);
                        productRow.set("BUNDLE_ID", parentBundleId);
                        productRow.set("PLATFORM_ID", parentPlatform);
                        productDO.addRow(productRow);
                    }
                }
            }
            productDO = SyMUtil.getPersistence().update(productDO);

            MultiKeyMap productMap = new MultiKeyMap();
            Iterator<Row> products = productDO.getRows("ACPProductDetails");
            while (products.hasNext()) {
                Row productRow = products.next();
                if (productRow.get("PLATFORM_ID").equals(platform)){
                    productMap.put(productRow.get("PRODUCT_NAME").toString(), productRow.get("BUNDLE_ID").toString(), productRow.getLong("PRODUCT_ID"));
                }
            }
            return productMap;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while populating product data", e);
        }
        return null;
    }

    /**
     * Upserts file hash rows matched on SHA256_HASH alone and returns a plain HashMap from hash
     * text to FILE_HASH_ID for the last entry's platform. Unlike the vendor, product and
     * executable upserts, an existing row for a top-level entry has its versions, name, hash type,
     * architecture and platform overwritten. Returns null after logging on any exception.
     */
    public static HashMap addOrUpdateFileHashData(JSONArray scanDataArr, Set<String> fileHashes) {

        try {
            // Preloads rows for every collected hash, parent hashes included.
            Criteria fileHashCrit = new Criteria(new Column("ACPFileHashDetails", "SHA256_HASH"), fileHashes.toArray(), 8);
            DataObject fileHashDO = DataAccess.get("ACPFileHashDetails", fileHashCrit);
            Integer platform = 0;

            for (int ind = 0; ind < scanDataArr.length(); ind++) {
                JSONObject exeObject = scanDataArr.getJSONObject(ind);
                JSONObject parentObject = exeObject.has("PED") ? exeObject.getJSONObject("PED") : new JSONObject();

                String sha256 = exeObject.getString("SH");
                String productVersion = exeObject.getString("PV");
                String fileVersion = exeObject.getString("FV");
                // Every entry carrying the placeholder hash shares one row, so its file name is
                // forced to the placeholder as well. Otherwise that shared row's FILE_NAME would
                // follow whichever such entry came last.
                String fileName = sha256.equalsIgnoreCase("unknown-acp") ? "unknown-acp" : exeObject.getString("FN");
                Integer fileHashType = exeObject.getInt("FHT");
                Integer archType = exeObject.getInt("AT");
                Integer platformType = exeObject.getInt("PT");
                platform = platformType;

                fileHashCrit = new Criteria(new Column("ACPFileHashDetails", "SHA256_HASH"), sha256, 0);
                Row fileHashRow = fileHashDO.getRow("ACPFileHashDetails", fileHashCrit);
                if (fileHashRow == null) {
                    fileHashRow = new Row("ACPFileHashDetails");
                    fileHashRow.set("SHA256_HASH", sha256);
                    fileHashRow.set("FILE_VERSION", fileVersion);
                    fileHashRow.set("FILE_NAME", fileName);
                    fileHashRow.set("PRODUCT_VERSION", productVersion);
                    fileHashRow.set("HASH_TYPE", fileHashType);
                    fileHashRow.set("ARCH_TYPE", archType);
                    fileHashRow.set("PLATFORM_ID", platformType);
                    fileHashDO.addRow(fileHashRow);
                } else {
                    fileHashRow.set("FILE_VERSION", fileVersion);
                    fileHashRow.set("PRODUCT_VERSION", productVersion);
                    fileHashRow.set("FILE_NAME", fileName);
                    fileHashRow.set("HASH_TYPE", fileHashType);
                    fileHashRow.set("ARCH_TYPE", archType);
                    fileHashRow.set("PLATFORM_ID", platformType);
                    fileHashDO.updateRow(fileHashRow);
                }

                if (parentObject.length() != 0) {
                    String parentSHA = parentObject.getString("SH");
                    // A parent hash is stored only when SyMUtil.isStringValid accepts it;
                    // otherwise it is logged and skipped. An existing parent row is left
                    // untouched, and a new one gets only hash, file name and platform.
                    if (SyMUtil.isStringValid(parentSHA)) {
                        fileHashCrit = new Criteria(new Column("ACPFileHashDetails", "SHA256_HASH"), parentSHA, 0);
                        fileHashRow = fileHashDO.getRow("ACPFileHashDetails", fileHashCrit);
                        String parentFileName = parentObject.getString("FN");
                        if (fileHashRow == null) {
                            fileHashRow = new Row("ACPFileHashDetails");
                            fileHashRow.set("SHA256_HASH", parentSHA);
                            fileHashRow.set("FILE_NAME", parentFileName);
                            fileHashRow.set("PLATFORM_ID", parentObject.getInt("PT"));
                            fileHashDO.addRow(fileHashRow);
                        }
                    } else {
                        LOGGER.log(Level.INFO, "Skipping parent file hash as it doesn't have mandate data");
                    }
                }
            }
            fileHashDO = SyMUtil.getPersistence().update(fileHashDO);
            HashMap fileHashMap = new HashMap();
            Iterator<Row> hashRows = fileHashDO.getRows("ACPFileHashDetails");
            while (hashRows.hasNext()) {
                Row fileHashRow = hashRows.next();
                // Only rows on the last entry's platform make it into the map, keyed by the raw
                // hash value.
                if (fileHashRow.get("PLATFORM_ID").equals(platform)){
                    fileHashMap.put(fileHashRow.get("SHA256_HASH"), fileHashRow.getLong("FILE_HASH_ID"));
                }
            }
            return fileHashMap;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while processing file hash data", e);
        }
        return null;
    }

    /**
     * Upserts executable rows matched on file name, company name and platform. It returns
     * (FILE_NAME, COMPANY_NAME) → EXECUTABLE_ID for the last entry's platform. FILE_DESCRIPTION is
     * set only when a top-level entry's row is created; parent rows and existing rows keep theirs.
     * Returns null after logging on failure.
     */
    public static MultiKeyMap addOrUpdateExecutableDetails(JSONArray scanData, Set<String> fileNames) {
        try {
            Criteria exeCrit = new Criteria(new Column("ACPExecutableDetails", "FILE_NAME"), fileNames.toArray(), 8, true);
            DataObject exeDO = DataAccess.get("ACPExecutableDetails", exeCrit);
            Integer platform = 0;
            for (int ind = 0; ind < scanData.length(); ind++) {
                JSONObject exeObject = scanData.getJSONObject(ind);
                JSONObject parentObject = exeObject.has("PED") ? exeObject.getJSONObject("PED") : new JSONObject();

                String fileName = exeObject.getString("FN");
                String companyName = exeObject.getString("CN");
                String fileDescription = exeObject.getString("FD");
                Integer platformType = exeObject.getInt("PT");
                platform = platformType;
                exeCrit = new Criteria(new Column("ACPExecutableDetails", "FILE_NAME"), fileName, 0, true);
                exeCrit = exeCrit.and(new Criteria(new Column("ACPExecutableDetails", "COMPANY_NAME"), companyName, 0, true));
                exeCrit = exeCrit.and(new Criteria(new Column("ACPExecutableDetails", "PLATFORM_ID"), platformType, 0));
                Row exeRow = exeDO.getRow("ACPExecutableDetails", exeCrit);
                if (exeRow == null) {
                    exeRow = new Row("ACPExecutableDetails");
                    exeRow.set("FILE_NAME", fileName);
                    exeRow.set("FILE_DESCRIPTION", fileDescription);
                    exeRow.set("COMPANY_NAME", companyName);
                    exeRow.set("PLATFORM_ID", platformType);
                    exeDO.addRow(exeRow);
                }
                // Parent executables are added without a description and are never updated.
                if (parentObject.length() != 0) {
                    String parentFileName = parentObject.getString("FN");
                    String parentcompanyName = parentObject.getString("CN");
                    Integer parentPlatform = parentObject.getInt("PT");

                    exeCrit = new Criteria(new Column("ACPExecutableDetails", "FILE_NAME"), parentFileName, 0, true);
                    exeCrit = exeCrit.and(new Criteria(new Column("ACPExecutableDetails", "COMPANY_NAME"), parentcompanyName, 0, true));
                    exeCrit = exeCrit.and(new Criteria(new Column("ACPExecutableDetails", "PLATFORM_ID"), parentPlatform, 0));

                    exeRow = exeDO.getRow("ACPExecutableDetails", exeCrit);
                    if (exeRow == null) {
                        exeRow = new Row("ACPExecutableDetails");
                        exeRow.set("FILE_NAME", parentFileName);
                        exeRow.set("COMPANY_NAME", parentcompanyName);
                        exeRow.set("PLATFORM_ID", parentPlatform);
                        exeDO.addRow(exeRow);
                    }
                }
            }
            exeDO = SyMUtil.getPersistence().update(exeDO);

            MultiKeyMap exeMap = new MultiKeyMap();
            Iterator<Row> exeRows = exeDO.getRows("ACPExecutableDetails");
            while (exeRows.hasNext()) {
                Row exeRow = exeRows.next();
                if (exeRow.get("PLATFORM_ID").equals(platform)){
                    // Keys are the raw column values, not their toString forms as in the vendor
                    // and product maps.
                    exeMap.put(exeRow.get("FILE_NAME"), exeRow.get("COMPANY_NAME"), exeRow.getLong("EXECUTABLE_ID"));
                }
            }
            return exeMap;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while updating exe scan data", e);
        }
        return null;
    }


    /**
     * Populates the product vendor relationship table in DB
     */
    public static void addProdVendorRel(JSONArray scanData, AppCtrlAgentDataBean dataBean) {
        try {

            // Type 0 pairs are (vendorID, productID) built from the vendor and product maps, so
            // populateIndividualRepoData must have filled those first.
            MultiValuedMap<Long, Long> keys = fetchKeySet(scanData, dataBean, 0);

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ACPProductVendorRel"));

            Column vendorColumn = Column.getColumn("ACPProductVendorRel", "VENDOR_ID");
            Column productColumn = Column.getColumn("ACPProductVendorRel", "PRODUCT_ID");

            // Loads only the relation rows for pairs in this batch rather than the whole table.
            modifySelectQueryForLookup(selectQuery, vendorColumn, productColumn, keys);

            selectQuery.addSelectColumn(new Column("ACPProductVendorRel", "*"));

            DataObject prodVendorDO = DataAccess.get(selectQuery);

            for (Map.Entry<Long, Long> key : keys.entries()) {

                // Rows already stored or added a moment ago are found in memory, so a duplicate
                // pair from the multimap adds no second row.
                Criteria criteria = new Criteria(vendorColumn, key.getKey(), 0).and(new Criteria(productColumn, key.getValue(), 0));

                Row prodVendRow = prodVendorDO.getRow("ACPProductVendorRel", criteria);

                if (prodVendRow == null) {
                    prodVendRow = new Row("ACPProductVendorRel");
                    prodVendRow.set("VENDOR_ID", key.getKey());
                    prodVendRow.set("PRODUCT_ID", key.getValue());
                    prodVendorDO.addRow(prodVendRow);
                }
            }
            SyMUtil.getPersistence().update(prodVendorDO);

            // Maps (VENDOR_ID, PRODUCT_ID) to PRODUCT_VENDOR_ID. getProdVendorMapId reads this map
            // when addExeProdVendorRel and populateMappingData build their keys. On failure the
            // exception is only logged, and the bean's setter is not called.
            MultiKeyMap prodVendorMap = new MultiKeyMap();
            Iterator<Row> relRows = prodVendorDO.getRows("ACPProductVendorRel");
            while (relRows.hasNext()) {
                Row relRow = relRows.next();
                prodVendorMap.put(relRow.get("VENDOR_ID"), relRow.get("PRODUCT_ID"), relRow.getLong("PRODUCT_VENDOR_ID"));
            }

            dataBean.setProdVendorMap(prodVendorMap);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while populating ProductVendorRel Mapping ", e);
        }
    }

    /**
     * Populates the executable product and vendor relationship table in DB
     */
    public static void addExeProdVendorRel(JSONArray scanData, AppCtrlAgentDataBean dataBean) {

        try {
            // Type 1 pairs need the product-vendor map that addProdVendorRel sets, so this must
            // run after it.
            MultiValuedMap<Long, Long> keys = fetchKeySet(scanData, dataBean, 1);

            Column exeColumn = Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID");
            Column relColumn = Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID");

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ACPExeProductVendorRel"));

            // relColumn goes in as the left column so the pair order matches the keys: relation id
            // first, executable id second.
            modifySelectQueryForLookup(selectQuery, relColumn, exeColumn, keys);

            selectQuery.addSelectColumn(new Column("ACPExeProductVendorRel", "*"));

            DataObject exeRelDO = DataAccess.get(selectQuery);

            for (Map.Entry<Long, Long> key : keys.entries()) {

                // The same pair order is used for the in-memory lookup, so a duplicate key finds
                // the row added earlier.
                Criteria criteria = new Criteria(relColumn, key.getKey(), 0).and(new Criteria(exeColumn, key.getValue(), 0));

                Row exeRelRow = exeRelDO.getRow("ACPExeProductVendorRel", criteria);

                if (exeRelRow == null) {
                    exeRelRow = new Row("ACPExeProductVendorRel");
                    exeRelRow.set("PRODUCT_VENDOR_ID", key.getKey());
                    exeRelRow.set("EXECUTABLE_ID", key.getValue());
                    exeRelDO.addRow(exeRelRow);
                }
            }
            SyMUtil.getPersistence().update(exeRelDO);

            Iterator<Row> relRows = exeRelDO.getRows("ACPExeProductVendorRel");

            // Maps (PRODUCT_VENDOR_ID, EXECUTABLE_ID) to EXE_PRODUCT_VENDOR_ID, which
            // getExeProdVendorMapId reads for the type 2 keys and for each entry in
            // addOrUpdateMappingData.
            MultiKeyMap exeProdVendorMap = new MultiKeyMap();
            while (relRows.hasNext()) {
                Row relRow = relRows.next();
                exeProdVendorMap.put(relRow.get("PRODUCT_VENDOR_ID"), relRow.get("EXECUTABLE_ID"), relRow.getLong("EXE_PRODUCT_VENDOR_ID"));
            }

            dataBean.setExeProdVendorMap(exeProdVendorMap);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while populating ExeProductVendorRel Mapping ", e);
        }
    }

    /**
     * Builds every relation for the batch on one resource. It runs the two intermediate relation
     * steps, then fills hash relation rows, the resource's executable list and parent-child links
     * in one DataObject, written by a single update. Afterwards it stores (EXE_PRODUCT_VENDOR_ID,
     * FILE_HASH_ID) → HASH_EXE_PROD_VENDOR_ID and (HASH_EXE_PROD_VENDOR_ID, RESOURCE_ID) →
     * RESOURCE_EXE_MAP_ID in the bean. Unlike the helpers it calls, it rethrows any exception
     * wrapped in a RuntimeException, which populateScanData catches.
     */
    public static void populateMappingData(JSONArray scanData, AppCtrlAgentDataBean dataBean, long resourceID) {

        try {
            long scanDataDaysLimit = AppCtrlCommonUtil.getCurrentTimeMillisBeforeNDays(1, System.currentTimeMillis()); // Timestamps at or before this point get refreshed
            // Set before anything else because addOrUpdateMappingData reads resourceID from the
            // bean for every resource row.
            dataBean.resourceID = resourceID;
            // Order matters: each call fills the bean map that the next key set is built from.
            addProdVendorRel(scanData, dataBean);
            addExeProdVendorRel(scanData, dataBean);

            MultiValuedMap<Long, Long> keys = fetchKeySet(scanData, dataBean, 2);

            Column hashColumn = Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID");
            Column relColumn = Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID");

            // The resource filter sits in the join condition, so the query criteria set later
            // stays limited to the key pairs.
            Criteria joinCriteria = new Criteria(new Column("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"), new Column("ACPResourceExecutableList", "HASH_EXE_PROD_VENDOR_ID"), 0);

            joinCriteria = joinCriteria.and(new Criteria(new Column("ACPResourceExecutableList", "RESOURCE_ID"), resourceID, 0));

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ACPHashExeProductVendorRel"));

            selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPResourceExecutableList", joinCriteria, 1));

            // Joins the child process rows in which these hash relations are the child, so
            // existing parent links are in the DataObject when addOrUpdateMappingData looks for
            // them.
            selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPChildProcessApplications", new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"CHILD_HASH_EXE_PROD_VENDOR_ID"}, 1));

            selectQuery.addSelectColumn(new Column("ACPResourceExecutableList",  "*"));

            selectQuery.addSelectColumn(new Column("ACPHashExeProductVendorRel",  "*"));

            selectQuery.addSelectColumn(new Column("ACPChildProcessApplications",  "*"));

            // The query has no criteria yet, so the key-pair disjunction becomes its whole
            // criteria.
            modifySelectQueryForLookup(selectQuery, relColumn, hashColumn, keys);

            // The order must match addOrUpdateMappingData, which treats index 0 as the executable
            // relation column and index 1 as the file hash column.
            Column[] lookupCols = new Column[]{relColumn, hashColumn};

            DataObject relDOObj = DataAccess.get(selectQuery);

            for (int ind = 0; ind < scanData.length(); ind++) {
                JSONObject exeObj = scanData.getJSONObject(ind);
                JSONObject parentObj = exeObj.has("PED") ? exeObj.getJSONObject("PED") : new JSONObject();

                // Stays null for entries without a parent, which tells addOrUpdateMappingData to
                // skip the child process link.
                Object parentExeHashRelId = null;
                if (!parentObj.isEmpty()) {
                    AppCtrlExeDataBean appCtrlExeDataBean = new AppCtrlExeDataBean();
                    appCtrlExeDataBean.setFileName(parentObj.getString("FN"));
                    appCtrlExeDataBean.setVendorName(parentObj.getString("VN"));
                    appCtrlExeDataBean.setTeamId(parentObj.getString("TI"));
                    appCtrlExeDataBean.setProductName(parentObj.getString("PN"));
                    appCtrlExeDataBean.setBundleId(parentObj.getString("BI"));
                    // IV and IE are optional and default to 0; FUP defaults to null, which ends up
                    // as the resource row's FILE_PATH.
                    appCtrlExeDataBean.setIsVerified(parentObj.has("IV") ? parentObj.getInt("IV") : 0);
                    appCtrlExeDataBean.setElevationType(parentObj.has("IE") ? parentObj.getInt("IE") : 0);
                    appCtrlExeDataBean.setSha256(parentObj.getString("SH"));
                    appCtrlExeDataBean.setFullPath(parentObj.has("FUP") ? parentObj.getString("FUP") : null);
                    appCtrlExeDataBean.setCompanyName(parentObj.getString("CN"));
                    // The parent is handled before the child so that its HASH_EXE_PROD_VENDOR_ID
                    // can be passed to the child below.
                    parentExeHashRelId = addOrUpdateMappingData(relDOObj, dataBean,appCtrlExeDataBean, lookupCols, scanDataDaysLimit);
                }

                AppCtrlExeDataBean exeProps = new AppCtrlExeDataBean();
                exeProps.setFileName(exeObj.getString("FN"));
                exeProps.setVendorName(exeObj.getString("VN"));
                exeProps.setTeamId(exeObj.getString("TI"));
                exeProps.setProductName(exeObj.getString("PN"));
                exeProps.setBundleId(exeObj.getString("BI"));
                exeProps.setIsVerified(exeObj.has("IV") ? exeObj.getInt("IV") : 0);
                exeProps.setElevationType(exeObj.has("IE") ? exeObj.getInt("IE") : 0);
                exeProps.setSha256(exeObj.getString("SH"));
                exeProps.setFullPath(exeObj.has("FUP") ? exeObj.getString("FUP") : null);
                exeProps.setCompanyName(exeObj.getString("CN"));
                exeProps.setParentExeHashMapID(parentExeHashRelId);
                addOrUpdateMappingData(relDOObj, dataBean, exeProps, lookupCols, scanDataDaysLimit);
            }

            // A single write persists the hash relation, resource list and child process rows
            // together.
            SyMUtil.getPersistence().update(relDOObj);

            MultiKeyMap relIdMap = new MultiKeyMap();
            Iterator<Row> relRows = relDOObj.getRows("ACPHashExeProductVendorRel");
            while (relRows.hasNext()) {
                Row relRow = relRows.next();
                relIdMap.put(relRow.get("EXE_PRODUCT_VENDOR_ID"), relRow.get("FILE_HASH_ID"), relRow.getLong("HASH_EXE_PROD_VENDOR_ID"));
            }
            dataBean.setHashExeRelMap(relIdMap);

            // Reuses the variable for the second map, built from the resource list rows in the
            // same DataObject.
            relIdMap = new MultiKeyMap();
            relRows = relDOObj.getRows("ACPResourceExecutableList");
            while (relRows.hasNext()) {
                Row relRow = relRows.next();
                relIdMap.put(relRow.get("HASH_EXE_PROD_VENDOR_ID"), relRow.get("RESOURCE_ID"), relRow.getLong("RESOURCE_EXE_MAP_ID"));
            }
            dataBean.setResExeRelMap(relIdMap);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while processing mapping data", e);
            // Rethrowing makes populateScanData return null instead of a bean without mapping
            // data.
            throw new RuntimeException(e);
        }
    }

    /**
     * Upserts one entry's hash relation row, its row in the resource executable list and, when a
     * parent id is set, its child process link, all inside relDOObj and without writing. Returns
     * the entry's HASH_EXE_PROD_VENDOR_ID, so a parent's id can be stored on its child.
     * DataAccessException from the DataObject calls propagates to populateMappingData.
     */
    private static Object addOrUpdateMappingData(DataObject relDOObj, AppCtrlAgentDataBean dataBean, AppCtrlExeDataBean exeProps, Column[] lookupCols, long scanDataDaysLimit) throws DataAccessException {

        // Resolves ids through the bean maps in the same chain fetchKeyString uses for type 2, so
        // the lookup meets the rows populateMappingData queried.
        long executableID = dataBean.fetchExeID(exeProps.fileName(), exeProps.companyName());
        long fileHashID = dataBean.fetchFileHashID(exeProps.sha256());
        long productID = dataBean.fetchProductID(exeProps.productName(), exeProps.bundleId());
        long vendorID = dataBean.fetchVendorID(exeProps.vendorName(), exeProps.teamId());
        long prodVendorId = dataBean.getProdVendorMapId(vendorID, productID);
        long exeProdVendorId = dataBean.getExeProdVendorMapId(prodVendorId, executableID);

        Criteria criteria = new Criteria(lookupCols[0], exeProdVendorId, 0).and(new Criteria(lookupCols[1], fileHashID, 0));

        // IS_VERIFIED is part of the match, so the same executable and hash seen with another
        // verification value gets a separate relation row. Example: an entry with IV 1 does not
        // find a stored row with IS_VERIFIED 0, and a second row with 1 is added.
        criteria = criteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), exeProps.isVerified(), 0));

        Row hashExeProdRelRow = relDOObj.getRow("ACPHashExeProductVendorRel", criteria);

        if (hashExeProdRelRow == null) {

            hashExeProdRelRow = new Row("ACPHashExeProductVendorRel");
            hashExeProdRelRow.set("EXE_PRODUCT_VENDOR_ID", exeProdVendorId);
            hashExeProdRelRow.set("IS_VERIFIED", exeProps.isVerified());
            hashExeProdRelRow.set("FILE_HASH_ID", fileHashID);
            hashExeProdRelRow.set("IS_ELEVATED", exeProps.getElevationType());
            hashExeProdRelRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
            relDOObj.addRow(hashExeProdRelRow);
        } else {
            if (exeProps.getElevationType() == 1) { // The elevation flag of an existing row is only raised, never cleared
                hashExeProdRelRow.set("IS_ELEVATED", exeProps.getElevationType());
            }
            // The timestamp is replaced only when it is at or before scanDataDaysLimit; a more
            // recent one is kept.
            if (hashExeProdRelRow.getLong("LAST_UPDATED_TIME") <= scanDataDaysLimit) {
                hashExeProdRelRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
            }
            relDOObj.updateRow(hashExeProdRelRow);
        }

        // Looks up this resource's list row by the relation row's id, which is read from the row
        // even when it was only just added to relDOObj.
        Criteria resExeRel = new Criteria(new Column("ACPResourceExecutableList", "RESOURCE_ID"), dataBean.resourceID, 0);

        resExeRel = resExeRel.and(new Criteria(new Column("ACPResourceExecutableList", "HASH_EXE_PROD_VENDOR_ID"), hashExeProdRelRow.get("HASH_EXE_PROD_VENDOR_ID"), 0));

        Row resExeRelRow = relDOObj.getRow("ACPResourceExecutableList", resExeRel);

        if (resExeRelRow == null) {
            resExeRelRow = new Row("ACPResourceExecutableList");
            resExeRelRow.set("HASH_EXE_PROD_VENDOR_ID", hashExeProdRelRow.get("HASH_EXE_PROD_VENDOR_ID"));
            resExeRelRow.set("RESOURCE_ID", dataBean.resourceID);
            resExeRelRow.set("FILE_PATH", exeProps.fullPath());
            resExeRelRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
            relDOObj.addRow(resExeRelRow);
        } else {
            if (resExeRelRow.getLong("LAST_UPDATED_TIME") <= scanDataDaysLimit) {
                resExeRelRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
            }
            // FILE_PATH is always overwritten, so an entry without FUP sets the stored path to
            // null.
            resExeRelRow.set("FILE_PATH", exeProps.fullPath());
            relDOObj.updateRow(resExeRelRow);
        }

        if (exeProps.parentExeHashMapID() != null) { // Link the child process to its parent when a parent entry exists
            Criteria childProcessCrit = new Criteria(new Column("ACPChildProcessApplications", "CHILD_HASH_EXE_PROD_VENDOR_ID"), hashExeProdRelRow.get("HASH_EXE_PROD_VENDOR_ID"), 0);
            childProcessCrit = childProcessCrit.and(new Criteria(new Column("ACPChildProcessApplications", "PARENT_HASH_EXE_PROD_VENDOR_ID"), exeProps.parentExeHashMapID(), 0));
            Row childProcessRow = relDOObj.getRow("ACPChildProcessApplications", childProcessCrit);
            // An existing link for the same child and parent is left as it is; its
            // LAST_UPDATED_TIME is not refreshed.
            if (childProcessRow == null) {
                childProcessRow = new Row("ACPChildProcessApplications");
                childProcessRow.set("CHILD_HASH_EXE_PROD_VENDOR_ID", hashExeProdRelRow.get("HASH_EXE_PROD_VENDOR_ID"));
                childProcessRow.set("PARENT_HASH_EXE_PROD_VENDOR_ID", exeProps.parentExeHashMapID());
                childProcessRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                relDOObj.addRow(childProcessRow);
            }
        }

        return hashExeProdRelRow.get("HASH_EXE_PROD_VENDOR_ID");
    }

    /**
     * Collects certificate properties from top-level entries that carry "SN", keyed by serial
     * number; parent entries are not read. A later entry with the same serial replaces the earlier
     * one's properties. isVerified is included only when non-zero. The counter fields appear only
     * when "CSN" is present, with null parts stored as empty text.
     */
    public static JSONObject fetchCertDataFromScanData(JSONArray scanData) {
        JSONObject certObjects = new JSONObject();
        for (int i = 0; i < scanData.length(); i++) {
            JSONObject exeObject = scanData.getJSONObject(i);
            String serialNumber = exeObject.has("SN") ? (String) exeObject.get("SN") : null;
            // Parsing the toString form accepts IV given either as a number or as numeric text.
            int isVerified = exeObject.has("IV") ? Integer.parseInt(exeObject.get("IV").toString()) : 0;
            if (serialNumber != null) {
                JSONObject certProps = new JSONObject();
                String issuerName = (String) exeObject.get("ICN");
                String subjectCommonName = (String) exeObject.get("VN");
                certProps.put("serialNumber", serialNumber);

                if (issuerName != null) {
                    certProps.put("issuerCommonName", issuerName);
                }
                if (subjectCommonName != null) {
                    certProps.put("subjectCommonName", subjectCommonName);
                }

                if (isVerified != 0) {
                    certProps.put("isVerified", isVerified);
                }
                if (exeObject.has("CSN")) {
                    String counterIssuerName = (String) exeObject.get("CICN");
                    String counterSubjectCommonName = (String) exeObject.get("CSCN");
                    String counterSerialNumber = (String) exeObject.get("CSN");
                    certProps.put("counterIssuerCommonName", counterIssuerName != null ? counterIssuerName : "");
                    certProps.put("counterSubjectName", counterSubjectCommonName != null ? counterSubjectCommonName : "");
                    certProps.put("counterSerialNumber", counterSerialNumber != null ? counterSerialNumber : "");
                }
                certObjects.put(serialNumber, certProps);
            }
        }
        return certObjects;
    }

    /**
     * Loads this customer's CertificateRepo rows for the given serial numbers. Returns null after
     * logging when the query fails.
     */
    public static DataObject getCertificateDO(long customerID, Set<String> serialNos) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("CertificateRepo", "SERIAL_NUMBER"), serialNos.toArray(), 8);
            criteria = criteria.and(new Criteria(Column.getColumn("CertificateRepo", "CUSTOMER_ID"), customerID, 0));
            return DataAccess.get("CertificateRepo", criteria);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while fetching certificate data from DB", e);
            return null;
        }
    }

    /**
     * Copies certificate properties onto a row. IS_VERIFIED falls back to 0 because
     * fetchCertDataFromScanData leaves it out when the value is 0. Other columns are set only when
     * their key is present, so an existing row keeps its values for missing keys.
     */
    private static void setCertificateRow(Row row, JSONObject certObject) {
        row.set("IS_VERIFIED", certObject.optInt("isVerified", 0));

        if (certObject.has("issuerCommonName")) {
            row.set("ISSUER_COMMON_NAME", certObject.get("issuerCommonName"));
        }
        if (certObject.has("subjectCommonName")) {
            row.set("SUBJECT_COMMON_NAME", certObject.get("subjectCommonName"));
        }
        if (certObject.has("counterIssuerCommonName")) {
            row.set("COUNTER_ISSUER_COMMON_NAME", certObject.get("counterIssuerCommonName"));
        }
        if (certObject.has("counterSerialNumber")) {
            row.set("COUNTER_SERIAL_NUMBER", certObject.get("counterSerialNumber"));
        }
        if (certObject.has("counterSubjectName")) {
            row.set("COUNTER_SUBJECT_COMMON_NAME", certObject.get("counterSubjectName"));
        }
    }

    /**
     * Updates stored certificates whose serial numbers appear in the scan and inserts the rest for
     * this customer, all in one update. Failures are only logged, so callers carry on.
     */
    public static void populateCertData(long customerID, JSONArray scanData) {

        try {
            JSONObject certData = fetchCertDataFromScanData(scanData);
            // serialNos is certData's key set. Serials are removed below as they are matched, so
            // only serials that need a new row remain.
            Set<String> serialNos = certData.keySet();
            DataObject dataObject = getCertificateDO(customerID, serialNos);
            // When no stored certificate matches, this block is skipped and every serial becomes a
            // new row.
            if (!dataObject.isEmpty()) {
                Iterator<Row> itr = dataObject.getRows("CertificateRepo");
                while (itr.hasNext()) {
                    Row row = itr.next();

                    String serialNumber = row.get("SERIAL_NUMBER").toString();
                    JSONObject certObj = certData.getJSONObject(serialNumber);

                    row.set("IS_VERIFIED", certObj.optInt("isVerified", 0));
                    setCertificateRow(row, certObj);

                    dataObject.updateRow(row);

                    certData.remove(serialNumber);
                    serialNos.remove(serialNumber);
                }
            }
            // Serial numbers left over are not yet in the repository
            for (String serialNumber : serialNos) {
                Row row = new Row("CertificateRepo");
                JSONObject certObj = certData.getJSONObject(serialNumber);

                row.set("CUSTOMER_ID", customerID);
                row.set("SERIAL_NUMBER", serialNumber);
                setCertificateRow(row, certObj);

                dataObject.addRow(row);
            }
            SyMUtil.getPersistence().update(dataObject);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding certificate to the Certificate repository. Details: ", ex);
        }
    }

    /**
     * Fills each missing field that later steps read with getString or getInt, so those reads do
     * not throw. Identifiers default to "unknown-acp", versions and description to empty text,
     * hash type and architecture to 1, and PT to the caller's platform. The object is edited in
     * place and returned.
     */
    private static JSONObject modifyExeObjectForProcessing(JSONObject exeObject, Integer platformType) {
        if (!exeObject.has("SH")) {
            exeObject.put("SH", "unknown-acp");
        }
        if (!exeObject.has("PV")) {
            exeObject.put("PV", "");
        }
        if (!exeObject.has("FV")) {
            exeObject.put("FV", "");
        }
        if (!exeObject.has("FN")) {
            exeObject.put("FN", "unknown-acp");
        }
        if (!exeObject.has("CN")) {
            exeObject.put("CN", "unknown-acp");
        }
        if (!exeObject.has("FD")) {
            exeObject.put("FD", "");
        }
        // A missing vendor name also overwrites the team id with the placeholder, even when a team
        // id was given.
        if (!exeObject.has("VN")) {
            exeObject.put("VN", "unknown-acp");
            exeObject.put("TI", "unknown-acp");
        }
        if (!exeObject.has("PN")) {
            exeObject.put("PN", "unknown-acp");
            exeObject.put("BI", "unknown-acp");
        }
        // On platform 2 a missing team id also resets the vendor name. Example: {VN "X", no TI} on
        // platform 2 ends with both set to the placeholder, while on platform 1 VN stays "X" and
        // only TI is filled.
        if (!exeObject.has("TI")) {
            if (platformType == 2) {
                exeObject.put("VN", "unknown-acp");
            }
            exeObject.put("TI", "unknown-acp");
        }
        // Applies the same rule to products: on platform 2 a missing bundle id also resets the
        // product name.
        if (!exeObject.has("BI")) {
            if (platformType == 2) {
                exeObject.put("PN", "unknown-acp");
            }
            exeObject.put("BI", "unknown-acp");
        }
        if (!exeObject.has("FHT")) {
            exeObject.put("FHT", 1);
        }
        if (!exeObject.has("AT")) {
            exeObject.put("AT", 1);
        }
        // A PT already present is kept, so an entry can carry a platform other than the caller's.
        if (!exeObject.has("PT")) {
            exeObject.put("PT", platformType);
        }
        return exeObject;
    }

    private static boolean isValidExeObject(JSONObject exeObj, String key) {
        if (exeObj.has(key) && !exeObj.isNull(key) && !exeObj.getString(key).equalsIgnoreCase("")) {
            return true;
        }
        return false;
    }

    /**
     * Normalises every entry and its parent in place. It must run before the repository and
     * mapping steps, which read these fields without checking for them.
     */
    public static void preProcessScanData(JSONArray scanDataArr, Integer platformType) {
        for (int ind = 0; ind < scanDataArr.length(); ind++) {
            JSONObject exeObject = scanDataArr.getJSONObject(ind);
            JSONObject parentObject = exeObject.has("PED") ? exeObject.getJSONObject("PED") : new JSONObject();
            if (parentObject.length() != 0) {
                parentObject = modifyExeObjectForProcessing(parentObject, platformType);
                exeObject.put("PED", parentObject);
            }
            exeObject = modifyExeObjectForProcessing(exeObject, platformType);
            scanDataArr.put(ind, exeObject);
        }
    }

    /**
     * Runs the full pipeline for one entry on platform 1. It returns the entry's own id from the
     * bean's hash relation map, not its parent's, or -1 when the pipeline failed or the id is missing.
     */
    public static long populateIndividualScanData(JSONObject exeObject, Long resourceID, Long customerID) {
        // Wraps the one entry in a new array and always uses platform 1. preProcessScanData edits
        // exeObject itself, so the getString calls below find every key.
        AppCtrlAgentDataBean dataBean = AppCtrlAgentDataUtil.populateScanData(new JSONArray().put(exeObject), resourceID, customerID, 1);
        // A null bean means the pipeline failed. The hash relation map is set only once
        // populateMappingData has finished.
        if (dataBean != null && !dataBean.getHashExeRelMap().isEmpty()){
            // Recomputes the id chain used by addOrUpdateMappingData to find the entry's own
            // relation row.
            long prodVendorId = dataBean.getProdVendorMapId(dataBean.fetchVendorID(exeObject.getString("VN"), exeObject.getString("TI")), dataBean.fetchProductID(exeObject.getString("PN"), exeObject.getString("BI")));
            long exeProdVendorId = dataBean.getExeProdVendorMapId(prodVendorId, dataBean.fetchExeID(exeObject.getString("FN"), exeObject.getString("CN")));
            Long relId = dataBean.getHashExeRelId(exeProdVendorId, dataBean.fetchFileHashID(exeObject.getString("SH")));
            if (relId != null) {
                return relId;
            }
        }
        return -1;
    }

    /**
     * Runs the whole pipeline on the array in this order: normalising, repository upserts, mapping
     * and certificates. It returns the bean holding all the id maps. If any step throws, including
     * the RuntimeException from populateMappingData, it logs and returns null. Certificate
     * failures are logged inside populateCertData, so the bean is still returned then.
     */
    public static AppCtrlAgentDataBean populateScanData(JSONArray resToRunArr, Long resourceID, Long customerID, Integer platformType){
        try {
            preProcessScanData(resToRunArr, platformType);
            AppCtrlAgentDataBean dataBean = populateIndividualRepoData(resToRunArr);
            AppCtrlAgentDataUtil.populateMappingData(resToRunArr, dataBean, resourceID);
            AppCtrlAgentDataUtil.populateCertData(customerID, resToRunArr);
            return dataBean;
        } catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while processing scan data", e);
        }
        return null;
    }

    /**
     * Collects the distinct hashes, vendor names, product names and file names of entries and
     * their parents, to narrow each repository preload. It then runs the four upserts in turn and
     * stores each returned map in a new bean. A failed upsert hands null to its setter.
     */
    private static AppCtrlAgentDataBean populateIndividualRepoData(JSONArray resToRunArr) {
        Set<String> fileHashSet = new HashSet<>();
        Set<String> vendorNames = new HashSet<>();
        Set<String> productNames = new HashSet<>();
        Set<String> fileNames = new HashSet<>();

        for (int i = 0; i < resToRunArr.length(); i++) {
            JSONObject exeObject = (JSONObject) resToRunArr.get(i);
            String sha256 = exeObject.getString("SH");
            String vendorName = exeObject.getString("VN");
            String productName = exeObject.getString("PN");
            String fileName = exeObject.getString("FN");

            JSONObject parentExeObj = exeObject.has("PED") ? exeObject.getJSONObject("PED") : new JSONObject();
            if (parentExeObj.length() != 0) {
                String parentExe = parentExeObj.getString("FN");
                String parentHash = parentExeObj.getString("SH");
                String parentVendor = parentExeObj.getString("VN");
                String parentProduct = parentExeObj.getString("PN");

                fileNames.add(parentExe);
                productNames.add(parentProduct);
                vendorNames.add(parentVendor);
                fileHashSet.add(parentHash);
            }
            fileHashSet.add(sha256);
            vendorNames.add(vendorName);
            productNames.add(productName);
            fileNames.add(fileName);
        }

        AppCtrlAgentDataBean dataBean = new AppCtrlAgentDataBean();

        dataBean.setVendorMap(addOrUpdateVendorData(resToRunArr, vendorNames));
        dataBean.setProductMap(addOrUpdateProductDetails(resToRunArr, productNames));
        dataBean.setFileHashMap(addOrUpdateFileHashData(resToRunArr, fileHashSet));
        dataBean.setExeMap(addOrUpdateExecutableDetails(resToRunArr, fileNames));
        return dataBean;
    }

    /**
     * Loads this customer's StoreAppRepo rows for the batch's package family names, along with
     * their ResourceStoreAppList rows for resourceId, which is part of the join condition. Entries
     * without a valid PFAN add no name. Returns null after logging on failure.
     */
    private static DataObject fetchExistStoreAppData(JSONArray storeAppArr, long customerId, long resourceId) {

        try {
            Set<String> packageNames = new HashSet<>();

            for (int index = 0; index < storeAppArr.length(); index++) {
                JSONObject storeAppObj = storeAppArr.getJSONObject(index);
                String packageFamilyName = storeAppObj.has("PFAN") ? storeAppObj.getString("PFAN") : null;
                if (SyMUtil.isStringValid(packageFamilyName)) {
                    packageNames.add(packageFamilyName);
                }
            }

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("StoreAppRepo"));

            Criteria joinCriteria = new Criteria(new Column("StoreAppRepo", "STOREAPP_ID"), new Column("ResourceStoreAppList", "STOREAPP_ID"), 0);

            joinCriteria = joinCriteria.and(new Criteria(new Column("ResourceStoreAppList", "RESOURCE_ID"), resourceId, 0));

            selectQuery.addJoin(new Join("StoreAppRepo", "ResourceStoreAppList", joinCriteria, 1));

            Criteria criteria = new Criteria(new Column("StoreAppRepo", "CUSTOMER_ID"), customerId, 0);
            criteria = criteria.and(new Criteria(new Column("StoreAppRepo", "PACKAGE_FAMILY_NAME"), packageNames.toArray(), 8));
            selectQuery.setCriteria(criteria);

            selectQuery.addSelectColumn(new Column("StoreAppRepo", "*"));
            selectQuery.addSelectColumn(new Column("ResourceStoreAppList", "*"));

            return DataAccess.get(selectQuery);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while fetching prepopulated data for store apps", e);
        }
        return null;
    }

    /**
     * Upserts one store app and returns its STOREAPP_ID, taken from the first StoreAppRepo row of
     * the returned DataObject. Returns -1 when the batch call returned null or anything here
     * throws.
     */
    public static long addUpdateIndividualStoreAppData(JSONObject storeAppObj, long resourceId, long customerId) {
        try {
            DataObject dataObject = addOrUpdateStoreAppData(new JSONArray().put(storeAppObj), resourceId, customerId);
            if (dataObject == null) {
                return -1;
            }
            return Long.parseLong(dataObject.getFirstRow("StoreAppRepo").get("STOREAPP_ID").toString());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while adding individual store app data ", e);
        }
        return -1;
    }

    /**
     * Upserts StoreAppRepo rows by package family name, then links each one to resourceId in
     * ResourceStoreAppList. All links carry one time shared by the whole batch. Everything is
     * written in one update and the DataObject is returned. On failure it logs and returns null.
     */
    public static DataObject addOrUpdateStoreAppData(JSONArray storeAppArr, Long resourceId, Long customerId) throws JSONException {
        try {

            DataObject existDO = fetchExistStoreAppData(storeAppArr, customerId, resourceId);

            if (existDO == null) { // Start from an empty DO when nothing could be fetched
                existDO = new WritableDataObject();
            }

            long updatedTime = System.currentTimeMillis();
            for (int ind = 0; ind < storeAppArr.length(); ind++) {
                JSONObject storeAppObj = storeAppArr.getJSONObject(ind);
                String packageName = storeAppObj.optString("PFAN", null);
                if (SyMUtil.isStringValid(packageName)) { // if PFAN is empty storeAppObj discarded silently

                    // Matches on package name alone. This is enough here because the preloaded
                    // rows are already limited to customerId.
                    Criteria criteria = new Criteria(new Column("StoreAppRepo", "PACKAGE_FAMILY_NAME"), packageName, 0);
                    Row storeAppRow = existDO.getRow("StoreAppRepo", criteria);

                    if (storeAppRow == null) {
                        storeAppRow = new Row("StoreAppRepo");
                        storeAppRow.set("CUSTOMER_ID", customerId);
                        storeAppRow.set("PACKAGE_FAMILY_NAME", packageName);
                        populateStoreAppRow(storeAppRow, storeAppObj);
                        existDO.addRow(storeAppRow);
                    } else {
                        // populateStoreAppRow runs for new and existing rows alike, so every
                        // descriptive column is rewritten from the latest scan.
                        populateStoreAppRow(storeAppRow, storeAppObj);
                        existDO.updateRow(storeAppRow);
                    }

                    criteria = new Criteria(Column.getColumn("ResourceStoreAppList", "RESOURCE_ID"), resourceId, 0);
                    // Uses the app row's STOREAPP_ID, read from the row even when it was added in
                    // this same loop.
                    criteria = criteria.and(new Criteria(Column.getColumn("ResourceStoreAppList", "STOREAPP_ID"), storeAppRow.get("STOREAPP_ID"), 0));

                    Row resStoreAppRow = existDO.getRow("ResourceStoreAppList", criteria);

                    if (resStoreAppRow == null) { // if no resource store app row found add it
                        resStoreAppRow = new Row("ResourceStoreAppList");
                        resStoreAppRow.set("RESOURCE_ID", resourceId);
                        resStoreAppRow.set("STOREAPP_ID", storeAppRow.get("STOREAPP_ID"));
                        resStoreAppRow.set("LAST_UPDATED_ON", updatedTime);
                        existDO.addRow(resStoreAppRow);
                    } else { // refresh the last updated time on an existing row
                        resStoreAppRow.set("LAST_UPDATED_ON", updatedTime);
                        existDO.updateRow(resStoreAppRow);
                    }
                }
            }
            SyMUtil.getPersistence().update(existDO);
            return existDO;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while updating storeapp scan data for resource {0}: {1} ", new Object[]{resourceId, e});
        }
        return null;
    }

    /**
     * Missing name and publisher fields become "unknown-acp". Missing package full name, publisher
     * id, signature kind and install location become empty text through optString's default.
     */
    private static void populateStoreAppRow(Row storeAppRow, JSONObject storeAppObj) {
        storeAppRow.set("DISPLAY_NAME", storeAppObj.optString("DN", "unknown-acp"));
        storeAppRow.set("NAME", storeAppObj.optString("NM", "unknown-acp"));
        storeAppRow.set("EXECUTABLE_NAME", storeAppObj.optString("EN", "unknown-acp"));
        storeAppRow.set("PACKAGE_FULL_NAME", storeAppObj.optString("PFUN"));
        storeAppRow.set("PUBLISHER_DISPLAY_NAME", storeAppObj.optString("PUBDN", "unknown-acp"));
        storeAppRow.set("PUBLISHER", storeAppObj.optString("PUB", "unknown-acp"));
        storeAppRow.set("PUBLISHER_ID", storeAppObj.optString("PUBID"));
        storeAppRow.set("SIGNATURE_KIND", storeAppObj.optString("SK"));
        storeAppRow.set("INSTALL_LOCATION", storeAppObj.optString("IL"));
    }
}
