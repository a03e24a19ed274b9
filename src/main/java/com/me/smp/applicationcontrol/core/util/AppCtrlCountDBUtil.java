/*
 * Builds and runs four count queries for one custom group (products, executables, file hashes and
 * store apps) and fills an ApplicationCountBean with the results. Each count starts from an
 * application relation table and inner-joins a resource-filtered derived table for the group. It
 * then left-joins the group's rule subqueries and keeps only rows whose rule side is null, so only
 * applications no rule covers are counted. Each query is narrowed by the role-based and
 * security-managed computer filters, then run through getCountDetailsFromQuery, which reads the
 * first column of the first row. The unknown-application IDs must be loaded first. The vendor rule
 * subquery and its join criteria, built in the product section, are reused by the executable and
 * file hash sections.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.smp.applicationcontrol.api.v1.model.countcard.ApplicationCountBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.webclient.AppCtrlWebClientUtil;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class to get the Application count details.
 */

public class AppCtrlCountDBUtil {
    /**
     * Shared by every method of this class; getCountDetailsFromQuery logs failures here at SEVERE
     * level.
     */
    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    /**
     * The private constructor forces callers to go through getInstance.
     */
    private AppCtrlCountDBUtil() {}

    /**
     * Holder idiom: INSTANCE is created only when getInstance first touches this class, and JVM
     * class initialisation makes that creation thread-safe without locking.
     */
    private static class SingletonClass {
        private static final AppCtrlCountDBUtil INSTANCE = new AppCtrlCountDBUtil();
    }

    /**
     * To get the Single Instance of this class..
     *
     * @return Instance of the class
     */
    public static AppCtrlCountDBUtil getInstance() {
        return SingletonClass.INSTANCE;
    }

    /**
     * Method to get the Resource counts: Product, Executable, File Hash and Store App. Only
     * applications that are not covered by any rule of the group are counted.
     *
     * @param customGroupID customGroupID denotes Group ID
     * @param cgCategory Custom group category
     * @param loginID Login ID used for the role based filter
     * @param customerID Customer ID
     * @param isForMetrack Metrack flag
     * @return Return Application count Beans.
     */
    public ApplicationCountBean getGreylistApplicationCountBean(Long customGroupID, Integer cgCategory, Long loginID, Long customerID, Boolean isForMetrack) {
        // Starts empty; each of the four sections below sets exactly one count on it.
        ApplicationCountBean greyListCountBean = new ApplicationCountBean();
        // Holds the placeholder IDs for unknown products, executables and file hashes under plain
        // and MAC_ keys; a missing key throws on toString, and nothing in this method catches it.
        HashMap unknownAppIDs = AppCtrlParamUtil.getInstance().getUnknownAppIDsFromCache(null); //No I18N

        //Product Count
        DerivedTable resourceProductTable = AppCtrlWebClientUtil.getInstance().getResoureAppListQueryForDashboard(customGroupID.toString(), cgCategory, loginID, customerID, "UnmanagedProducts"); //No I18N
        // Starts at hash-level rows and joins up through the executable relation to the
        // product-vendor relation, so a product is reached only through hashes that reference it.
        SelectQuery productQuery = new SelectQueryImpl(Table.getTable("ACPHashExeProductVendorRel")); //No I18N
        productQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, Join.INNER_JOIN)); //No I18N
        Criteria prodVendorJoinCrit = new Criteria(Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), QueryConstants.EQUAL); //No I18N
        // Leaves out both unknown-product placeholders, so only rows with a real product reach the
        // product count.
        prodVendorJoinCrit=prodVendorJoinCrit.and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), new Long[]{Long.parseLong(unknownAppIDs.get("PRODUCT_ID").toString()),Long.parseLong(unknownAppIDs.get("MAC_PRODUCT_ID").toString())}, QueryConstants.NOT_IN)); //No I18N
        productQuery.addJoin(new Join("ACPExeProductVendorRel","ACPProductVendorRel",prodVendorJoinCrit, Join.INNER_JOIN)); //No I18N
        // The inner join restricts the rows to applications listed for the group's resources in
        // the UnmanagedProducts derived table.
        productQuery.addJoin(new Join(Table.getTable("ACPHashExeProductVendorRel"), resourceProductTable, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, Join.INNER_JOIN)); //No I18N
        // Rule sub queries: 1 = vendor rules, 2 = product rules
        DerivedTable associatedVendortable = AppCtrlRulesUtil.getInstance().getRuleSubQuery(1, customGroupID.toString(), true);
        // Both rule tables are built once; the vendor one and its criteria are reused in the
        // executable and file hash sections, so these lines must stay above them.
        DerivedTable associatedProductDtable = AppCtrlRulesUtil.getInstance().getRuleSubQuery(2, customGroupID.toString(), true);
        // Separate Rules Table for 1. Product and 2. Vendor Tables
        Criteria vendorRuleJoinCrit = new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), Column.getColumn(associatedVendortable.getTableAlias(), "VENDOR_ID"), QueryConstants.EQUAL); //No I18N
        // A vendor rule matches only when its verification status equals the hash row's
        // IS_VERIFIED, so a rule with one status does not cover rows with another.
        vendorRuleJoinCrit=vendorRuleJoinCrit.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), Column.getColumn(associatedVendortable.getTableAlias(), "VERIFICATION_STATUS"), QueryConstants.EQUAL)); //No I18N
        Criteria productRuleJoinCrit = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), Column.getColumn(associatedProductDtable.getTableAlias(), "PRODUCT_VENDOR_ID"), QueryConstants.EQUAL); //No I18N
        productRuleJoinCrit = (productRuleJoinCrit.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), Column.getColumn(associatedProductDtable.getTableAlias(), "VERIFICATION_STATUS"), QueryConstants.EQUAL))); //No I18N
        productQuery.addJoin(new Join(Table.getTable("ACPProductVendorRel"), associatedVendortable, vendorRuleJoinCrit, Join.LEFT_JOIN)); //No I18N
        // Left joins keep rows that have no matching rule; for those rows the rule table's columns
        // come back null.
        productQuery.addJoin(new Join(Table.getTable("ACPProductVendorRel"), associatedProductDtable, productRuleJoinCrit, Join.LEFT_JOIN)); //No I18N
        Criteria unassociatedAppCri = new Criteria(Column.getColumn(associatedVendortable.getTableAlias(), "VENDOR_ID"), null, QueryConstants.EQUAL); //No I18N
        unassociatedAppCri = unassociatedAppCri.and(new Criteria(Column.getColumn(associatedProductDtable.getTableAlias(), "PRODUCT_VENDOR_ID"), null, QueryConstants.EQUAL));
        // Keeps a row only when neither a vendor rule nor a product-vendor rule matched it, which
        // acts as a NOT EXISTS over both rule sets.
        productQuery.setCriteria(unassociatedAppCri);
        Column countColumn = Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"); //No I18N
        productQuery.addSelectColumn(countColumn);
        List<Column> groupByList = new ArrayList<>();
        groupByList.add(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID")); //No I18N
        groupByList.add(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED")); //No I18N
        // Produces one group per product-vendor and verification pair. For example, product-vendor
        // 10 with one hash at IS_VERIFIED 1 and another at 0 gives two groups and adds 2 to the
        // count.
        productQuery.setGroupByClause(new GroupByClause(groupByList));
        productQuery = RBCAQueryProvider.getInstance().getRBCAQueryUsingCG(productQuery, loginID); //No I18N
        // Each provider returns the query it builds, so the result has to be reassigned before it
        // is used.
        productQuery = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(productQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS); //No I18N
        // Wrapping the grouped query as a derived table makes the outer COUNT count groups rather
        // than rows inside one group.
        SelectQuery productOuterQuery = new SelectQueryImpl(new DerivedTable("productQuery", productQuery)); //No I18N
        productOuterQuery.addSelectColumn(Column.getColumn("productQuery", "PRODUCT_VENDOR_ID").count());
        Integer productCount = getCountDetailsFromQuery(productOuterQuery);
        greyListCountBean.setProductCount(productCount);

        //Executable Count
        DerivedTable resourceAppTable = AppCtrlWebClientUtil.getInstance().getResoureAppListQueryForDashboard(customGroupID.toString(), cgCategory, loginID, customerID, "UnmanagedExecutables"); //No I18N
        SelectQuery exeQuery = new SelectQueryImpl(Table.getTable("ACPHashExeProductVendorRel")); //No I18N
        Criteria exeProductVendorJoinCrit = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), QueryConstants.EQUAL); //No I18N
        // Leaves out the unknown-executable placeholders, so an entry must have a real executable
        // to be counted here.
        exeProductVendorJoinCrit=exeProductVendorJoinCrit.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), new Long[]{Long.parseLong(unknownAppIDs.get("EXECUTABLE_ID").toString()),Long.parseLong(unknownAppIDs.get("MAC_EXECUTABLE_ID").toString())}, QueryConstants.NOT_IN)); //No I18N
        Criteria productVendorJoinCrit = new Criteria(Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), QueryConstants.EQUAL); //No I18N
        // Uses IN, the opposite of the product section: only executables whose product is unknown
        // are counted. An executable with a known product is counted under products instead.
        productVendorJoinCrit=productVendorJoinCrit.and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), new Long[]{Long.parseLong(unknownAppIDs.get("PRODUCT_ID").toString()),Long.parseLong(unknownAppIDs.get("MAC_PRODUCT_ID").toString())}, QueryConstants.IN)); //No I18N
        exeQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", exeProductVendorJoinCrit, Join.INNER_JOIN)); //No I18N
        exeQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", productVendorJoinCrit, Join.INNER_JOIN)); //No I18N
        exeQuery.addJoin(new Join(Table.getTable("ACPHashExeProductVendorRel"), resourceAppTable, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, Join.INNER_JOIN)); //No I18N
        // Rule sub query type 3: executable rules
        DerivedTable associatedDtable = AppCtrlRulesUtil.getInstance().getRuleSubQuery(3, customGroupID.toString(), true);
        // Reuses the vendor rule table and criteria from the product section, so a vendor rule
        // also hides these executables.
        exeQuery.addJoin(new Join(Table.getTable("ACPProductVendorRel"), associatedVendortable, vendorRuleJoinCrit, Join.LEFT_JOIN)); //No I18N
        // Executable rules are matched on EXE_PRODUCT_VENDOR_ID alone, with no verification-status
        // condition.
        exeQuery.addJoin(new Join(Table.getTable("ACPHashExeProductVendorRel"), associatedDtable, new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, Join.LEFT_JOIN)); //No I18N
        Criteria unAssociatedExeCriteria = new Criteria(Column.getColumn(associatedDtable.getTableAlias(), "EXE_PRODUCT_VENDOR_ID"), null, QueryConstants.EQUAL); //No I18N
        // Only verified hash rows count as executables; the file hash section takes the remaining
        // rows through its NOT_EQUAL 1 condition.
        unAssociatedExeCriteria = unAssociatedExeCriteria.and((Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED")), 1, QueryConstants.EQUAL);
        unAssociatedExeCriteria = unAssociatedExeCriteria.and((Column.getColumn(associatedVendortable.getTableAlias(), "VENDOR_ID")), null, QueryConstants.EQUAL);
        exeQuery.setCriteria(unAssociatedExeCriteria);
        // With no GROUP BY, this counts joined rows, so an executable relation reached through
        // three matching hash rows adds 3.
        Column exeCountCol = new Column("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID").count(); //No I18N
        exeQuery.addSelectColumn(exeCountCol);
        exeQuery = RBCAQueryProvider.getInstance().getRBCAQueryUsingCG(exeQuery, loginID); //No I18N
        exeQuery = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(exeQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS);
        Integer exeCount = getCountDetailsFromQuery(exeQuery);
        greyListCountBean.setVerifiedExeCount(exeCount);

        //File Hash Count
        DerivedTable resourceFileHashTable = AppCtrlWebClientUtil.getInstance().getResoureAppListQueryForDashboard(customGroupID.toString(), cgCategory, loginID, customerID, "UnmanagedFileHash"); //No I18N
        SelectQuery fileHashQuery = new SelectQueryImpl(Table.getTable("ACPHashExeProductVendorRel")); //No I18N
        Criteria hashExeProductVendorJoinCrit = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), QueryConstants.EQUAL); //No I18N
        // This is the complement of the executable section's IS_VERIFIED = 1 filter, so each hash
        // row can land in at most one of the two counts.
        hashExeProductVendorJoinCrit=hashExeProductVendorJoinCrit.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), 1, QueryConstants.NOT_EQUAL));
        // Leaves out the unknown file-hash placeholders.
        hashExeProductVendorJoinCrit = hashExeProductVendorJoinCrit.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), new Long[]{Long.parseLong(unknownAppIDs.get("FILE_HASH_ID").toString()),Long.parseLong(unknownAppIDs.get("MAC_FILE_HASH_ID").toString())}, QueryConstants.NOT_IN)); //No I18N
        fileHashQuery.addJoin(new Join("ACPHashExeProductVendorRel","ACPExeProductVendorRel", hashExeProductVendorJoinCrit, Join.INNER_JOIN)); //No I18N
        // Reuses the executable section's product-vendor criteria, so file hashes are also limited
        // to entries with an unknown product.
        fileHashQuery.addJoin(new Join("ACPExeProductVendorRel","ACPProductVendorRel", productVendorJoinCrit, Join.INNER_JOIN)); //No I18N
        fileHashQuery.addJoin(new Join(Table.getTable("ACPHashExeProductVendorRel"), resourceFileHashTable, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, Join.INNER_JOIN));
        // Rule sub query type 4: file hash rules
        associatedDtable = AppCtrlRulesUtil.getInstance().getRuleSubQuery(4, customGroupID.toString(), true);
        fileHashQuery.addJoin(new Join(Table.getTable("ACPProductVendorRel"), associatedVendortable, vendorRuleJoinCrit, Join.LEFT_JOIN));
        // File hash rules are matched on FILE_HASH_ID only.
        fileHashQuery.addJoin(new Join(Table.getTable("ACPHashExeProductVendorRel"), associatedDtable, new String[]{"FILE_HASH_ID"}, new String[]{"FILE_HASH_ID"}, Join.LEFT_JOIN));
        Criteria unAssociatedFileHashCriteria = new Criteria(Column.getColumn(associatedDtable.getTableAlias(), "FILE_HASH_ID"), null, QueryConstants.EQUAL);
        unAssociatedFileHashCriteria = unAssociatedFileHashCriteria.and(new Criteria(Column.getColumn(associatedVendortable.getTableAlias(), "VENDOR_ID"), null, QueryConstants.EQUAL));
        fileHashQuery.setCriteria(unAssociatedFileHashCriteria);
        // Like the executable count, this counts joined rows, not distinct hashes.
        Column fileHashCountCol = new Column("ACPHashExeProductVendorRel", "FILE_HASH_ID").count();
        fileHashQuery.addSelectColumn(fileHashCountCol);
        fileHashQuery = RBCAQueryProvider.getInstance().getRBCAQueryUsingCG(fileHashQuery, loginID); //No I18N
        fileHashQuery = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(fileHashQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS);
        Integer fileHashCount = getCountDetailsFromQuery(fileHashQuery);
        greyListCountBean.setFileHashCount(fileHashCount);

        //Store Apps Count
        DerivedTable resourceStoreList = AppCtrlWebClientUtil.getInstance().getResoureAppListQueryForDashboard(customGroupID.toString(), cgCategory, loginID, customerID, "UnmanagedStoreApps"); //No I18N
        // The store app count does not use the unknown IDs or the vendor rules; it filters only by
        // the group's store app list and the store app rules.
        SelectQuery storeQuery = new SelectQueryImpl(Table.getTable("StoreAppRepo"));
        storeQuery.addJoin(new Join(Table.getTable("StoreAppRepo"), resourceStoreList, new String[]{"STOREAPP_ID"}, new String[]{"STOREAPP_ID"}, Join.INNER_JOIN));
        // Rule sub query type 9: store app rules
        associatedDtable = AppCtrlRulesUtil.getInstance().getRuleSubQuery(9, customGroupID.toString(), true);
        // Store apps with no matching store app rule keep null rule columns, and the next criteria
        // selects exactly those.
        storeQuery.addJoin(new Join(Table.getTable("StoreAppRepo"), associatedDtable, new String[]{"STOREAPP_ID"}, new String[]{"STOREAPP_ID"}, Join.LEFT_JOIN));
        Criteria unAssociatedStoreCriteria = new Criteria(Column.getColumn(associatedDtable.getTableAlias(), "STOREAPP_ID"), null, QueryConstants.EQUAL);
        storeQuery.setCriteria(unAssociatedStoreCriteria);
        Column storeCountCol = new Column("StoreAppRepo", "STOREAPP_ID").count();
        storeQuery.addSelectColumn(storeCountCol);
        storeQuery = RBCAQueryProvider.getInstance().getRBCAQueryUsingCG(storeQuery, loginID); //No I18N
        storeQuery = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(storeQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM);
        Integer storeAppCount = getCountDetailsFromQuery(storeQuery);
        greyListCountBean.setStoreAppCount(storeAppCount);

        // Any count whose query failed is 0, because getCountDetailsFromQuery logs the error and
        // does not rethrow it.
        return greyListCountBean;
    }

    /**
     * Method to retrieve the overall count from the given query.
     *
     * @param selectQuery Select Query from which the count has to be obtained..
     * @return Find the given Query count and return the same...
     */
    public Integer getCountDetailsFromQuery(SelectQuery selectQuery) {
        // Passed to the connection-closing helper as the name of the calling method.
        String sourceMethod = "getCountDetailsFromQuery";
        Connection connection = null;
        DataSet ds = null;
        // Returned unchanged when the dataset is null, has no rows, or the query throws.
        int count = 0;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            // Runs the query on a connection from RelationalAPI; the finally block below closes
            // both the connection and the dataset.
            ds = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            // The loop body returns on its first pass, so only the first row is read; it behaves
            // like an if.
            while (ds != null && ds.next()) {
                // Reads column 1 by its text form, which suits a single COUNT select column. A
                // null value throws here, and the catch block turns that into a 0 result.
                count = Integer.parseInt(ds.getValue(1).toString());
                return count;
            }
        } catch (Exception ex) {
            // Logged and swallowed, so callers cannot tell a failed query from a real count of 0.
            appCtrlLogger.log(Level.SEVERE, "Exception while getting Count details :: ", ex);
        } finally {
           // Runs on every path, including the early return inside the loop, so the dataset and
           // connection are released each time.
           AppCtrlDBUtil.getInstance().safelyClosingConnection(ds, connection,sourceMethod);
        }
        // Reached only when no row was returned or an exception occurred; count is still 0 in both
        // cases.
        return count;
    }
}
