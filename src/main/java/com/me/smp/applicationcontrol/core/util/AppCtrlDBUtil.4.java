package com.me.smp.applicationcontrol.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.common.util.SMPResourceUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedMap;

public class AppCtrlDBUtil {
    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

    private static String sourceClass = AppCtrlDBUtil.class.getName();

    /**
     * Builds, but does not run, the repository query behind rule creation for one rule type,
     * scoped to a custom group and then filtered, searched, sorted and paged. When a group is
     * selected, filterProps gets a RESOURCE_ID entry, so the caller's Properties object is
     * changed. On any exception inside the try, the error is logged and the query as built so far
     * is returned, which is null if the failure came before line 57.
     */
    public SelectQuery getRepositoryDetailsForRuleCreation(Long customerID, Integer appRuleTypeID, Long customGroupID, Integer cgCategory, String searchStr, Integer startIndex, Integer limit, Properties filterProps) {
        String sourceMethod = "getRepositoryDetailsForRuleCreation";
        boolean isAllMgComputer = false;
        boolean isDynamicCG = false;
        SelectQuery selectQuery = null;
        // This cast is outside the try, so a non-Integer platformID throws to the caller instead
        // of being logged. The value also indexes the UNKNOWN_* constant arrays below, so it must
        // be a valid index for them.
        Integer platformType = (Integer) filterProps.get("platformID");
        HashMap unknownAppIDs = AppCtrlParamUtil.getInstance().getUnknownAppIDsFromCache(platformType);
        try {
            if (cgCategory != null) {
                if (cgCategory.intValue() == 10) {
                    isAllMgComputer = true;
                } else if (cgCategory.intValue() == 2) {
                    isDynamicCG = true;
                }
            }
            Hashtable ruleDependencyTables = AppCtrlRulesHandler.getInstance().getAppRulesDependencyTables(appRuleTypeID);
            Criteria criteria = null;
            Criteria cgCriteria = null;
            // True only for an explicit group that is not the customer's all-managed group and
            // whose category is positive.
            Boolean isCgSelected = customGroupID != null && !customGroupID.equals(CustomGroupingHandler.getAllManagedGroupResourceId(customerID, 1)) && cgCategory.intValue() > 0;

            selectQuery = new SelectQueryImpl(Table.getTable("ACPHashExeProductVendorRel"));
            // Rule type 9 does its own group scoping inside its branch further down, so it skips
            // this derived-table join.
            if (isCgSelected && !appRuleTypeID.equals(9)) {
                SelectQuery innerQuery = null;
                if (isDynamicCG) {
                    innerQuery = SMPResourceUtil.getInstance().getDynamicCGQuery(customGroupID, null, customerID);
                    innerQuery.addJoin(new Join("SecurityManagedResource", "ACPResourceExecutableList", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                } else if (!isAllMgComputer) {
                    innerQuery = new SelectQueryImpl(new Table("CustomGroupMemberRel"));
                    innerQuery.addJoin(new Join("CustomGroupMemberRel", "ManagedComputer", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                    innerQuery.addJoin(new Join("ManagedComputer", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                    innerQuery.addJoin(new Join("SecurityManagedResource", "ACPResourceExecutableList", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                    Criteria joinCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), (Object) customGroupID, 0);
                    joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0));
                    innerQuery.setCriteria(joinCriteria);
                }

                // The alias hashExeProductVendorId is the join column used on line 82, so the two
                // must stay in step. Grouping on this single column gives each ID once, which
                // stops the outer join from repeating a row for every computer in the group.
                Column hashExeProductVendorIdColumn = new Column("ACPResourceExecutableList", "HASH_EXE_PROD_VENDOR_ID", "hashExeProductVendorId");
                List groupByList = new ArrayList();
                groupByList.add(hashExeProductVendorIdColumn);

                innerQuery.addSelectColumn(hashExeProductVendorIdColumn);
                GroupByClause groupByClause = new GroupByClause(groupByList);
                innerQuery.setGroupByClause(groupByClause);

                DerivedTable subTable = new DerivedTable("SubQuery", innerQuery);
                selectQuery.addJoin(new Join(Table.getTable("ACPHashExeProductVendorRel"), subTable, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"hashExeProductVendorId"}, 2));

                // Modify the filter criteria when rules based on custom groups are considered
                filterProps.put("RESOURCE_ID", customGroupID);
            }
            if (appRuleTypeID.equals(Integer.valueOf(1))) {
                selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 2));
                selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
                Criteria vendorJoinCriteria = new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), Column.getColumn("ACPVendorDetails", "VENDOR_ID"), 0).and(
                        new Criteria(
                                Column.getColumn("ACPVendorDetails", "VENDOR_ID"), Long.valueOf(Long.parseLong(unknownAppIDs.get(AppCtrlConstants.UNKNOWN_VENDOR_ID[platformType.intValue()]).toString())), 1));
                vendorJoinCriteria = vendorJoinCriteria.and(new Criteria(Column.getColumn("ACPVendorDetails", "PLATFORM_ID"), platformType, 0));
                selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", vendorJoinCriteria, 2));

                selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"));
                if (platformType.intValue() == 2) {
                    selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "TEAM_ID"));
                }
                selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"));
                selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "PLATFORM_ID"));
            } else if (appRuleTypeID.equals(Integer.valueOf(2))) {
                selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 2));
                selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
                Criteria prodJoinCriteria = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), Column.getColumn("ACPProductDetails", "PRODUCT_ID"), 0).and(
                        new Criteria(
                                Column.getColumn("ACPProductDetails", "PRODUCT_ID"), Long.valueOf(Long.parseLong(unknownAppIDs.get(AppCtrlConstants.UNKNOWN_PRODUCT_ID[platformType.intValue()]).toString())), 1));
                prodJoinCriteria = prodJoinCriteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PLATFORM_ID"), platformType, 0));
                selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", prodJoinCriteria, 2));
                selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, 2));
                selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"));
                if (platformType.intValue() == 2) {
                    selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "TEAM_ID"));
                    selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "BUNDLE_ID"));
                }
                selectQuery.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"));
                selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"));
                selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "PLATFORM_ID"));
            } else if (appRuleTypeID.equals(Integer.valueOf(3))) {
                selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 2));
                Criteria exeJoinCriteria = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"), 0).and(
                        new Criteria(
                                Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"), Long.valueOf(Long.parseLong(unknownAppIDs.get(AppCtrlConstants.UNKNOWN_EXECUTABLE_ID[platformType.intValue()]).toString())), 1));
                exeJoinCriteria = exeJoinCriteria.and(new Criteria(Column.getColumn("ACPExecutableDetails", "PLATFORM_ID"), platformType, 0));
                selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails", exeJoinCriteria, 2));
                selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
                selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 2));
                selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, 2));
                selectQuery.addSelectColumn(Column.getColumn("ACPExecutableDetails", "FILE_NAME"));
                selectQuery.addSelectColumn(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"));
                if (platformType.intValue() == 2) {
                    selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "TEAM_ID"));
                    selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "BUNDLE_ID"));
                }
                selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"));
                selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "PLATFORM_ID"));
            } else if (appRuleTypeID.equals(Integer.valueOf(4))) {
                Criteria hashJoinCriteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"), 0).and(
                        new Criteria(
                                Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"), Long.valueOf(Long.parseLong(unknownAppIDs.get(AppCtrlConstants.UNKNOWN_FILE_HASH_ID[platformType.intValue()]).toString())), 1));
                hashJoinCriteria = hashJoinCriteria.and(new Criteria(Column.getColumn("ACPFileHashDetails", "PLATFORM_ID"), platformType, 0));
                selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPFileHashDetails", hashJoinCriteria, 2));
                selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "FILE_NAME"));
                selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "SHA256_HASH"));
                selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "HASH_TYPE"));
                selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "PLATFORM_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"));
            } else if (platformType.intValue() == 1 && appRuleTypeID.equals(Integer.valueOf(9))) {
                // Type 9 replaces the base query, so nothing built earlier on the
                // ACPHashExeProductVendorRel query carries over.
                selectQuery = new SelectQueryImpl(Table.getTable("StoreAppRepo"));
                if (isCgSelected) {
                    if (isDynamicCG) {
                        // For a dynamic group, the group query becomes the base and StoreAppRepo
                        // is reached through ResourceStoreAppList. The StoreAppRepo query just
                        // created is dropped.
                        selectQuery = SMPResourceUtil.getInstance().getDynamicCGQuery(customGroupID, null, customerID);
                        selectQuery.addJoin(new Join("SecurityManagedResource", "ResourceStoreAppList", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                        filterProps.put("RESOURCE_ID", customGroupID);
                        selectQuery.addJoin(new Join("ResourceStoreAppList", "StoreAppRepo", new String[]{"STOREAPP_ID"}, new String[]{"STOREAPP_ID"}, 2));
                    } else if (!isAllMgComputer) {
                        selectQuery.addJoin(new Join("StoreAppRepo", "ResourceStoreAppList", new String[]{"STOREAPP_ID"}, new String[]{"STOREAPP_ID"}, 2));
                        selectQuery.addJoin(new Join("ResourceStoreAppList", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                        selectQuery.addJoin(new Join("ResourceStoreAppList", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, 2));
                        // This group condition is held apart and ANDed in with the filter criteria
                        // further down, not set here.
                        cgCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), (Object) customGroupID, 0);
                        filterProps.put("RESOURCE_ID", customGroupID);
                    }
                }
                selectQuery.addSelectColumns(getRepoSelectColumnList("StoreAppRepo"));
            }

            // Called only after every branch has finished its joins and select columns, and it
            // receives the query as built so far.
            Criteria filterCriteria = getFilterCriteriaForRules(filterProps, selectQuery, ruleDependencyTables, platformType);

            selectQuery.addSortColumns(getSortColumnList(appRuleTypeID));
            if (startIndex != null && limit != null) {
                // Paging applies only when both startIndex and limit are given. Limit is capped,
                // so a request for 10000 rows becomes 5000.
                limit = Integer.valueOf(Math.min(limit.intValue(), 5000));
                selectQuery.setRange(new Range(startIndex, limit));
            }

            if (cgCriteria != null) {
                criteria = criteria != null ? criteria.and(cgCriteria) : cgCriteria;
            }
            if (filterCriteria != null) {
                criteria = criteria != null ? criteria.and(filterCriteria) : filterCriteria;

            }

            // ANDs onto any criteria already on the query rather than replacing it, so conditions
            // set by the group query survive.
            if (criteria != null) {
                criteria = selectQuery.getCriteria() != null ? selectQuery.getCriteria().and(criteria) : criteria;
                selectQuery.setCriteria(criteria);
            }
            // Groups by every selected column so duplicate rows from the joins collapse into one.
            // It must stay after the last addSelectColumn call. The search step below adds only
            // criteria and sort columns, so the grouping still matches.
            selectQuery.setGroupByClause(new GroupByClause(selectQuery.getSelectColumns()));

            if (SyMUtil.isStringValid(searchStr)) {
                // Search runs last, so its sort columns are appended after the default ones from
                // line 175.
                selectQuery = addSearchCriteriaForAppRuleRepo(selectQuery, searchStr, ruleDependencyTables, platformType);
            }

        } catch (Exception ex) {
            AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE,
                    "{0}:{1}::Exception while getting the repository details for application rule creation", new Object[]{sourceClass, sourceMethod}, ex);
        }
        return selectQuery;
    }

    /**
     * ORs a condition for every column listed under "searchOptions" in the dependency tables, then
     * ANDs that group onto the query's existing criteria. The query comes back unchanged when the
     * key is absent or no column qualifies.
     */
    public SelectQuery addSearchCriteriaForAppRuleRepo(SelectQuery query, String searchStr, Hashtable dependencyTables, Integer platformType) {
        if (dependencyTables.containsKey("searchOptions")) {
            Criteria criteria = query.getCriteria();
            Criteria finalSearchCrit = null;
            MultivaluedMap<String, String> searchOptions = (MultivaluedMap) dependencyTables.get("searchOptions");
            for (Map.Entry<String, List<String>> entry : searchOptions.entrySet()) {
                String searchTableName = entry.getKey();
                List<String> searchColumnNames = entry.getValue();
                for (String searchColumnName : searchColumnNames) {
                    // Platform 1 skips TEAM_ID and BUNDLE_ID. This matches the main query, which
                    // selects those columns only for platform 2.
                    if (platformType.intValue() == 1 && (searchColumnName.equals("TEAM_ID") || searchColumnName.equals("BUNDLE_ID"))) {
                        continue;
                    }
                    if (SyMUtil.isStringValid(searchStr) && searchTableName != null && searchColumnName != null && searchTableName != null && searchColumnName != null) {
                        Criteria searchCrit = new Criteria(Column.getColumn(searchTableName, searchColumnName), searchStr, 12, Boolean.valueOf(false));
                        if (finalSearchCrit != null) {
                            finalSearchCrit = finalSearchCrit.or(searchCrit);
                        } else {
                            finalSearchCrit = searchCrit;
                        }
                        // Every searched column is also added as a sort column, in the order the
                        // search options are iterated.
                        query.addSortColumn(new SortColumn(searchTableName, searchColumnName, true));
                    }
                }
            }
            // The whole OR group is joined with AND, so search can only narrow the existing
            // filter.
            if (finalSearchCrit != null) {
                if (criteria != null) {
                    criteria = criteria.and(finalSearchCrit);
                } else {
                    criteria = finalSearchCrit;
                }
                query.setCriteria(criteria);
            }
        }
        return query;
    }

    /**
     * Deletes every MasterApplicationRules row that the rules relation links to any of the given
     * group IDs. A rule linked to one of these groups and also to another group is deleted as
     * well.
     */
    public void clearExistingRulesForGroupID(List<Long> groupIDs) {
        String sourceMethod = "clearExistingRulesForGroupID";
        try {
            DeleteQuery query = new DeleteQueryImpl("MasterApplicationRules");
            query.addJoin(new Join("MasterApplicationRules", "ACPApplicationGroupToRulesRel", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2));
            Criteria criteria = new Criteria(Column.getColumn("ACPApplicationGroupToRulesRel", "APP_GROUP_ID"), groupIDs.toArray(), 8);
            query.setCriteria(criteria);
            DataAccess.delete(query);
        } catch (Exception ex) {
            AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE,
                    "{0} :: {1} ::Exception while trying to remove the existing rule mapping to the groupIDs:: {2} ", new Object[]{sourceClass, sourceMethod, groupIDs}, ex);
        }
    }
}
