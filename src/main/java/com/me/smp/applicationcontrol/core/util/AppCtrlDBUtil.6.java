package com.me.smp.applicationcontrol.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.smp.applicationcontrol.api.v1.model.AppProductBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRuleBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRulePostBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.webclient.AppCtrlWebClientUtil;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCtrlDBUtil {

    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    private static String sourceClass = AppCtrlDBUtil.class.getName();


    /**
     * Criteria matching platform 1, or platform 2 with a known OS version whose major number is above 11.
     * @return
     */
    public Criteria getMacOsVersionCriteria(){
        Column resourceTableColumn = null;
        resourceTableColumn = Column.getColumn("Computer","OS_VERSION");
        Column resourceTableColumn1 = null;
        // Major version length is the first dot's position minus one. For "12.6.1" the dot is at
        // 3, giving length 2, so SUBSTRING yields "12", cast to 12, which is above 11. "11.7"
        // gives 11 and does not match.
        Column resourceTableColumn2 = Column.createFunction("CHARINDEX",new Object[]{".",resourceTableColumn});
        resourceTableColumn2.setType(4);
        resourceTableColumn1 = Column.createFunction("SUBTRACT",new Object[]{resourceTableColumn2,1});
        resourceTableColumn1.setType(4);
        // major version: the part of OS_VERSION before the first dot, cast to int
        resourceTableColumn = Column.createFunction("SUBSTRING",new Object[]{resourceTableColumn,1,resourceTableColumn1});
        resourceTableColumn.setType(4);
        resourceTableColumn = Column.createFunction("CAST_AS_INT",new Object[]{resourceTableColumn});
        resourceTableColumn.setType(4);
        // The "--" exclusion applies only to the platform 2 branch; platform 1 rows match whatever
        // their OS_VERSION holds.
        Criteria versionCriteria = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), Integer.valueOf(1), 0).or(
                                    new Criteria(Column.getColumn("Computer", "OS_VERSION"), "--", 1).
                                    and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), Integer.valueOf(2), 0).
                                    and(new Criteria(resourceTableColumn, Integer.valueOf(11), 4))));
        return versionCriteria;
    }

    /**
     * Counts supported, managed computers that fall outside the App Control policy. It returns 0
     * when the base query is null, when no rows are found, or when an exception is logged.
     */
    public Integer getUnmonitoredAssets(Long custID, Long techID) {
        String sourceMethod = "getUnmonitoredAssets";
        Integer count = 0;
        try{
            SelectQuery cgSelectQuery = getAppCtrlPolicyManagedSystemsSQ();
            if(cgSelectQuery != null){
                Criteria configCriteria = new Criteria(Column.getColumn("Configuration", "CONFIG_NAME"), "APP_CONTROL", 0);
                // This sets the criteria outright, unlike getProductRepoData, which ands onto the
                // existing criteria.
                cgSelectQuery.setCriteria(configCriteria);

                DerivedTable cgDerivedTable = new DerivedTable("cgDerivedTable",cgSelectQuery);

                // Managed computers that are not in the policy-managed systems query
                SelectQuery mainQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
                mainQuery.addJoin(new Join("ManagedComputer", "Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},2));
                mainQuery.addJoin(new Join("Resource", "SecurityManagedResource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},2));
                mainQuery.addJoin(new Join("ManagedComputer", "Computer",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},2));
                mainQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
                Join derivedJoin = new Join(Table.getTable("ManagedComputer"),cgDerivedTable, new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, 1);
                mainQuery.addJoin(derivedJoin);
                // The left join plus this null test keeps only managed computers with no matching
                // row in the policy-managed derived table.
                Criteria criteria = new Criteria(new Column("cgDerivedTable","RESOURCE_ID"),null, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer","MANAGED_STATUS"), Integer.valueOf(61), 0));
                criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS, 8));
                criteria = criteria.and(AppCtrlDBUtil.getInstance().getMacOsVersionCriteria());

                mainQuery.setCriteria(criteria);
                // Both restrictions are applied after the criteria are set, so they wrap the
                // complete query.
                mainQuery=RBCAQueryProvider.getInstance().getRBCAQueryUsingCG(mainQuery,techID);
                mainQuery=SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(mainQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS);

                DataObject dataObject = SyMUtil.getPersistence().get(mainQuery);
                if (!dataObject.isEmpty()) {
                    Iterator itr = dataObject.getRows("ManagedComputer");
                    count = DBUtil.getIteratorSize(itr);
                }
            }
        }catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass+":"+sourceMethod+" Exception while fetching the unique executables in the network",ex);
        }
        return count;
    }

    public Set<AppProductBean> getProductRepoData(Long loginID) throws Exception {
        /*
            Constructs product repo table query to fetch all supported products
         */
        return getProductRepoData(loginID, AppCtrlConstants.ALL_PRODUCTS, Boolean.FALSE);
    }

    /**
     * A productType other than VERIFIED_PRODUCTS or UNVERIFIED_PRODUCTS applies no verification
     * filter. With topUsedProds, only the 5 products with the most distinct resources are
     * returned; otherwise results are sorted by name.
     */
    public Set<AppProductBean> getProductRepoData(Long loginID, Integer productType, Boolean topUsedProds) throws Exception {
        /*
            Constructs product repo table query to fetch all supported products
         */
        String sourceMethod = "getProductRepoData";
        // This call is outside the try, so its exceptions propagate to the caller.
        SelectQuery query = AppCtrlWebClientUtil.getInstance().getResToProductQuery(loginID);

        Set<AppProductBean> productBeanSet = new HashSet<>();
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet dataSet = null;

        try {
            // Comparator 1 is used for the "unknown-acp" product name, the same comparator the
            // OS_VERSION "--" test uses.
            Criteria criteria = new Criteria(new Column("ACPProductDetails", "PRODUCT_NAME"),
                    "unknown-acp", 1);
            Criteria vendorCrit = null;
            if (productType.equals(AppCtrlConstants.VERIFIED_PRODUCTS)) {
                vendorCrit = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"),
                        Integer.valueOf(1), 0);
            } else if (productType.equals(AppCtrlConstants.UNVERIFIED_PRODUCTS)) {
                vendorCrit = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"),
                        Integer.valueOf(0), 0);
            }
            if(vendorCrit != null){
                criteria = criteria.and(vendorCrit);
            }
            // The filter is and-ed onto the base query's criteria so the base query's own
            // restrictions are kept.
            query.setCriteria(query.getCriteria().and(criteria));

            query.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"));
            query.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_ID"));
            query.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"));
            query.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"));
            // The group-by is built from the select columns before the count column is added, so
            // the count stays out of it. Each product, vendor and verification combination yields
            // one row.
            GroupByClause groupByClause = new GroupByClause(query.getSelectColumns());
            query.setGroupByClause(groupByClause);
            Column resCountCol = Column.getColumn("ACPResourceExecutableList", "RESOURCE_ID").distinct().count();
            resCountCol.setColumnAlias("RESOURCE_COUNT");
            query.addSelectColumn(resCountCol);
            if (topUsedProds) {
                query.addSortColumn(new SortColumn(resCountCol, false));
                query.setRange(new Range(0, 5));
            }else{
                query.addSortColumn(new SortColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), true));
            }
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);

            while (dataSet.next()) {
                AppProductBean productBean = new AppProductBean();
                productBean.setProductDetailsID((Long) dataSet.getValue("PRODUCT_ID"));
                productBean.setProductName((String) dataSet.getValue("PRODUCT_NAME"));
                productBean.setVendorName((String) dataSet.getValue("VENDOR_NAME"));
                productBean.setIsVerified((Integer) dataSet.getValue("IS_VERIFIED"));
                productBean.setResourceCount((Integer) dataSet.getValue("RESOURCE_COUNT"));
                // Results go into a HashSet, so the SQL sort order is not kept and equal beans
                // collapse per AppProductBean equality.
                productBeanSet.add(productBean);
            }
        }catch(Exception e){
            // On failure the rows read so far are returned rather than an exception; the finally
            // block still closes the resources.
            appCtrlLogger.log(Level.SEVERE, sourceClass+":"+sourceMethod+": Exception while fetching Product DO : ", e);
            return productBeanSet;
        }finally{
            safelyClosingConnection(dataSet, connection, sourceMethod);

        }
        return productBeanSet;
    }

    /**
     * Method to save provided repo ID to repo to rules table
     * @param customerId
     * @param userId
     * @param repoType
     * @param repoId
     * @throws Exception
     */
    public void saveRepoIdToCustomRule(Long customerId, Long userId, Integer repoType, Long repoId) throws Exception {
        // Nothing is written unless repoId is positive.
        if (repoId > 0L) {
            DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
            Row row = new Row("RepoToCustomRulesRel");
            row.set("REPO_ID", repoId);
            row.set("REPO_TYPE", repoType);
            row.set("CUSTOMER_ID", customerId);
            row.set("CREATED_BY", userId);
            row.set("CREATED_ON", System.currentTimeMillis());
            dataObject.addRow(row);
            SyMUtil.getPersistence().add(dataObject);
        }
    }

    /**
     * Inner joins, so application groups without any rule rows drop out of the query. The rules
     * handler adds its joins before its columns are appended.
     */
    public void addApplicationGroupSQ(SelectQuery applicationGroupQuery) {
        applicationGroupQuery.addJoin(new Join("ApplicationGroupDetails", "ACPApplicationGroupToRulesRel", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, 2));
        applicationGroupQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "MasterApplicationRules", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2));
        applicationGroupQuery.addJoin(new Join("MasterApplicationRules", "ApplicationRuleTypes", new String[]{"APP_RULE_TYPE"}, new String[]{"APP_RULE_TYPE"}, 2));
        AppCtrlRulesHandler.getInstance().addRulesForQuery(applicationGroupQuery);
        List<Column> columns = new ArrayList<>();
        columns.add(new Column("ApplicationGroupDetails", "*"));
        columns.add(new Column("ApplicationRuleTypes", "*"));
        columns.add(new Column("MasterApplicationRules", "*"));
        AppCtrlRulesHandler.getInstance().addRulesSelectedColumns(columns);
        applicationGroupQuery.addSelectColumns(columns);
    }

    /**
     * The data set is closed before the connection it reads from. Close errors are logged and
     * never rethrown, so a finally block calling this does not replace the original outcome.
     */
    public void safelyClosingConnection(DataSet dataSet, Connection connection, String sourceMethod) {
        try{
            if(dataSet != null){
                dataSet.close();
            }
            if(connection != null){
                connection.close();
            }
        }catch(Exception e){
            appCtrlLogger.log(Level.SEVERE, sourceClass+" : "+sourceMethod+" Issue while closing connection", e);
        }
    }

    /**
     * Counts distinct beans from the full product list; a failed fetch inside getProductRepoData
     * yields whatever rows were read.
     */
    public Integer getProductCount(Long loginID) throws Exception {
        Integer uniqueProducts = 0;
        Set<AppProductBean> products = getProductRepoData(loginID);
        if(!products.isEmpty()){
            uniqueProducts = products.size();
        }
        return uniqueProducts;
    }

    /**
     * The group is deleted only when it has no rule mapping rows. The result is the delete
     * outcome, or false when rules remain.
     */
    public Boolean deleteEmptyDefaultAppGroup(Long appGroupID, Long customerID) {
        Boolean isDeleteAppGroup = AppCtrlDBUtil.getInstance().isAppGroupEmpty(appGroupID);
        if(isDeleteAppGroup){
            isDeleteAppGroup = deleteAppGroupDetails(Arrays.asList(appGroupID), customerID);
        }
        return isDeleteAppGroup;
    }

    private boolean isAppGroupEmpty(Long appGroupID) {
        String sourceMethod = "isAppGroupEmpty";
        Boolean isEmpty = true;
        SelectQuery selectQuery = new SelectQueryImpl(new Table("ACPApplicationGroupToRulesRel"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ACPApplicationGroupToRulesRel", "APP_GROUP_ID"), appGroupID, 0));
        selectQuery.addSelectColumn(Column.getColumn("ACPApplicationGroupToRulesRel", "*"));
        try {
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && dataObject.size("ACPApplicationGroupToRulesRel") > 0) {
                isEmpty = false;
            }
        } catch (DataAccessException e) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + " Issue while getting appgroup details", e);
        }
        return isEmpty;
    }

    /**
     * Adds rules for each posted bean. Case 5 takes folder paths under array types 3 and 6; other
     * rule types take repo IDs under 2, 1, 5 and 4, checked against the matching vendor status.
     */
    public List<AppRuleBean> addAppGroupRules(Long customerID, Long appGroupID, List<AppRulePostBean> appRuleBeans) throws Exception {
        String sourceMethod = "addGroupRules";
        List<AppRuleBean> appRuleBeanList = new ArrayList<>();
        DataObject dataObject = null;
        try {
            // A customer or group ID of -1, or an empty bean list, writes nothing and returns an
            // empty list.
            if (customerID != -1 && appGroupID != -1 && appRuleBeans.size() > 0) {
                DataObject resultDataObject = SyMUtil.getPersistence().constructDataObject();
                appCtrlLogger.log(Level.SEVERE, "Appgroup rules creation started");

                Integer ruleType;
                // rows are written in batches of this size
                int count = 0, offset = 2500;
                for(AppRulePostBean ruleBean : appRuleBeans){
                    ruleType = Integer.parseInt(ruleBean.getAppRuleType().toString());
                    HashMap<Integer,List> appRuleDataMap = new HashMap<>();
                    switch (ruleType) {
                        case 5:
                            List appRepoData = ruleBean.getFolderPaths();
                            // Entries already deployed for this group and rule type are removed
                            // from the request list itself, so rules are not added twice. If
                            // nothing is left, the array type is skipped.
                            appRepoData.removeAll(getAppGroupDeployedRuleData( appGroupID,  ruleType,  appRepoData, null));
                            if(!appRepoData.isEmpty()){
                                appRuleDataMap.put(3,appRepoData);
                            }
                            List childElevationRestrictedApps = ruleBean.getChildElevationRestrictedFolderPaths();
                            childElevationRestrictedApps.removeAll(getAppGroupDeployedRuleData( appGroupID,  ruleType,  childElevationRestrictedApps, null));
                            if(!childElevationRestrictedApps.isEmpty()){
                                appRuleDataMap.put(6,childElevationRestrictedApps);
                            }
                            break;
                        default:
                            List unVerifiedAppRepoIDs = ruleBean.getUnVerifiedAppRepoIDs();
                            unVerifiedAppRepoIDs.removeAll(getAppGroupDeployedRuleData( appGroupID,  ruleType,  unVerifiedAppRepoIDs, AppCtrlConstants.UNCERTIFIED_VENDOR));
                            if(!unVerifiedAppRepoIDs.isEmpty()){
                                appRuleDataMap.put(2,unVerifiedAppRepoIDs);
                            }
                            List verifiedAppRepoIDs = ruleBean.getVerifiedAppRepoIDs();
                            verifiedAppRepoIDs.removeAll(getAppGroupDeployedRuleData( appGroupID,  ruleType,  verifiedAppRepoIDs, AppCtrlConstants.CERTIFIED_VENDOR));
                            if(!verifiedAppRepoIDs.isEmpty()){
                                appRuleDataMap.put(1,verifiedAppRepoIDs);
                            }
                            List unVerifiedChildRestrictedIDs = ruleBean.getChildElevationRestrictedUnVerifiedApps();
                            unVerifiedChildRestrictedIDs.removeAll(getAppGroupDeployedRuleData( appGroupID,  ruleType,  unVerifiedChildRestrictedIDs, AppCtrlConstants.UNCERTIFIED_VENDOR));
                            if(!unVerifiedChildRestrictedIDs.isEmpty()){
                                appRuleDataMap.put(5,unVerifiedChildRestrictedIDs);
                            }
                            List verifiedChildRestrictedIDs = ruleBean.getChildElevationRestrictedVerifiedApps();
                            verifiedChildRestrictedIDs.removeAll(getAppGroupDeployedRuleData( appGroupID,  ruleType,  verifiedChildRestrictedIDs, AppCtrlConstants.CERTIFIED_VENDOR));
                            if(!verifiedChildRestrictedIDs.isEmpty()){
                                appRuleDataMap.put(4,verifiedChildRestrictedIDs);
                            }
                            break;

                    }
                    for(int appDataArrayType : appRuleDataMap.keySet()){
                        List appData = appRuleDataMap.get(appDataArrayType);
                        // Verification status and the child-elevation flag come only from which
                        // array type key the list was stored under, not from the app itself.
                        Integer verificationStatus = (Arrays.asList(AppCtrlConstants.VERIFIED_APP_ARRAY_TYPES).contains(appDataArrayType) ? AppCtrlConstants.CERTIFIED_VENDOR: AppCtrlConstants.UNCERTIFIED_VENDOR);
                        Integer isChildElevationRestricted = Arrays.asList(AppCtrlConstants.CHILD_RESTRICTED_APP_ARRAY_TYPES).contains(appDataArrayType) ? 1 : 0;
                        for(Object app : appData){
                            addIndividualAppGrpRules(appGroupID,app,ruleType,resultDataObject,customerID,isChildElevationRestricted,verificationStatus);
                            // The counter runs across apps and is flushed every 2500 apps. For
                            // example, 6000 apps of one array type are added as 2500, 2500 and
                            // 1000.
                            if(++count >= offset){
                                dataObject = DataAccess.add(resultDataObject);
                                constructAppRuleDetails(dataObject, appRuleBeanList);
                                resultDataObject = DataAccess.constructDataObject();
                                count = 0;
                            }
                        }
                        // The remainder of each array type is added before the next type starts,
                        // so a batch never mixes array types. Batches added before a later failure
                        // are not undone here.
                        if(count > 0){
                            dataObject = DataAccess.add(resultDataObject);
                            constructAppRuleDetails(dataObject, appRuleBeanList);
                            resultDataObject = DataAccess.constructDataObject();
                            count = 0;
                        }
                    }

                }
                appCtrlLogger.log(Level.SEVERE, "{0} :: {1} :: Appgroup rules addition completed for AppGroupID : {2} ", new Object[]{sourceClass,sourceMethod,appGroupID});
            }
        }catch (Exception ex){
            AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, " {0} :: {1} :: Exception occurred while adding appGroup Rules: AppGroupID : {2} ", new Object[]{sourceClass,sourceMethod,appGroupID}, ex);
            throw  ex;
        }
        return appRuleBeanList;
    }

}
