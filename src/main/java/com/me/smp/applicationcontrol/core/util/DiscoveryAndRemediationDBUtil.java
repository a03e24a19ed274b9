/*
 * Reads and writes local administrator discovery data, kept in three places: user rows in
 * ACPAdminGroupUsers, one row per computer in ACPAdminUserComputerMappingRel holding CUSTOMER_ID
 * and REMEDIATION_STATUS, and per-customer DiscoveryAndRemediation settings with their
 * LocalAdminExcludeUser account names. Agent scan results enter through
 * addScannedAdminAccountDataFromAgent. It merges them with the stored rows and sets a new
 * computer's first status from the customer's configured custom groups, using
 * isAllComputerCustomGroupSelected and getCustomGroupMemberIds. Listing queries are narrowed to
 * supported platforms and to the logged-in user's custom-group scope. The exclude list from
 * localAdminExcludeUserList hides excluded accounts from single-computer listings and keeps them
 * out of deletions. All data lives in the database; the class itself holds only a singleton and a
 * logger.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.api.v1.model.DiscoveryAndRemediationBean;
import com.me.smp.applicationcontrol.api.v1.model.LocalAdminUserBean;
import com.me.smp.applicationcontrol.api.v1.service.DiscoveryAndRemediationService;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;
import com.me.smp.common.util.SMPResourceUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless helper; every method builds its own query, so one instance can serve all callers.
 */
public class DiscoveryAndRemediationDBUtil {

	/**
	 * Shared logger; callers see failures in the methods that catch exceptions only through these
	 * log entries.
	 */
	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	/**
	 * Prefix for log messages, combined with each method's sourceMethod name.
	 */
	private static String sourceClass = DiscoveryAndRemediationDBUtil.class.getName();


	/**
	 * Private so that getInstance is the only way to get an instance.
	 */
	private DiscoveryAndRemediationDBUtil() {
	}

	/**
	 * The holder is loaded, and INSTANCE built, only when getInstance first touches it; JVM class
	 * initialization runs that once.
	 */
	private static class SingletonClass{
		private static final DiscoveryAndRemediationDBUtil INSTANCE = new DiscoveryAndRemediationDBUtil();
	}

	public static DiscoveryAndRemediationDBUtil getInstance(){
		return SingletonClass.INSTANCE;
	}

	/**
	 * Returns one LocalAdminUserBean per distinct pair of account name and built-in flag, with the
	 * number of mapped computers that have that account. For example, an account found on three
	 * in-scope computers gives one bean with resourceCount 3. The search, the built-in filter and
	 * paging are all optional.
	 */
	public List fetchLocalAdminUsers(String searchString, Integer startIndex, Integer rowLimit, Boolean isForAdmin, Long customerID) throws Exception {
		String sourceMethod = "fetchLocalAdminUsers";
		// The logged-in user's id decides which computers the role-based scope at the next steps
		// lets through.
		Long tempUserId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
		SelectQuery adminGroupUserSQ = new SelectQueryImpl(Table.getTable("ACPAdminGroupUsers"));
		adminGroupUserSQ.addJoin(new Join("ACPAdminGroupUsers", "ACPAdminUserComputerMappingRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
		adminGroupUserSQ.addJoin(new Join("ACPAdminUserComputerMappingRel", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
		// Both providers return the query they were given with their joins and criteria added, so
		// the result must be reassigned.
		adminGroupUserSQ = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(adminGroupUserSQ, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM);
		adminGroupUserSQ = RBCAQueryProvider.getInstance().getRBCAQueryUsingCG(adminGroupUserSQ, tempUserId);

		Column accountName = Column.getColumn("ACPAdminGroupUsers", "ACCOUNT_NAME");
		Column builtInAdminCol = Column.getColumn("ACPAdminGroupUsers", "BUILTIN_ADMIN_ENABLED");
		// The aggregate gets the alias COUNT so the loop below can read it by that name.
		Column resourceIdCount = Column.getColumn("ACPAdminUserComputerMappingRel", "RESOURCE_ID").count();
		resourceIdCount.setColumnAlias("COUNT");
		List<Column> selectColList = new ArrayList<>();
		selectColList.add(accountName);
		selectColList.add(builtInAdminCol);
		adminGroupUserSQ.addSelectColumns(selectColList);
		adminGroupUserSQ.addSelectColumn(resourceIdCount);
		// Groups by exactly the non-aggregate select columns, so each row is one name and flag
		// pair with its count.
		GroupByClause groupBy = new GroupByClause(selectColList);
		Criteria customerCri = new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel", "CUSTOMER_ID"), customerID, 0);
		// A null, empty or whitespace-only search string adds no name filter.
		if (searchString != null && !searchString.trim().isEmpty()) {
			Criteria searchCriteria = new Criteria(Column.getColumn("ACPAdminGroupUsers", "ACCOUNT_NAME"), searchString, 12, false);
			customerCri = customerCri.and(searchCriteria);
		}if(isForAdmin != null)
		{
			// A null isForAdmin leaves out the flag filter, so built-in and other accounts are
			// both listed.
			Criteria builtInAdminCri = new Criteria(Column.getColumn("ACPAdminGroupUsers", "BUILTIN_ADMIN_ENABLED"), isForAdmin, 0);
			customerCri = customerCri.and(builtInAdminCri);
		}
		// Sorting by account name gives a fixed order, so pages taken through the Range below
		// don't overlap.
		adminGroupUserSQ.addSortColumn(new SortColumn(accountName, true));
		adminGroupUserSQ.setCriteria(customerCri);
		adminGroupUserSQ.setGroupByClause(groupBy);
		 // startIndex and rowLimit go straight into Range, so the caller sets the page offset and
		 // size.
		 adminGroupUserSQ.setRange(new Range(startIndex, rowLimit));

		DataSet ds = null;
		Connection connection = null;
		Map<String, Object> userDetailsMap = new HashMap<String, Object>();
		// Starts empty; the loop fills it with beans.
		List userDetailsList = new ArrayList<>(userDetailsMap.values());
		try {
			connection = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(adminGroupUserSQ, connection);

			while (ds != null && ds.next()) {
				String accName = (String) ds.getValue("ACCOUNT_NAME");
				// COUNT is parsed from its string form, so any numeric type the driver returns
				// becomes a Long.
				Long resCount = Long.parseLong((ds.getValue("COUNT").toString()));
				Boolean isAdmin = (Boolean) ds.getValue("BUILTIN_ADMIN_ENABLED");
				LocalAdminUserBean localAdminUserBean = new LocalAdminUserBean();
				localAdminUserBean.setUserName(accName);
				localAdminUserBean.setBuildInAdminUser(isAdmin);
				localAdminUserBean.setResourceCount(resCount);

				userDetailsList.add(localAdminUserBean);
			}
		} catch (Exception e) {
			// The error is logged, not rethrown, so the caller gets the beans read before the
			// failure, possibly none.
			appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "::" + "Exception while fetching All local Admin ", e);
		} finally {
			// Runs on success and on failure, releasing the data set and the connection.
			AppCtrlDBUtil.getInstance().safelyClosingConnection(ds, connection, sourceMethod);
		}
		return userDetailsList;
	}

	/**
	 * Returns full user and mapping rows, limited to supported platforms and to the caller's
	 * scope. For a single computer, accounts on the customer's exclude list are also left out.
	 * With no resourceId, or -1, no resource or exclude filter is added.
	 */
	public DataObject fetchLocalAdminUsers(Long resourceId,Long customerId) throws Exception {

		Long tempUserId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
		SelectQuery adminGroupUserSQ = new SelectQueryImpl(Table.getTable("ACPAdminGroupUsers"));
		adminGroupUserSQ.addJoin(new Join("ACPAdminGroupUsers", "ACPAdminUserComputerMappingRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
		adminGroupUserSQ.addJoin(new Join("ACPAdminUserComputerMappingRel", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
		adminGroupUserSQ.addSelectColumn(Column.getColumn("ACPAdminGroupUsers", "*"));
		adminGroupUserSQ.addSelectColumn(Column.getColumn("ACPAdminUserComputerMappingRel", "*"));
		adminGroupUserSQ = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(adminGroupUserSQ, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM);
		adminGroupUserSQ = RBCAQueryProvider.getInstance().getRBCAQueryUsingCG(adminGroupUserSQ, tempUserId);
		if(resourceId != null && resourceId != -1){  //-1 for select all
            Criteria singleResourceCri = new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel", "RESOURCE_ID"), resourceId, 0);
            // The exclude list is read only in the single-computer branch, so an all-computers
            // fetch still contains excluded accounts.
            List<String> userAccountSkipList = localAdminExcludeUserList(customerId); 
            if(userAccountSkipList != null && !userAccountSkipList.isEmpty()) {
            	Criteria excludeAdminACCName = new Criteria(Column.getColumn("ACPAdminGroupUsers", "ACCOUNT_NAME"), userAccountSkipList.toArray(), 9, false);
                singleResourceCri = singleResourceCri.and(excludeAdminACCName);
            }
            adminGroupUserSQ.setCriteria(singleResourceCri);
        }
		DataObject userDO = SyMUtil.getPersistence().get(adminGroupUserSQ);
		return userDO;
	}
	
	/**
	 * Returns the customer's DiscoveryAndRemediation rows together with any LocalAdminExcludeUser
	 * rows joined on DISCOVERY_ID; localAdminExcludeUserList reads the exclude rows from this
	 * result.
	 */
	public DataObject fetchDiscoveryAndRemediationDO(Long customerID) throws Exception {
		SelectQuery discoveryAndRemediationSQ = new SelectQueryImpl(Table.getTable("DiscoveryAndRemediation"));
		discoveryAndRemediationSQ.addJoin(new Join("DiscoveryAndRemediation", "LocalAdminExcludeUser", new String[]{"DISCOVERY_ID"}, new String[]{"DISCOVERY_ID"}, 1));
		discoveryAndRemediationSQ.addSelectColumn(Column.getColumn("DiscoveryAndRemediation", "*"));
		discoveryAndRemediationSQ.addSelectColumn(Column.getColumn("LocalAdminExcludeUser", "*"));
		Criteria cri = new Criteria(Column.getColumn("DiscoveryAndRemediation", "CUSTOMER_ID"), customerID, 0);
		discoveryAndRemediationSQ.setCriteria(cri);
		DataObject dobj = SyMUtil.getPersistence().get(discoveryAndRemediationSQ);
		return dobj;
	}
	
	 /**
	  * Merges one agent scan into the database. Each JSON entry (keys AN, SID, DON, FUN, BI)
	  * already stored for this computer with the same name and SID is skipped; every other entry
	  * becomes a new user row in the DataObject loaded by getAdminUsers. The mapping row is then
	  * written, and its REMEDIATION_STATUS depends on whether any scanned account was already
	  * known and whether a mapping row exists for this customer.
	  */
	 public void addScannedAdminAccountDataFromAgent(JSONArray adminDataArray,Long resourceId,Long customerId) throws Exception{
	        // An empty result means the computer has no stored mapping row, so every scanned entry
	        // is treated as new.
	        DataObject adminUserGroupurj = getAdminUsers(resourceId);
	        // Becomes true if at least one scanned account matches a stored row.
	        Boolean isExistingAdmin = false;
	        for(int acccountsIndex = 0;acccountsIndex<adminDataArray.length();acccountsIndex++){
	            JSONObject discoveryAndRemediationObj = adminDataArray.getJSONObject(acccountsIndex);
	            String accountName = discoveryAndRemediationObj.getString("AN");
	            String sid = discoveryAndRemediationObj.getString("SID");
	            if((adminUserGroupurj != null) && (!adminUserGroupurj.isEmpty())){
	                Criteria cri = new Criteria(Column.getColumn("ACPAdminGroupUsers", "ACCOUNT_NAME"), accountName, 0);
	                cri = cri.and(new Criteria(Column.getColumn("ACPAdminGroupUsers", "SID"), sid, 0));
	                cri = cri.and(new Criteria(Column.getColumn("ACPAdminGroupUsers", "RESOURCE_ID"), resourceId, 0));
	                // The lookup runs on the DataObject in memory, so each entry costs no extra
	                // query.
	                Row adminGroupUserRow = adminUserGroupurj.getRow("ACPAdminGroupUsers",cri);
	                if(adminGroupUserRow != null){
	                    isExistingAdmin= true;
	                    continue;
	                }
	            }
	            Row acpAdminUserRow = new Row("ACPAdminGroupUsers");
	            acpAdminUserRow.set("ACCOUNT_NAME", accountName);
	            acpAdminUserRow.set("DOMAIN", discoveryAndRemediationObj.get("DON"));
	            acpAdminUserRow.set("SID", sid);
	            acpAdminUserRow.set("FULL_NAME", discoveryAndRemediationObj.get("FUN"));
	            acpAdminUserRow.set("BUILTIN_ADMIN_ENABLED", discoveryAndRemediationObj.get("BI"));
	            acpAdminUserRow.set("RESOURCE_ID", resourceId);
	            adminUserGroupurj.addRow(acpAdminUserRow);
	        }
	        
	        // One row object serves both branches below; each branch sets its own columns.
	        Row actMappingRow = new Row("ACPAdminUserComputerMappingRel");
	        // A known account means this is a repeat scan, so the mapping row is written with
	        // status 0 and new user rows are saved in the same update.
	        if(isExistingAdmin){
	        	actMappingRow.set("RESOURCE_ID", resourceId);
	        	actMappingRow.set("CUSTOMER_ID", customerId);
	        	actMappingRow.set("REMEDIATION_STATUS", 0);
	        	adminUserGroupurj.updateRow(actMappingRow);
	        	SyMUtil.getPersistence().update(adminUserGroupurj);
			}else{
				// Checked again by resource and customer, because getAdminUsers filters by
				// resource only.
				Criteria cri = new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel", "RESOURCE_ID"), resourceId, 0); 
				cri = cri.and(new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel", "CUSTOMER_ID"), customerId, 0));
				DataObject actDobj = DataAccess.get("ACPAdminUserComputerMappingRel", cri);
				// If a mapping row exists but no stored account matched, only the new user rows
				// need saving, so an update is enough.
				if(actDobj != null && !actDobj.isEmpty() && actDobj.size("ACPAdminUserComputerMappingRel")> 0){
					SyMUtil.getPersistence().update(adminUserGroupurj);
				}else {
					// First sighting of this computer for the customer: a new mapping row is
					// built, and its status depends on the customer's settings.
					actMappingRow.set("RESOURCE_ID", resourceId);
					actMappingRow.set("CUSTOMER_ID", customerId);
					DiscoveryAndRemediationBean discoveryBean = DiscoveryAndRemediationService.getInstance().getDiscoveryAndRemediationData(customerId);
					// Status 1 is set only when a configuration exists (discId neither null nor
					// -1) with type 1; otherwise the status is left unset.
					if(discoveryBean != null && discoveryBean.getDiscId() != null && discoveryBean.getDiscId() != -1 && discoveryBean.getType().equals(1)){
						List<Long> customgroupIds = discoveryBean.getCustomGroupIds();
						// A copy of the id list is passed.
						Boolean isAllComputerCGPresent = isAllComputerCustomGroupSelected(new ArrayList<>(customgroupIds));
						// If any configured group is an all-computers group (category 10, type 1),
						// the computer gets status 1 without checking group membership.
						if (isAllComputerCGPresent) {
							actMappingRow.set("REMEDIATION_STATUS", 1);
						}else{
							// Otherwise the computer gets status 1 only if it is a member of one
							// of the configured groups.
							List<Long> resourcesList = getCustomGroupMemberIds(customgroupIds, customerId);
							if (resourcesList.contains(resourceId)) {
								actMappingRow.set("REMEDIATION_STATUS", 1);
							}
						}
					}
					adminUserGroupurj.addRow(actMappingRow);
					// add inserts the new mapping row and the new user rows together.
					SyMUtil.getPersistence().add(adminUserGroupurj);
				}
			}
		}

	/**
	 * Returns the mapping rows for the given computers within the customer. When isForFixed is
	 * true, only rows with status 1 are returned. isForFixed is unboxed, so callers pass a
	 * non-null value. On a DataAccessException the error is logged and null is returned.
	 */
	public DataObject fetchResources(Long[] resourceIds,Long customerId, Boolean isForFixed) {
		String sourceMethod = "fetchResources";
		DataObject resources = null;
		SelectQuery adminMappingSQ = new SelectQueryImpl(Table.getTable("ACPAdminUserComputerMappingRel"));
		Criteria cri = new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel", "RESOURCE_ID"), resourceIds, 8);
		cri = cri.and(new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel", "CUSTOMER_ID"), customerId, 0));
		if(isForFixed)
		{
			cri=cri.and(new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel", "REMEDIATION_STATUS"), Integer.valueOf(1),0));
		}
		adminMappingSQ.setCriteria(cri);
		adminMappingSQ.addSelectColumn(Column.getColumn("ACPAdminUserComputerMappingRel", "*"));
		try{
			resources = SyMUtil.getPersistence().get(adminMappingSQ);
		}catch (DataAccessException ex){
			appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "::" + "Exception while update discovery and remediation status", ex);
		}
		return resources;
	}
	
	
	    /**
	     * Sets every mapping row of the customer that has status 1 or 2 back to 0 in one update.
	     * For example, rows with statuses 1, 2 and 0 all end as 0; rows with other values are left
	     * unchanged.
	     */
	    public void changeResourceStatusToDefault(Long customerId) throws DataAccessException {
	    	String sourceMethod ="changeResourceStatusToDefault";
	        final Integer[] ruleScanStatusToChange = {1, 2};
	        final UpdateQuery updateQuery = new UpdateQueryImpl("ACPAdminUserComputerMappingRel");
	        Criteria customerCriteria = new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel", "CUSTOMER_ID"), customerId, 0);
	        Criteria criteria = customerCriteria.and(new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel", "REMEDIATION_STATUS"), ruleScanStatusToChange, 8));
	        updateQuery.setCriteria(criteria);
	        updateQuery.setUpdateColumn("REMEDIATION_STATUS", 0);
	        SyMUtil.getPersistence().update(updateQuery);
	    }
	    
	    /**
	     * Deletes every exclude-user row of one discovery configuration; the
	     * DiscoveryAndRemediation row itself stays.
	     */
	    public void removeLocalAdminExcludeUser(Long discoveryID) throws Exception {
			DeleteQuery deleteQuery = new DeleteQueryImpl("LocalAdminExcludeUser");
	        Criteria delCriteria = new Criteria(Column.getColumn("LocalAdminExcludeUser", "DISCOVERY_ID"), discoveryID, 0);
	        deleteQuery.setCriteria(delCriteria);
	        SyMUtil.getPersistence().delete(deleteQuery);
		}
	    
	    /**
	     * Counts the customer's mapping rows with status 1 and returns true only when there are
	     * none.
	     */
	    public boolean isPreviousDeployCompleted(Long customerID) throws Exception{
	    	Criteria mainCri = new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel", "CUSTOMER_ID"), customerID, 0);
	        mainCri = mainCri.and(new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel", "REMEDIATION_STATUS"), Integer.valueOf(1), 0));
	        Integer inProgressResourceCnt = DBUtil.getRecordCount("ACPAdminUserComputerMappingRel", "RESOURCE_ID", mainCri);
	        return inProgressResourceCnt == 0;
	    }
	    
	    /**
	     * Deletes the stored user rows of the given computers within the customer but keeps
	     * accounts on the exclude list. For example, with an exclude list holding "svc", that
	     * account's rows survive while the others on those computers go. Only ACPAdminGroupUsers
	     * is the delete target, so mapping rows remain.
	     */
	    public void removeUserForResource(Long[] resourceIds,Long customerID) throws Exception{
	    	List<String> userAccountSkipList = localAdminExcludeUserList(customerID);
	    	DeleteQuery deleteQuery = new DeleteQueryImpl("ACPAdminGroupUsers");
	    	deleteQuery.addJoin(new Join("ACPAdminGroupUsers", "ACPAdminUserComputerMappingRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
	    	Criteria cri = new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel", "CUSTOMER_ID"), customerID, 0);
	    	cri = cri.and(new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel", "RESOURCE_ID"), resourceIds, 8));
			// With an empty exclude list no name filter is added, so every user row of those
			// computers is deleted.
			if(userAccountSkipList.size() > 0){
				cri = cri.and(new Criteria(Column.getColumn("ACPAdminGroupUsers", "ACCOUNT_NAME"), userAccountSkipList.toArray(), 9, false));
			}
			deleteQuery.setCriteria(cri);
			SyMUtil.getPersistence().delete(deleteQuery);
	    }
	    
	    /**
	     * Deletes the customer's Resource rows named "Discovery And Remediation CG" that are
	     * custom groups with GROUP_CATEGORY 12; the join to CustomGroup keeps other resources with
	     * that name out of the delete.
	     */
	    public void removeDiscoveryAndRemediationCG(Long customerID) throws Exception {
	    	DeleteQuery discoveryCGQuery = new DeleteQueryImpl("Resource");
	    	discoveryCGQuery.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
	    	Criteria discoveryCGCri = new Criteria(Column.getColumn("Resource", "NAME"), "Discovery And Remediation CG", 0);
	    	discoveryCGCri = discoveryCGCri.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
	    	discoveryCGCri = discoveryCGCri.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), Integer.valueOf(12), 0));
	    	discoveryCGQuery.setCriteria(discoveryCGCri);
	    	SyMUtil.getPersistence().delete(discoveryCGQuery);
	    }
	    
	    /**
	     * Collects the ACCOUNT_NAME values of the customer's exclude rows, skipping nulls and
	     * keeping duplicates. With no configuration it returns an empty list, never null, so
	     * callers can test size directly.
	     */
	    public List<String> localAdminExcludeUserList(Long customerID) throws Exception{
	    	DataObject localAdminExcludeUserDO = fetchDiscoveryAndRemediationDO(customerID);
	    	List<String> accountNames = new ArrayList<String>();
			if (localAdminExcludeUserDO != null && !localAdminExcludeUserDO.isEmpty()) {
		    	Iterator localAdminExcludeUserItr = localAdminExcludeUserDO.getRows("LocalAdminExcludeUser");
		    	 while (localAdminExcludeUserItr.hasNext()) {
		    		 Row localAdminExcludeUserRow = (Row) localAdminExcludeUserItr.next();
					 if (localAdminExcludeUserRow.get("ACCOUNT_NAME") != null) {
						 String acpAdmingName = (String)localAdminExcludeUserRow.get("ACCOUNT_NAME");
						 accountNames.add(acpAdmingName);
					 } 
		    	 }
			}
			return accountNames;
	    }
	    /**
	     * Turns configured group ids into computer ids. If any group has category 10, it returns
	     * every security-managed computer on the supported platforms and ignores the other groups.
	     * Otherwise it returns the members of the remaining groups. For example, groups g1
	     * (category 10) and g2 (category 5) give all managed computers; g2 alone gives g2's
	     * members.
	     */
	    public List<Long> getCustomGroupMemberIds(List<Long> customgroupIds,Long customerId) throws Exception{
	    	String sourceMethod = "getCustomGroupMemberIds";
	    	HashMap<Integer, List<Long>> cgDetails = getCategoryBasedCG(customgroupIds, customerId);
			List<Integer> platformID = Arrays.asList(AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM);
			List<Long> fixedResourceList = new ArrayList<Long>();
			ArrayList<Long> allComputerCustomGroupIds = new ArrayList<Long>();
			ArrayList<Long> staticComputerCustomGroupIds = new ArrayList<Long>();
			// Groups that getCategoryBasedCG dropped are in neither bucket, so they add no
			// members.
			for(Integer cgCategory: cgDetails.keySet()) {
				if(cgCategory.intValue() == 10) {
					allComputerCustomGroupIds.addAll(cgDetails.get(cgCategory));
				} else {
					staticComputerCustomGroupIds.addAll(cgDetails.get(cgCategory));
				}
			}
			if(!allComputerCustomGroupIds.isEmpty()) {
				DataObject managedComputers = SMPResourceUtil.getInstance().getSecurityManagedComputers(platformID, customerId, null);
				// With no managed computers the list stays empty, and that empty list is returned.
				if(!managedComputers.isEmpty()) {
					Iterator itr = managedComputers.getRows("ManagedComputer");
					while(itr.hasNext()) {
						Row row = (Row) itr.next();
						fixedResourceList.add((Long) row.get("RESOURCE_ID"));
					}
				}
				// Returns early, so members of static groups are never queried when a category-10
				// group is present.
				return fixedResourceList;
			}
		if (!staticComputerCustomGroupIds.isEmpty()) {
			SelectQuery customGroupMemberResourceSQ = new SelectQueryImpl(Table.getTable("CustomGroup"));
			customGroupMemberResourceSQ.addJoin(new Join("CustomGroup", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
			customGroupMemberResourceSQ.addJoin(new Join("CustomGroup", "CustomGroupMemberRel", new String[] { "RESOURCE_ID" }, new String[] { "GROUP_RESOURCE_ID" }, 2));
			Criteria customGroupCri = new Criteria(Column.getColumn( "CustomGroup", "RESOURCE_ID"), staticComputerCustomGroupIds.toArray(), 8); 
			Column memberResourceId = Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID");
			customGroupMemberResourceSQ.addSelectColumn(memberResourceId);
			List<Column> selectColList = Arrays.asList(memberResourceId);
			// Grouping by member id leaves one row per computer, so a computer that belongs to two
			// selected groups appears once.
			GroupByClause groupBy = new GroupByClause(selectColList);
			customGroupMemberResourceSQ.setGroupByClause(groupBy);
			customGroupMemberResourceSQ.setCriteria(customGroupCri);
			DataSet ds = null;
			Connection connection = null;
			try {
				connection = RelationalAPI.getInstance().getConnection();
				ds = RelationalAPI.getInstance().executeQuery(customGroupMemberResourceSQ, connection);
				while (ds != null && ds.next()) {
					Long memberResouceId = (Long) ds.getValue("MEMBER_RESOURCE_ID");
					fixedResourceList.add(memberResouceId);
				}
			} catch (Exception e) {
				// Logged and not rethrown; the caller gets whatever ids were read before the
				// failure.
				appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "::" + "Exception while fetching CUSTOM GROUP MEMBERS ", e);
			} finally {
				AppCtrlDBUtil.getInstance().safelyClosingConnection(ds, connection, sourceMethod);
			}
		}
		return fixedResourceList;

	}
	    
		/**
		 * Maps each GROUP_CATEGORY to the ids of the given groups in that category that belong to
		 * the customer, after a category criterion on the value 2. Ids that match no row are
		 * absent; if none match, an empty map is returned.
		 */
		public HashMap<Integer, List<Long>> getCategoryBasedCG(List<Long> customgroupIds,Long customerID) throws Exception {
			HashMap<Integer, List<Long>> cgDetails = new HashMap<Integer, List<Long>>();
			SelectQuery cgCri = new SelectQueryImpl(Table.getTable("CustomGroup"));
			cgCri.addJoin(new Join("CustomGroup", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
			Criteria cri = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), customgroupIds.toArray(), 8);
			cri = cri.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), Integer.valueOf(2), 1));
			cri = cri.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
			cgCri.setCriteria(cri);
			cgCri.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
			cgCri.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_CATEGORY"));
			DataObject dObj = SyMUtil.getPersistence().get(cgCri);
			if(dObj != null &&  !dObj.isEmpty()){
				Iterator cIterator = dObj.getRows("CustomGroup");
				while(cIterator.hasNext()){
					Row cRow = (Row) cIterator.next();
					Integer category =(Integer) cRow.get("GROUP_CATEGORY");
					Long resId =(Long) cRow.get("RESOURCE_ID");
					List<Long> resourcseList;
					// Gets the category's list or starts a new one; put then stores it, which has
					// no effect when the list was already in the map.
					if(cgDetails.containsKey(category)){
						resourcseList = cgDetails.get(category);
					}else{
						resourcseList = new ArrayList<Long>();
					}
					resourcseList.add(resId);
					cgDetails.put(category, resourcseList);
				}
			}
			return cgDetails;
		}
	    
		/**
		 * True when at least one of the ids is a custom group with category 10 and type 1. It does
		 * not filter by customer, unlike getCategoryBasedCG.
		 */
		public Boolean isAllComputerCustomGroupSelected(List<Long> customgroupIds) throws Exception{
			Boolean status = false;
			SelectQuery cgCri = new SelectQueryImpl(Table.getTable("CustomGroup"));
			cgCri.addJoin(new Join("CustomGroup", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
			Criteria cri = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), Integer.valueOf(10), 0);
			cri = cri.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), Integer.valueOf(1), 0));
			cri = cri.and(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), customgroupIds.toArray(), 8));
			cgCri.addSelectColumn(Column.getColumn("CustomGroup", "*"));
			cgCri.setCriteria(cri);
			DataObject dObj = SyMUtil.getPersistence().get(cgCri);
			if(dObj != null &&  !dObj.isEmpty() && dObj.containsTable("CustomGroup")){
				status = true;
			}
			return status;
		}
	    
	    /**
	     * Sets REMEDIATION_STATUS on every mapping row of the customer, whatever its current
	     * value.
	     */
	    public void updateStatusForAllComputers(Long customerID, Integer status) throws Exception {
			UpdateQuery updateQuery = new UpdateQueryImpl("ACPAdminUserComputerMappingRel");
			updateQuery.setUpdateColumn("REMEDIATION_STATUS", status);
			Criteria updateCriteria = new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel", "CUSTOMER_ID"), customerID, 0);
			updateQuery.setCriteria(updateCriteria);
			DataAccess.update(updateQuery);
		}
	    
	    /**
	     * Inserts a mapping row with status 2 for the computer and adds no user rows.
	     */
	    public void addACPAdminComputer(Long customerID,Long resourceId) throws Exception {
	    	DataObject insertDO = SyMUtil.getPersistence().constructDataObject();
			Row row = new Row("ACPAdminUserComputerMappingRel");
			row.set("RESOURCE_ID", resourceId);
			row.set("REMEDIATION_STATUS", 2);
			row.set("CUSTOMER_ID", customerID);
			insertDO.addRow(row);
			SyMUtil.getPersistence().add(insertDO);
		}
	    
	    /**
	     * The computer's mapping row and its user rows, selected only for a computer that has a
	     * mapping row. The caller adds to it and persists it.
	     */
	    private DataObject getAdminUsers(Long resouceID) throws Exception{
	    	SelectQuery adminUserSQ = new SelectQueryImpl(Table.getTable("ACPAdminUserComputerMappingRel"));
	    	// Joins user rows on RESOURCE_ID and filters by resource only, so the result can
	    	// include rows stored under any customer.
	    	adminUserSQ.addJoin(new Join("ACPAdminUserComputerMappingRel", "ACPAdminGroupUsers", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
	    	adminUserSQ.setCriteria(new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel", "RESOURCE_ID"), resouceID, 0));
	    	adminUserSQ.addSelectColumn(Column.getColumn("ACPAdminGroupUsers", "*"));
	    	adminUserSQ.addSelectColumn(Column.getColumn("ACPAdminUserComputerMappingRel", "*"));
	        DataObject adminUserDO = SyMUtil.getPersistence().get(adminUserSQ);
	        return adminUserDO;
	    }
}
