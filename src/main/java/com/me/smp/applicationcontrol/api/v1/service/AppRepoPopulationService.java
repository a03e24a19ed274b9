/*
 * Records executables, vendors, products and file hashes in the application-control repository and
 * links them to a customer's custom rules. addExecutableToRepo streams an uploaded file through
 * SHA-256, stores the hash, then reads it back to build a rule bean. addOrUpdateRuleData reads a
 * JSON rule, resolves or creates each repository id through get-or-create helpers, checks for an
 * existing relation at the same verification level, and only then adds the relation and saves it
 * against the customer and tech id. The helpers share no state other than the logger, and they use
 * -1 to mean "not found" or "failed".
 */
package com.me.smp.applicationcontrol.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.smp.applicationcontrol.api.v1.model.AppRuleBean;
import com.me.smp.applicationcontrol.api.v1.model.CustomRuleBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlAPIErrorCodes;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlCustomRulesUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

import org.json.JSONObject;

/**
 * Stateless service reached through getInstance. Every public call works only on its arguments and
 * the database, so one instance can serve all callers.
 */
public class AppRepoPopulationService {

    private static        AppRepoPopulationService appRepoPopulationService = null;
    /**
     * Shared by every method here. Failures inside the lookup helpers are logged to it and turned
     * into -1 or false rather than thrown.
     */
    private static        Logger                   appCtrlLogger            = Logger.getLogger("AppCtrlLogger");
    private static String sourceClass             = AppRepoPopulationService.class.getName();

    private AppRepoPopulationService(){};

    /**
     * Holder-class singleton: the JVM loads SingletonClass, and so builds INSTANCE, once, on the
     * first getInstance call. The private constructor above keeps other code from making more
     * instances.
     */
    private static class SingletonClass {
        private static final AppRepoPopulationService INSTANCE = new AppRepoPopulationService();
    }

    public static AppRepoPopulationService getInstance() {
        return AppRepoPopulationService.SingletonClass.INSTANCE;
    }

    /**
     * Returns a Properties of fixed defaults whatever file is passed: empty strings for the name,
     * serial and algorithm fields, -1 for version and both validity times, and 1 for isVerified.
     * String fields must be read with getProperty and the numeric ones with get, because
     * getProperty answers null for non-String values.
     */
    private Properties extractCertificateProperties(File uploadedFile) throws DCAPIException {
        String                   sourceMethod   = "extractCertificateProperties";
        Properties               properties     = new Properties();
        String vendorCommonName = "";
        String counterCommonName = "";
        Integer version = -1;
        String serialNumber = "";
        String signatureAlg = "";
        String signatureHash = "";
        String issuerCommonName = "";
        Long validFrom = -1L;
        Long validTo = -1L;
        Integer isVerified = 1;

        properties.put("vendorCommonName",vendorCommonName);
        properties.put("version",version);
        properties.put("serialNumber",serialNumber);
        properties.put("signatureAlgorithm",signatureAlg);
        properties.put("signatureHashAlgorithm",signatureHash);
        properties.put("issuerCommonName",issuerCommonName);
        properties.put("validFrom",validFrom);
        properties.put("validTo",validTo);
        properties.put("isVerified",isVerified);
        return properties;
    }

    /**
     * Hashes the file and stores the hash with hash type 1 for the given platform, returning the
     * repository id. Any missing algorithm, missing file or read error is logged and leaves the
     * result at -1, which is how addExecutableToRepo detects failure.
     */
    private Long updateFileHashRepo(Long customerID, String fileName, File uploadedexe, Integer platformID) {
        String                   sourceMethod   = "UpdateFileHashRepo";
        MessageDigest sha256 = null;
        InputStream input = null;
        String sha256Hash = "";
        Long fileHashID = -1L;
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
            input = new FileInputStream(uploadedexe);
            // The file is read in 8 KB chunks so large executables are never held in memory whole.
            // Only the nread bytes actually filled in each pass are fed to the digest, so a short
            // final chunk hashes correctly.
            int len = 8192;
            byte []buffer = new byte[len];
            for (int nread = input.read(buffer); nread != -1; nread = input.read(buffer)) {
                sha256.update(buffer, 0, nread);
            }
            // HexBinaryAdapter turns the 32-byte digest into a 64-character hex string, the form
            // that is stored and later matched.
            sha256Hash = new HexBinaryAdapter().marshal(sha256.digest());
            fileHashID = AppCtrlDBUtil.getInstance().addOrUpdateFileHashRepo(fileName, sha256Hash, null, null, 1, platformID);
        } catch (final NoSuchAlgorithmException ex) {
            SyMLogger.error(appCtrlLogger, sourceClass, sourceMethod, "Exception while fetching SHA algorithm", ex);
        } catch (final FileNotFoundException ex) {
            SyMLogger.error(appCtrlLogger, sourceClass, sourceMethod, "Requested file is unavailable", ex);
        } catch (final IOException ex) {
            SyMLogger.error(appCtrlLogger, sourceClass, sourceMethod, "Exception while reading file", ex);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (final IOException ex) {
                    SyMLogger.error(appCtrlLogger, sourceClass, sourceMethod, "Exception while closing file", ex);
                }
            }
        }
        return fileHashID;
    }

    /**
     * Records an uploaded executable in the file hash repo and answers its name, the recorded
     * SHA-256 hash and the certificate fields; the bean's other fields stay null.
     */
    public CustomRuleBean addExecutableToRepo(Long customerID, String fileName, File uploadedexe, Integer platformID) throws DCAPIException {
        Long fileHashID = updateFileHashRepo(customerID, fileName, uploadedexe, platformID);
        // -1 is the sentinel updateFileHashRepo leaves when hashing or storing failed. Nothing
        // further is written, and the caller gets a 500 error.
        if (fileHashID == -1) {
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, Long.valueOf(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()), "Unable to record the uploaded file", new String[0]);
        }
        // The certificate values come back as fixed defaults; see extractCertificateProperties.
        Properties certificate = extractCertificateProperties(uploadedexe);
        String sha256Hash = null;
        // The hash is read back from ACPFileHashDetails by the id just returned, so the bean
        // carries the stored value. If this read fails, the error is logged and the bean is still
        // returned with a null hash.
        try {
            Criteria hashCrit = new Criteria(Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"), fileHashID, QueryConstants.EQUAL);
            sha256Hash = (String) DataAccess.get("ACPFileHashDetails", hashCrit).getFirstRow("ACPFileHashDetails").get("SHA256_HASH");
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, "Exception occurred while reading the recorded file hash: ", ex);
        }
        // vendorCommonName, issuerCommonName and serialNumber are Strings and come from
        // getProperty. isVerified is an Integer and must be fetched with get and cast, since
        // getProperty would give null for it.
        return new CustomRuleBean(fileName, null, null, null, null, null, sha256Hash, certificate.getProperty("vendorCommonName"),
                (Integer) certificate.get("isVerified"), certificate.getProperty("issuerCommonName"), certificate.getProperty("serialNumber"),
                null, null, null, null, null);
    }

    /**
     * Creates one custom-rule relation whose shape depends on appRuleType: 1 vendor, 2 product, 3
     * executable, 4 file hash. It returns a bean carrying the rule type name and a JSON summary of
     * the ids used. A duplicate relation at the same verification level raises CONFLICT. Any other
     * appRuleType value matches no case and writes nothing, yet still returns a bean.
     */
    public AppRuleBean addOrUpdateRuleData(Long customerId, Long techId, JSONObject ruleData) throws Exception {

        HashMap<String, Long> customRuleRel = null;
        AppRuleBean           appRuleBean   = new AppRuleBean();
        JSONObject            ruleDetails   = new JSONObject();

        AppCtrlCustomRulesUtil appCtrlCustomRulesUtil = AppCtrlCustomRulesUtil.getInstance();

        // getInt throws if appRuleType is absent, so the request fails before anything is written.
        Integer appRuleType = ruleData.getInt("appRuleType");

        String vendorName = ruleData.has("vendorName") ?
            ruleData.getString("vendorName") : null;
        // A JSON boolean is mapped to the 1/0 column form. When the key is absent, isVerified
        // stays null, and cases 1 and 2 then run their duplicate check and insert with a null
        // verification level.
        Integer isVerified = ruleData.has("isVerified") ?
            ( ruleData.getBoolean("isVerified") ? 1 : 0 ) : null;
        String productName = ruleData.has("productName") ?
            ruleData.getString("productName") : null;
        // "unknown-acp" is the placeholder for missing identifiers. The platform-1 check below
        // relies on it to tell supplied ids from defaults.
        String teamID = ruleData.has("teamID") ?
            ruleData.getString("teamID") : "unknown-acp";
        String bundleID = ruleData.has("bundleID") ?
            ruleData.getString("bundleID") : "unknown-acp";

        String fileName = ruleData.has("fileName") ?
            ruleData.getString("fileName") : null;
        String sha256hash = ruleData.has("sha256Hash") ?
            ruleData.getString("sha256Hash") : null;
        // Both default to 1 when absent. platformID 1 selects the path with the "Windows" error
        // message, and hashType 1 matches the type updateFileHashRepo stores.
        Integer hashType = ruleData.has("hashType") ?
            ruleData.getInt("hashType") : 1;

        Integer platformID = ruleData.has("platformID") ?
            ruleData.getInt("platformID") : 1;

        // Platform 2 takes the product and file names from applicationName and binaryName instead.
        // An absent key sets the value to null even if productName or fileName were given.
        if(platformID == 2){
            productName = ruleData.has("applicationName") ?
                ruleData.getString("applicationName") : null;
            fileName = ruleData.has("binaryName") ?
                ruleData.getString("binaryName") : null;
        }
        Long vendorId = null;
        Long productDetailId = null;
        Long executableId = null;
        Long fileHashId = null;
        Long hashExeProdVendorID = null;

        // Rejection needs all three conditions. For example, platformID 1 with teamID "T",
        // bundleID "B" and hashType 2 gets FORBIDDEN. The same request with bundleID left at its
        // default passes, and so does one with hashType 1.
        if(platformID == 1 && !teamID.equals("unknown-acp") && !bundleID.equals("unknown-acp") && !hashType.equals(1)){
            throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()), "Invalid entries for Windows customrule creation", new String[0]);
        }
        // Every case follows the same order: resolve or create ids, refuse a duplicate, add the
        // relation, then save its HASH_EXE_PROD_VENDOR_ID under a fixed custom rule code (11 to
        // 14). The duplicate check has to come before addCustomRuleRel, or a second identical rule
        // would be written.
        switch (appRuleType) {
            case 1: { //Add Vendor
                vendorId = this.getVendorId(vendorName, teamID, platformID);
                if (this.isVendorRelExists(vendorId, isVerified)) {
                    throw new DCAPIException(Response.Status.CONFLICT, AppCtrlAPIErrorCodes.CUSTOM_RULE_DATA_ALREADY_PRESENT, "Error: Vendor Already present", new String[0]);
                }
                // Only the vendor id is set. Product, executable and hash stay null, so this
                // relation covers the vendor alone.
                customRuleRel = appCtrlCustomRulesUtil.addCustomRuleRel(vendorId, null, null, null, isVerified, platformID);
                AppCtrlDBUtil.getInstance().saveRepoIdToCustomRule(customerId, techId, 11, customRuleRel.get("HASH_EXE_PROD_VENDOR_ID"));
                break;
            }
            case 2: { //Add Product
                // A product rule always needs a vendor row, so a missing or invalid vendor name
                // falls back to the shared "unknown-acp" vendor.
                vendorName = (SyMUtil.isStringValid(vendorName)) ? vendorName : "unknown-acp";
                vendorId = this.getVendorId(vendorName, teamID, platformID);
                productDetailId = this.getProductID(productName, bundleID, platformID);
                if (this.isProductVendorRelExists(productDetailId, vendorId, isVerified)) {
                    throw new DCAPIException(Response.Status.CONFLICT, AppCtrlAPIErrorCodes.CUSTOM_RULE_DATA_ALREADY_PRESENT, "Error: Product Already present", new String[0]);
                }
                customRuleRel = appCtrlCustomRulesUtil.addCustomRuleRel(vendorId, productDetailId, null, null, isVerified, platformID);
                AppCtrlDBUtil.getInstance().saveRepoIdToCustomRule(customerId, techId, 12, customRuleRel.get("HASH_EXE_PROD_VENDOR_ID"));
                break;
            }
            case 3: { //Add Executable
                vendorId = this.getVendorId(vendorName, teamID, platformID);
                // A missing product name likewise falls back to "unknown-acp", so the executable
                // is always tied to a product row.
                productName = (SyMUtil.isStringValid(productName)) ? productName : "unknown-acp";
                productDetailId = this.getProductID(productName, bundleID, platformID);
                // On platform 1, executable rules are always stored as certified, and any
                // isVerified sent in the JSON is ignored. Other platforms keep the request's
                // value.
                if (platformID == 1){
                    isVerified = AppCtrlConstants.CERTIFIED_VENDOR;
                }
                // Looks up or creates the executable by file name and platform only, since
                // description and company are passed as null. -1 means that lookup or insert
                // failed.
                executableId = this.getExecutableID(fileName, null, null, platformID);
                if (executableId == -1) {
                    throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, Long.valueOf(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()), "Unable to record the executable", new String[0]);
                }
                if (this.isExeVendorRelExists(executableId, vendorId, isVerified)) {
                    throw new DCAPIException(Response.Status.CONFLICT, AppCtrlAPIErrorCodes.CUSTOM_RULE_DATA_ALREADY_PRESENT, "Error: Executable Already present", new String[0]);
                }
                customRuleRel = appCtrlCustomRulesUtil.addCustomRuleRel(vendorId, productDetailId, executableId, null, isVerified, platformID);
                AppCtrlDBUtil.getInstance().saveRepoIdToCustomRule(customerId, techId, 13, customRuleRel.get("HASH_EXE_PROD_VENDOR_ID"));
                break;
            }
            case 4: { // Add File Hash
                // Hash rules are matched on hash, hash type and platform. The file name is only
                // used when a new hash row has to be created.
                fileHashId = this.getHashID(fileName, sha256hash, hashType, platformID);
                // Hash rules are always stored as uncertified, whatever isVerified the request
                // carried.
                isVerified = AppCtrlConstants.UNCERTIFIED_VENDOR;
                if (this.isHashRelExists(fileHashId, isVerified)) {
                    throw new DCAPIException(Response.Status.CONFLICT, AppCtrlAPIErrorCodes.CUSTOM_RULE_DATA_ALREADY_PRESENT, "Error: File Hash Already present", new String[0]);
                }
                customRuleRel = appCtrlCustomRulesUtil.addCustomRuleRel(null, null, null, fileHashId, isVerified, platformID);
                AppCtrlDBUtil.getInstance().saveRepoIdToCustomRule(customerId, techId, 14, customRuleRel.get("HASH_EXE_PROD_VENDOR_ID"));
                break;
            }
        }
        // org.json's put removes the key when the value is null. For example, after a vendor rule
        // (case 1), productDetailsID, executableID, fileHashID and any unset names do not appear
        // in the summary at all.
        ruleDetails.put("vendorID",                     vendorId);
        ruleDetails.put("vendorName",                   vendorName);
        ruleDetails.put("isVerified",                   isVerified);
        ruleDetails.put("productDetailsID",             productDetailId);
        ruleDetails.put("productName",                  productName);
        ruleDetails.put("executableID",                 executableId);
        ruleDetails.put("fileName",                     fileName);
        ruleDetails.put("fileHashID",                   fileHashId);
        ruleDetails.put("sha256Hash",                   sha256hash);
        // customRuleRel is null only when appRuleType matched no case. In that case
        // productVendorID is omitted too.
        ruleDetails.put("productVendorID",              (customRuleRel != null) ? customRuleRel.get("PRODUCT_VENDOR_ID") : null);
        ruleDetails.put("hashType",                     hashType);
        ruleDetails.put("teamID",                       teamID);
        ruleDetails.put("bundleID",                     bundleID);

        appRuleBean.setRuleDetails(ruleDetails.toString());
        // The rule name is looked up from appRuleType, so an unmatched type still gets whatever
        // name that lookup returns.
        appRuleBean.setAppRuleName(AppCtrlDBUtil.getInstance().getAppRuleTypeName(appRuleType));

        return appRuleBean;
    }

    /**
     * Get-or-create: the repo lookup returns -1 when no vendor matches the name, team id and
     * platform, and only then is a vendor row added. The result is whatever id
     * addOrUpdateVendorRepo returns.
     */
    private Long getVendorId (String vendorName, String teamID, Integer platformID) {

        Long vendorId = AppCtrlDBUtil.getInstance().getVendorIDFromRepo(vendorName, teamID, platformID);
        if (vendorId == -1) {
            vendorId = AppCtrlDBUtil.getInstance().addOrUpdateVendorRepo(vendorName, teamID, platformID);
        }
        return vendorId;
    }

    /**
     * Same get-or-create pattern for products, keyed on product name, bundle id and platform.
     * Exceptions from either call propagate to addOrUpdateRuleData.
     */
    private Long getProductID(String productName, String bundleID, Integer platformID) throws Exception{

        Long productID = AppCtrlDBUtil.getInstance().getProductIDFromRepo(productName, bundleID, platformID);
        if (productID == -1) {
            productID = AppCtrlDBUtil.getInstance().addOrUpdateProductDetailsRepo(productName, bundleID, platformID);
        }
        return productID;
    }

    /**
     * Finds the ACPExecutableDetails row matching file name and platform, narrowed by description
     * and company only when those are non-blank. If none matches, it inserts one with exactly
     * those columns. Any exception is logged and returns -1.
     */
    private Long getExecutableID(String fileName, String desc, String companyName, Integer platformID) {

        Long exeID = -1L;
        try {
            Criteria exeCrit = new Criteria(Column.getColumn("ACPExecutableDetails", "FILE_NAME"), fileName, QueryConstants.EQUAL);
            exeCrit = exeCrit.and(new Criteria(Column.getColumn("ACPExecutableDetails", "PLATFORM_ID"), platformID, QueryConstants.EQUAL));
            if (SyMUtil.isStringValid(desc)) {
                exeCrit = exeCrit.and(new Criteria(Column.getColumn("ACPExecutableDetails", "FILE_DESCRIPTION"), desc, QueryConstants.EQUAL));
            }
            if (SyMUtil.isStringValid(companyName)) {
                exeCrit = exeCrit.and(new Criteria(Column.getColumn("ACPExecutableDetails", "COMPANY_NAME"), companyName, QueryConstants.EQUAL));
            }
            DataObject dataObject = DataAccess.get("ACPExecutableDetails", exeCrit);
            if (dataObject.isEmpty()) {
                Row row = new Row("ACPExecutableDetails");
                row.set("FILE_NAME", fileName);
                row.set("PLATFORM_ID", platformID);
                if (SyMUtil.isStringValid(desc)) {
                    row.set("FILE_DESCRIPTION", desc);
                }
                if (SyMUtil.isStringValid(companyName)) {
                    row.set("COMPANY_NAME", companyName);
                }
                dataObject.addRow(row);
                // DataAccess.add returns the stored DataObject, which is where the new row's
                // EXECUTABLE_ID is read from on the next line.
                dataObject = DataAccess.add(dataObject);
            }
            // When several rows match, the first one returned is used.
            exeID = (Long) dataObject.getFirstRow("ACPExecutableDetails").get("EXECUTABLE_ID");
        }
        catch(Exception ex) {
            appCtrlLogger.log(Level.SEVERE, "Exception occurred while checking Exe repo: ", ex);
        }
        return exeID;
    }

    /**
     * Get-or-create for hash rows: the lookup is keyed on hash, hash type and platform, and a miss
     * (-1) adds a row carrying the file name.
     */
    private Long getHashID(String fileName, String sha256hash, Integer hashType, Integer platformID) throws Exception{

        Long fileHashId = AppCtrlDBUtil.getInstance().getFileHashIDFromRepo(sha256hash, hashType, platformID);
        if (fileHashId == -1) {
            fileHashId = AppCtrlDBUtil.getInstance().addOrUpdateFileHashRepo(fileName, sha256hash, null, null, hashType, platformID);
        }
        return fileHashId;
    }

    /**
     * True when the vendor already has a relation chain reaching ACPHashExeProductVendorRel with
     * the given IS_VERIFIED. The chain runs vendor details, then product-vendor, then
     * exe-product-vendor, then hash. The vendor filter and the verification filter sit in the join
     * criteria, so rows failing them drop out of the inner joins. A query error is logged and
     * reported as false, which lets the caller go ahead with the insert.
     */
    private Boolean isVendorRelExists (Long vendorID, Integer isVerified) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ACPVendorDetails"));
            Criteria joinCrit = new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), vendorID, QueryConstants.EQUAL);
            joinCrit = joinCrit.and(new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), QueryConstants.EQUAL));
            selectQuery.addJoin(new Join("ACPVendorDetails", "ACPProductVendorRel", joinCrit, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
            Criteria joinCrit2 = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), isVerified, QueryConstants.EQUAL);
            joinCrit2 = joinCrit2.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), QueryConstants.EQUAL));
            selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", joinCrit2, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"), true));
            // One row is enough to prove a relation exists. The range limits the fetch to the row
            // with the lowest HASH_EXE_PROD_VENDOR_ID.
            selectQuery.setRange(new Range(0, 1));
            DataObject dataObject = DataAccess.get(selectQuery);
            // The result DataObject holds the hash relation table only when at least one joined
            // row came back.
            if (dataObject.containsTable("ACPHashExeProductVendorRel")) {
                return true;
            }
        }
        catch(Exception ex) {
            appCtrlLogger.log(Level.SEVERE, "Exception occurred while checking vendor rel: ", ex);
        }
        return false;
    }

    /**
     * Same existence test starting at ACPProductVendorRel, filtered on both product id and vendor
     * id. A relation counts only when an exe-product-vendor row and a hash row with the requested
     * IS_VERIFIED hang off that product-vendor pair. Errors yield false.
     */
    private Boolean isProductVendorRelExists (Long productID, Long vendorID, Integer isVerified) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ACPProductVendorRel"));
            selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
            Criteria joinCrit2 = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), isVerified, QueryConstants.EQUAL);
            joinCrit2 = joinCrit2.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), QueryConstants.EQUAL));
            selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", joinCrit2, Join.INNER_JOIN));
            Criteria prodVendorCrit = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), productID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), vendorID, QueryConstants.EQUAL));
            selectQuery.setCriteria(prodVendorCrit);
            selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"), true));
            selectQuery.setRange(new Range(0, 1));
            DataObject dataObject = DataAccess.get(selectQuery);
            if (dataObject.containsTable("ACPHashExeProductVendorRel")) {
                return true;
            }
        }
        catch(Exception ex) {
            appCtrlLogger.log(Level.SEVERE, "Exception occurred while checking product vendor rel: ", ex);
        }
        return false;
    }

    /**
     * Existence test for an executable under a vendor. The exe-product-vendor row must carry
     * exeID, its product-vendor row must carry vendorID, and a hash relation with the requested
     * IS_VERIFIED must follow. The product is not checked, so the same exe and vendor under
     * another product still counts as a duplicate. Errors yield false.
     */
    private Boolean isExeVendorRelExists (Long exeID, Long vendorID, Integer isVerified) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ACPExeProductVendorRel"));
            Criteria joinCrit = new Criteria(Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), QueryConstants.EQUAL);
            joinCrit = joinCrit.and(new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), vendorID, QueryConstants.EQUAL));
            selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", joinCrit, Join.INNER_JOIN));
            Criteria joinCrit2 = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), isVerified, QueryConstants.EQUAL);
            joinCrit2 = joinCrit2.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), QueryConstants.EQUAL));
            selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", joinCrit2, Join.INNER_JOIN));
            Criteria exeCrit = new Criteria(Column.getColumn("ACPExeProductVendorRel","EXECUTABLE_ID"), exeID, QueryConstants.EQUAL);
            selectQuery.setCriteria(exeCrit);
            selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"), true));
            selectQuery.setRange(new Range(0, 1));
            DataObject dataObject = DataAccess.get(selectQuery);
            if (dataObject.containsTable("ACPHashExeProductVendorRel")) {
                return true;
            }
        }
        catch(Exception ex) {
            appCtrlLogger.log(Level.SEVERE, "Exception occurred while checking exe vendor rel: ", ex);
        }
        return false;
    }

    /**
     * Checks the hash relation table directly for a row with this FILE_HASH_ID and IS_VERIFIED. It
     * tests for a non-empty result and a first row rather than using containsTable. Errors leave
     * isExists false.
     */
    private Boolean isHashRelExists (Long hashID, Integer isVerified) {
        Boolean isExists = false;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ACPHashExeProductVendorRel"));
            Criteria criteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), hashID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), isVerified, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"), true));
            selectQuery.setRange(new Range(0, 1));
            DataObject dataObject = DataAccess.get(selectQuery);
            if (!dataObject.isEmpty()) {
                final Row relRow = dataObject.getFirstRow("ACPHashExeProductVendorRel");
                if(relRow != null){
                    isExists = true;
                }
            }
        }
        catch(Exception ex) {
            appCtrlLogger.log(Level.SEVERE, "Exception occurred while checking hash rel: ", ex);
        }
        return isExists;
    }
}
