/*
 * Lists the custom groups a user may target for application control, each as a map holding the
 * group ID, name, category and an isTargetComputable flag. Users with a non-zero login scope are
 * handled by a core custom-group helper, with paging done in memory. Everyone else gets a
 * Resource/CustomGroup query filtered by category, group type, membership type and search text,
 * narrowed by the role-based query provider and paged in the database. Both paths can drop groups
 * already associated to application policies whose type is not DiscoveryAndRemediation, and both
 * build that association set from the same policy query. The remaining methods build queries
 * linking policies, application groups and custom groups. The singleton holds no mutable state.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.customgroup.core.CustomGroupCoreUtil;
import com.me.dc.customgroup.core.DynamicCustomGroupUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;
import com.me.smp.common.api.v1.service.SMPResourceService;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.constants.SMPConstants;
import com.me.smp.common.dataprovider.RBCAQueryProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCtrlCGResourceUtil {
    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    
    private static String sourceClass = AppCtrlCGResourceUtil.class.getName();

    private AppCtrlCGResourceUtil() {
	}

	/**
	 * Holder idiom: INSTANCE is created when getInstance first touches this class, and the JVM's
	 * class initialization makes that creation thread-safe.
	 */
	private static class SingletonClass {
        private final static AppCtrlCGResourceUtil INSTANCE = new AppCtrlCGResourceUtil();
    }

    public static AppCtrlCGResourceUtil getInstance() {
        return SingletonClass.INSTANCE;
    }

    /**
     * Both Boolean flags are unboxed, so they must be non-null; isNeglectDynamicCG only matters
     * for users holding the All_Managed_Computer role.
     */
    public List getCustomGroupForUser(String searchText, Long loginId, Integer start, Integer limit, Boolean isNeglectAssociatedGroup, Boolean isNeglectDynamicCG) throws Exception {

        if (DMUserHandler.getLoginScope(loginId) != 0) {
            return getCustomGroupForScopedUser(searchText, loginId, start, limit, isNeglectAssociatedGroup);
        }
        List cgroGroupBeanList = new ArrayList();
        List<Long> customGroupIDs = new ArrayList<>();
        SelectQuery selectQuery = new SelectQueryImpl(new Table("Resource"));
        Criteria criteria = null;

        Join join = new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(join);

        // Categories 1 and 5 are always allowed; the role check below can widen the list.
        List<Integer> supportedCGCategory = new ArrayList<Integer>() {{
            add(1);
            add(5);
        }};

        // With the role, categories 10 and 11 are added, and category 2 as well unless
        // isNeglectDynamicCG is true, e.g. false gives [1, 5, 2, 10, 11].
        if (DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer")) {
            if (!isNeglectDynamicCG)
                supportedCGCategory.add(2);
            supportedCGCategory.add(10);
            supportedCGCategory.add(11);
        }

        // Anti-join: groups are left-joined to the IDs of groups associated to policies, and
        // requiring a null GROUP_RESOURCE_ID keeps only groups with no match, even when a group
        // appears under several policies.
        if (isNeglectAssociatedGroup) {
            DerivedTable derivedTable = getDerivedAssociateTable();
            selectQuery.addJoin(new Join(Table.getTable("CustomGroup"), derivedTable, new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.LEFT_JOIN));
            criteria = new Criteria(new Column("DerivedAssociateCGTable", "GROUP_RESOURCE_ID"), null, QueryConstants.EQUAL);
        }

        // When the customer has no AD_CG_DEPLOYED parameter, groups with membership types 5, 6 or
        // 7 are excluded; a null or non-positive customer ID skips this filter.
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        if (customerID != null && customerID > 0L) {
            String status = CustomerParamsHandler.getInstance().getParameterValue("AD_CG_DEPLOYED", customerID);
            if (status == null) {
                ArrayList<Integer> memTypes = new ArrayList<Integer>(Arrays.asList(5 , 6 , 7));
                Criteria adCgCriteria = new Criteria(Column.getColumn("CustomGroup", "MEMBERSHIP_TYPE"), memTypes.toArray(), QueryConstants.NOT_IN);
                criteria = criteria != null ? criteria.and(adCgCriteria) : adCgCriteria;
            }
        }
        // GROUP_TYPE 1 is always required, whether or not an earlier filter already started the
        // criteria.
        if (criteria != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), 1, QueryConstants.EQUAL));
        } else {
            criteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), 1, QueryConstants.EQUAL);
        }
        Criteria cri = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), supportedCGCategory.toArray(), QueryConstants.IN);

        // An empty search string is treated like null and adds no name filter.
        if (searchText != null && !searchText.equalsIgnoreCase("")) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "NAME"), searchText, QueryConstants.CONTAINS, false));
        }
        criteria = criteria.and(cri);
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
        // The CustomGroup ID is selected under an alias, and the per-row lookup below must use the
        // same alias to find its CustomGroup row.
        selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID", "CUSTOMGROUP.RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_CATEGORY"));

        // Only when the ApplicationControl add-on applies and the free edition is active is the
        // list ordered by GROUP_CATEGORY; otherwise it is ordered by name, inserted as the first
        // sort column.
        SecurityAddOnFlags securityAddOnFlags = SecurityAddOnFlags.getInstance();
        boolean addonState = securityAddOnFlags.isAddonApplicable("ApplicationControl");
        SortColumn freeEditionSort = null;
        if (addonState) {
            appCtrlLogger.log(Level.INFO, "ACP Addon is in Active State");
            if (securityAddOnFlags.isSecurityFreeEdition()) {
                freeEditionSort = new SortColumn(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), false);
            }
        }
        if (freeEditionSort == null) {
            SortColumn sortCol = new SortColumn(Column.getColumn("Resource", "NAME"), true);
            selectQuery.addSortColumn(sortCol, 0);
        } else {
            selectQuery.addSortColumn(freeEditionSort);
        }

        // The range is set before the role-based rewrite, and the provider's returned query
        // replaces the local one, so callers get the restricted page.
        selectQuery.setRange(new Range(start, limit));

       // Admins of any SMP module who also hold the All_Managed_Computer role use the two-argument
       // variant; everyone else passes false.
       ArrayList<String> smpAdminRoleList = new ArrayList<>(SMPConstants.SMP_MODULE_ADMINS.values());
        boolean isScopedAdmin = SMPResourceService.getInstance().isUserInRoleList(loginId, smpAdminRoleList);
        boolean isAllScope = DMUserHandler.isUserInRole(loginId, "All_Managed_Computer");
        if (isScopedAdmin && isAllScope) {
            selectQuery = RBCAQueryProvider.getInstance().getRBCGQueryUsingCG(selectQuery, loginId);
        } else {
            selectQuery = RBCAQueryProvider.getInstance().getRBCGQueryUsingCG(selectQuery, loginId, false);
        }
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

        if (!dataObject.isEmpty()) {
            Iterator iterator = dataObject.getRows("Resource");

            while (iterator.hasNext()) {
                Row resourceRow = (Row) iterator.next();
                HashMap map = new HashMap();
                Long resourceId = (Long) resourceRow.get("RESOURCE_ID");
                map.put("customGroupID", (Long) resourceRow.get("RESOURCE_ID"));
                map.put("customGroupName", (String) resourceRow.get("NAME"));
                Row cgRow = dataObject.getRow("CustomGroup", new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID", "CUSTOMGROUP.RESOURCE_ID"), resourceRow.get("RESOURCE_ID"), QueryConstants.EQUAL));
                // A group with no matching CustomGroup row reports category 0.
                Integer cgCategory = 0;
                if (cgRow != null) {
                    cgCategory = ((Integer) cgRow.get("GROUP_CATEGORY")).intValue();
                }
                map.put("cgCategory", cgCategory);
                cgroGroupBeanList.add(map);
                customGroupIDs.add(resourceId);
            }
        }
        // Adds isTargetComputable to each map; the IDs list is in the same order as the maps.
        return dynamicCgComputableCheck(customGroupIDs, cgroGroupBeanList);
    }

    /**
     * The helper returns every group of type 1 within the user's scope, filtered by search text
     * with null sent as an empty string. Associated groups are skipped, then the list is sliced,
     * where start is 1-based and must be non-null whenever limit is positive. Example with 25
     * groups: start 21, limit 10 gives indices 20 to 25, and start 30 gives an empty list. Each
     * group is reported as target-computable without checking.
     */
    public List getCustomGroupForScopedUser(String searchText, Long loginId, Integer start, Integer limit, boolean isNeglectAssociatedGroup) throws Exception {
        List cgroGroupBeanList = new ArrayList();
        List<Long> associatedCGIDs = null;
        if (isNeglectAssociatedGroup) {
            associatedCGIDs = getAssociatedCGIDs();
        }
        DataObject dataObject = CustomGroupCoreUtil.getInstance().getCustomGroupListDOWithinTechScopeForScopedUser(searchText != null ? searchText : "", 1, loginId, ApiFactoryProvider.getAuthUtilAccessAPI().getUserID());

        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator iterator = dataObject.getRows("Resource");

            while (iterator.hasNext()) {
                Row resourceRow = (Row) iterator.next();
                Long resourceId = (Long) resourceRow.get("RESOURCE_ID");
                if (isNeglectAssociatedGroup && associatedCGIDs.contains(resourceId)) {
                    continue;
                }
                HashMap map = new HashMap();
                map.put("customGroupID", resourceId);
                map.put("customGroupName", resourceRow.get("NAME"));
                // Assumes every Resource row has a CustomGroup row, since cgRow is read without a
                // null check.
                Row cgRow = dataObject.getRow("CustomGroup", new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
                map.put("cgCategory", cgRow.get("GROUP_CATEGORY"));
                map.put("isTargetComputable", true);
                cgroGroupBeanList.add(map);
            }

            if (limit != null && limit > 0) {
                int startIndex = start - 1;
                startIndex = startIndex < 0 ? 0 : startIndex;
                int endIndex = startIndex + limit;
                int size = cgroGroupBeanList.size();
                startIndex = startIndex > size ? size : startIndex;
                endIndex = endIndex > size ? size : endIndex;
                // subList returns a view backed by the full list, not a copy.
                cgroGroupBeanList = cgroGroupBeanList.subList(startIndex, endIndex);
            }
        }
        return cgroGroupBeanList;
    }

    /**
     * Collects the IDs of groups tied to application policies whose type is not
     * DiscoveryAndRemediation. The list may repeat an ID, which is harmless because callers only
     * use contains. Its filter mirrors getDerivedAssociateTable, so the scoped and unscoped paths
     * exclude the same groups.
     */
    public List getAssociatedCGIDs() throws DataAccessException {
        List<Long> associatedCGIDs = new ArrayList<>();
        SelectQuery selectQuery = SMPPolicyDataProvider.getInstance().getPolicyCustomGroupAssociationQuery();
        selectQuery.addJoin(new Join("Policy", "ApplicationPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "FILTER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "DiscoveryAndRemediation", QueryConstants.NOT_EQUAL));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        if (!dataObject.isEmpty()) {
            Iterator iterator = dataObject.getRows("FilterToCustomGroupRel");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                associatedCGIDs.add((Long) row.get("GROUP_RESOURCE_ID"));
            }
        }
        return associatedCGIDs;
    }

    /**
     * Sets isTargetComputable to whatever the dynamic-group check maps the group ID to, so an ID
     * absent from that map yields null. The given maps are changed in place and the same list is
     * returned.
     */
    public List<HashMap> dynamicCgComputableCheck(List<Long> customGroupIDs, List<HashMap> cgGroupBeanList) throws Exception {
        Map nonVisibleCgs = DynamicCustomGroupUtil.checkDynamicCGContainsNonVisibleCriteria(customGroupIDs);
        for (HashMap cgBeanMap : cgGroupBeanList) {
            cgBeanMap.put("isTargetComputable", nonVisibleCgs.get(cgBeanMap.get("customGroupID")));
        }
        return cgGroupBeanList;
    }

    private static DerivedTable getDerivedAssociateTable() {
        SelectQuery selectQuery = SMPPolicyDataProvider.getInstance().getPolicyCustomGroupAssociationQuery();
        selectQuery.addJoin(new Join("Policy", "ApplicationPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, Join.INNER_JOIN));
        Column resourseIDColumn = new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID");
        selectQuery.addSelectColumn(resourseIDColumn);
        Criteria criteria = new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "DiscoveryAndRemediation", QueryConstants.NOT_EQUAL);
        selectQuery.setCriteria(criteria);
        // The alias DerivedAssociateCGTable must match the column name used in
        // getCustomGroupForUser's null criteria.
        DerivedTable deviceDerivedTable = new DerivedTable("DerivedAssociateCGTable", selectQuery);
        return deviceDerivedTable;
    }

    /**
     * Yields at most one row for the given application group: its ID and the count of distinct
     * policies (alias COUNT) linked to it, narrowed to what the current session's login may see
     * rather than a passed-in user.
     */
    public DerivedTable getDerivedCGAssociatedToAGById(long appGroupId) throws Exception {
        Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        SelectQuery selectQuery = AppCtrlCGResourceUtil.getInstance().getAppGrpCustomGrpAssociatedQuery();
        Criteria criteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), appGroupId, QueryConstants.EQUAL);
        Column appGroupIDColumn = new Column("ApplicationGroupDetails", "APP_GROUP_ID");
        // The count must be distinct because the joins can return one policy several times.
        Column count = new Column("Policy", "POLICY_ID").distinct().count();
        count.setColumnAlias("COUNT");
        List list = new ArrayList();
        selectQuery.addSelectColumn(count);
        list.add(appGroupIDColumn);
        GroupByClause groupBy = new GroupByClause(list);
        appGroupIDColumn.setColumnAlias("APP_GROUP_ID");
        selectQuery.addSelectColumn(appGroupIDColumn);
        selectQuery.setCriteria(criteria);
        selectQuery.setGroupByClause(groupBy);
        selectQuery = RBCAQueryProvider.getInstance().getRBCGQueryUsingCG(selectQuery, loginId);
        DerivedTable deviceDerivedTable = new DerivedTable("CGAssociatedToAGById", selectQuery);
        return deviceDerivedTable;
    }
    
    /**
     * Returns the custom groups associated to policies that are linked to an application group.
     * Any failure is logged and yields whatever was collected so far, possibly an empty list.
     */
    public List<Long> getAppCtrlPolicyAssociatedCGs() {
    	List<Long> cgIDs = new ArrayList<>();
    	try {
	        SelectQuery query = AppCtrlCGResourceUtil.getInstance().getAppGrpCustomGrpAssociatedQuery();
			query.addJoin(new Join("FilterToCustomGroupRel", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
			DataObject dataObject = SyMUtil.getPersistence().get(query);
	    	if(!dataObject.isEmpty()) {
	    		Iterator<Row> iterator = dataObject.getRows("CustomGroup");
	    		while(iterator.hasNext()) {
	    			Row row = (Row) iterator.next();
					Long customGroupID = (Long) row.get("RESOURCE_ID");
		    		cgIDs.add(customGroupID);
	    		}
	    	}
		}
		catch (Exception ex) {
			appCtrlLogger.log(Level.SEVERE, "Exception while getting the associated cgids", ex);
		}
    	return cgIDs;
    }
    
    /**
     * Inner joins keep only policies that have both application policy details and at least one
     * application group link; callers add their own select columns, criteria and grouping.
     */
    public SelectQuery getAppGrpCustomGrpAssociatedQuery() {
        SelectQuery selectQuery = SMPPolicyDataProvider.getInstance().getPolicyCustomGroupAssociationQuery();
        selectQuery.addJoin(new Join("Policy", "ApplicationPolicyToGroupRel", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Policy", "ApplicationPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "ApplicationGroupDetails", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));       
        return selectQuery;
    }
    
}
