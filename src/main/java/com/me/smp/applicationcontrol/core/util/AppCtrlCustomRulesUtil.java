package com.me.smp.applicationcontrol.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class for adding the custom vendor relation rows.
 */

public class AppCtrlCustomRulesUtil {
    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    private static AppCtrlCustomRulesUtil appCtrlCustomRulesUtil = null;

    private AppCtrlCustomRulesUtil() {
    }

    public static AppCtrlCustomRulesUtil getInstance() {
        if (appCtrlCustomRulesUtil == null) {
            appCtrlCustomRulesUtil = new AppCtrlCustomRulesUtil();
        }
        return appCtrlCustomRulesUtil;
    }


    /**
     * Method to add Vendor Rel for the given input..
     * @param vendorID vendor ID, unknown vendor when null
     * @param productID product ID, unknown product when null
     * @param exeID executable ID, unknown executable when null
     * @param hashID file hash ID, unknown file hash when null
     * @param isVerified verification status
     * @param platformID platform index
     * @return the added HASH_EXE_PROD_VENDOR_ID and PRODUCT_VENDOR_ID, empty on failure
     */
    public HashMap<String, Long> addCustomRuleRel(Long vendorID, Long productID, Long exeID, Long hashID, Integer isVerified, Integer platformID) {
        HashMap<String, Long> customRuleRel = new HashMap<>();
        // This is the default-cache lookup, with no platform. Its PRODUCT_VENDOR_ID is the
        // fallback returned when no product-vendor row is involved.
        HashMap unKnownAppIDs = AppCtrlParamUtil.getInstance().getUnknownAppIDsFromCache();
        Long hashExeProdVendorID = -1L; //No I18N
        Long prodVendorID = Long.parseLong(unKnownAppIDs.get("PRODUCT_VENDOR_ID").toString());
        try {
            DataObject addRelObject = getAddCustomRuleRelDO(vendorID, productID, exeID, hashID, isVerified, platformID);
            // The IDs are read from the object only after the update has written its rows.
            DataAccess.update(addRelObject);
            hashExeProdVendorID = (Long) addRelObject.getFirstRow("ACPHashExeProductVendorRel").get("HASH_EXE_PROD_VENDOR_ID");
            // When the object has no product-vendor table, the unknown product-vendor ID is
            // returned. This happens when isVerified was neither certified nor uncertified. A
            // merged existing row returns that row's own ID.
            prodVendorID = addRelObject.containsTable("ACPProductVendorRel") ? (Long)addRelObject.getFirstRow("ACPProductVendorRel").get("PRODUCT_VENDOR_ID") : prodVendorID;
            customRuleRel.put("HASH_EXE_PROD_VENDOR_ID", hashExeProdVendorID);
            customRuleRel.put("PRODUCT_VENDOR_ID", prodVendorID);
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE,"Exception occurred while adding vendor Rel row: ",ex);
        }
        return customRuleRel;
    }


    /**
     * Method to build the custom Vendor Rel rows for the given input.
     * @param vendorID vendor ID, unknown vendor when null
     * @param productID product ID, unknown product when null
     * @param exeID executable ID, unknown executable when null
     * @param hashID file hash ID, unknown file hash when null
     * @param isVerified verification status
     * @param platformID platform index
     * @return data object holding the rows to be added
     */
    public DataObject getAddCustomRuleRelDO(Long vendorID, Long productID, Long exeID, Long hashID, Integer isVerified, Integer platformID) throws Exception {
        // platformID indexes every UNKNOWN_* array. Null fails on unboxing and an out-of-range
        // value fails on the array access, and both propagate to the caller.
        HashMap unKnownAppIDs = AppCtrlParamUtil.getInstance().getUnknownAppIDsFromCache(platformID);
        Long exeProdVendorID = Long.parseLong(unKnownAppIDs.get(AppCtrlConstants.UNKNOWN_EXE_PRODUCT_VENDOR_ID[platformID]).toString());
        Long prodVendorID = Long.parseLong(unKnownAppIDs.get(AppCtrlConstants.UNKNOWN_PRODUCT_VENDOR_ID[platformID]).toString());

        // Each null ID is replaced with the platform's unknown placeholder, so the rows built
        // below never hold a null reference.
        vendorID = (vendorID != null) ? vendorID :
                   Long.parseLong(unKnownAppIDs.get(AppCtrlConstants.UNKNOWN_VENDOR_ID[platformID]).toString());
        productID = (productID != null) ? productID :
                    Long.parseLong(unKnownAppIDs.get(AppCtrlConstants.UNKNOWN_PRODUCT_ID[platformID]).toString());
        exeID = (exeID != null) ? exeID :
                Long.parseLong(unKnownAppIDs.get(AppCtrlConstants.UNKNOWN_EXECUTABLE_ID[platformID]).toString());
        hashID = (hashID != null) ? hashID :
                 Long.parseLong(unKnownAppIDs.get(AppCtrlConstants.UNKNOWN_FILE_HASH_ID[platformID]).toString());

        Boolean isExeRelNeeded = Boolean.FALSE;
        DataObject addRelObject = DataAccess.constructDataObject();
        // Product-vendor and executable relations are resolved or created only for certified or
        // uncertified status. Any other status, including null, links the hash row to the
        // platform's unknown exe-product-vendor ID.
        if (isVerified != null && (isVerified == AppCtrlConstants.CERTIFIED_VENDOR || isVerified == AppCtrlConstants.UNCERTIFIED_VENDOR)) {

            Criteria prodVendorRelCrit = new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), vendorID, QueryConstants.EQUAL); //No I18N
            prodVendorRelCrit = prodVendorRelCrit.and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), productID, QueryConstants.EQUAL)); //No I18N
            DataObject relCheckingObject = DataAccess.get("ACPProductVendorRel", prodVendorRelCrit);

            // A new product-vendor row cannot have an executable relation yet, so the executable
            // lookup is skipped and one is always added.
            if (!relCheckingObject.containsTable("ACPProductVendorRel")) {
                Row productVendorRow = new Row("ACPProductVendorRel");
                productVendorRow.set("VENDOR_ID", vendorID);
                productVendorRow.set("PRODUCT_ID", productID);
                addRelObject.addRow(productVendorRow);
                isExeRelNeeded = Boolean.TRUE; //Row is needed, if prodVendorRow row is needed
            } else {
                // Merging puts the existing row into the result object, so later containsTable
                // checks pick up its ID instead of the unknown placeholder.
                addRelObject.merge(relCheckingObject);
                prodVendorID = (Long) relCheckingObject.getFirstRow("ACPProductVendorRel").get("PRODUCT_VENDOR_ID");
            }
            // A lookup is needed only when the product-vendor row already existed, to avoid adding
            // a duplicate executable relation.
            if (!isExeRelNeeded) {  //To validate whether row is need for Product_VEndor_Id and Exe_id
                Criteria exeProdVendorRelCrit = new Criteria(Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), prodVendorID, QueryConstants.EQUAL); //No I18N
                exeProdVendorRelCrit = exeProdVendorRelCrit.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), exeID, QueryConstants.EQUAL)); //No I18N
                relCheckingObject = DataAccess.get("ACPExeProductVendorRel", exeProdVendorRelCrit);

                if (!relCheckingObject.containsTable("ACPExeProductVendorRel")) {
                    isExeRelNeeded = Boolean.TRUE; //Row is needed, if exeProdVendorRowis needed
                }
            }

            if (isExeRelNeeded) {
                Row exeProdVendorRow = new Row("ACPExeProductVendorRel");
                // This takes the ID from the product-vendor row held in the object, either the new
                // one or the merged existing one. Both rows are then written by the same update.
                exeProdVendorRow.set("PRODUCT_VENDOR_ID",  addRelObject.containsTable("ACPProductVendorRel") ? addRelObject.getFirstRow("ACPProductVendorRel").get("PRODUCT_VENDOR_ID") : prodVendorID); //No I18N
                exeProdVendorRow.set("EXECUTABLE_ID", exeID);
                addRelObject.addRow(exeProdVendorRow);
            } else {
                // This is reached only when the executable lookup found a row, so
                // relCheckingObject holds that row here.
                exeProdVendorID = (Long)relCheckingObject.getFirstRow("ACPExeProductVendorRel").get("EXE_PRODUCT_VENDOR_ID");
            }
        }
        Row hashExeProdVendorRow = new Row("ACPHashExeProductVendorRel"); //No I18N
        //Uses the newly added exe relation if present, else the existing or unknown one
        hashExeProdVendorRow.set("EXE_PRODUCT_VENDOR_ID",  addRelObject.containsTable("ACPExeProductVendorRel") ? addRelObject.getFirstRow("ACPExeProductVendorRel").get("EXE_PRODUCT_VENDOR_ID") : exeProdVendorID); //No I18N
        hashExeProdVendorRow.set("FILE_HASH_ID", hashID);
        // A null status is stored as uncertified. The relation branch was skipped for null,
        // though, so the row still points to the unknown executable relation.
        hashExeProdVendorRow.set("IS_VERIFIED", ((isVerified == null) ? AppCtrlConstants.UNCERTIFIED_VENDOR : isVerified)); //No I18N
        // The timestamp is in epoch milliseconds.
        hashExeProdVendorRow.set("LAST_UPDATED_TIME", System.currentTimeMillis()); //No I18N
        addRelObject.addRow(hashExeProdVendorRow);
        return addRelObject;
    }
}
