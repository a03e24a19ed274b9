/*
 * Builds dashboard data for application control, covering unmanaged (greylist) applications per
 * custom group and privileged application products, and schedules a follow-up greylist task.
 * getGreyProductCount lists the custom groups tied to AppGroup policies that the login may see and
 * asks AppCtrlCountDBUtil for each group's greylist count. sortGreyListApplicationByCount then
 * keeps the five largest counts. getPrivilegedAppCount reads product beans from getPrivProductData
 * through the singleton and maps each product name to its resource count. Database errors in both
 * query methods are logged rather than thrown, so callers get whatever rows were read before the
 * failure.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.api.v1.model.AppProductBean;
import com.me.smp.applicationcontrol.api.v1.model.countcard.ApplicationCountBean;
import com.me.smp.applicationcontrol.core.task.AppCtrlMeTrackTask;
import com.me.smp.applicationcontrol.core.webclient.AppCtrlWebClientUtil;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.dataprovider.RBCAQueryProvider;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCtrlGrayListUtil 
{
	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	private static String sourceClass = AppCtrlGrayListUtil.class.getName();
	
	private AppCtrlGrayListUtil() {
		
	}
	
	/**
	 * Holder idiom: the JVM initializes this nested class, and so creates INSTANCE, only when
	 * getInstance first reads it, and does so once.
	 */
	private static class SingletonClass
	{
		private static final AppCtrlGrayListUtil INSTANCE = new AppCtrlGrayListUtil();
	}

	/**
	 * Get Singleton Instance.
	 * @return SingletonClass.INSTANCE.
	 */
	public static AppCtrlGrayListUtil getInstance() {
		return SingletonClass.INSTANCE;
	}
	
	/**
	 * Returns group name mapped to a two-element list, the unassociated application count and then
	 * the group resource id, for at most five groups with a positive count.
	 */
	public static Map<String, List<Long>> getGreyProductCount(Long loginID, Long customerId) throws Exception {
		
		String sourceMethod = "getGreyProductCount";

		// Both maps are keyed by group name, so two groups with the same name collapse to the
		// values of the row read last.
		Map<String, Long> greyProdCount = new LinkedHashMap<>();
		Map<String, Long> greyApplicationCgId = new LinkedHashMap<>();
		
		Long cgId;
		String cgName;
		Integer cgCategory;
		
		Integer unAssociatedApplicationCount;
		
		SelectQuery associatedPolicySQ = SMPPolicyDataProvider.getInstance().getPolicyCustomGroupAssociationQuery();

		// These joins reach the Resource and CustomGroup rows so the group's customer, name and
		// category can be filtered on and selected.
		associatedPolicySQ.addJoin(new Join("FilterToCustomGroupRel", "Resource", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
		associatedPolicySQ.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

		Criteria associatedCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
		associatedCriteria = associatedCriteria.and(new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "AppGroup", QueryConstants.EQUAL));
        associatedPolicySQ.setCriteria(associatedCriteria);

        // The role-based provider gets the query after the customer and policy-type criteria are
        // set and returns the query that is actually run, hence the reassignment.
        associatedPolicySQ = RBCAQueryProvider.getInstance().getRBCGQueryUsingCG(associatedPolicySQ, loginID);

		associatedPolicySQ.addSelectColumn(Column.getColumn("Policy", "POLICY_ID"));
		associatedPolicySQ.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"));
		associatedPolicySQ.addSelectColumn(Column.getColumn("Resource", "NAME"));
		associatedPolicySQ.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_CATEGORY"));

		Connection connection = null;
		DataSet dataSet = null;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(associatedPolicySQ, connection);
			while(dataSet != null && dataSet.next()) {
				cgId = (Long)dataSet.getValue("GROUP_RESOURCE_ID");
				cgCategory = (Integer) dataSet.getValue("GROUP_CATEGORY");
				cgName = dataSet.getValue("NAME").toString();

				// One count lookup is made for each associated group row, so cost grows with the
				// number of groups.
				ApplicationCountBean greyListCountBean = AppCtrlCountDBUtil.getInstance().getGreylistApplicationCountBean(cgId,cgCategory,loginID, customerId, Boolean.FALSE);
				unAssociatedApplicationCount = greyListCountBean.getTotalCount();

				// Groups whose count is zero are left out of the result entirely, so they never
				// reach the ranking.
				if(unAssociatedApplicationCount > 0) {
					// The Integer count becomes a Long through its string form, for example 12
					// becomes 12L.
					greyProdCount.put(cgName, Long.parseLong(unAssociatedApplicationCount.toString()));
					greyApplicationCgId.put(cgName, cgId);
				}
			}
		} catch (Exception ex) {
			appCtrlLogger.log(Level.SEVERE, "Exception while getting value for Unmanaged list application:" + sourceClass+" : "+sourceMethod+" :: ", ex);
		} finally {
			AppCtrlDBUtil.getInstance().safelyClosingConnection(dataSet, connection, sourceMethod);
		}

		return  sortGreyListApplicationByCount(greyProdCount, greyApplicationCgId);
	}

	// Keeps the top five entries by count (descending); each value list holds the count and the group id.
	private static <K, V extends Comparable> Map<K, List<V>> sortGreyListApplicationByCount
			(Map<K, V> greyApplicationMap, Map<K, V> greyApplicationCGIdMap) {

		List<Map.Entry<K, V>> entries = new ArrayList<>(greyApplicationMap.entrySet());
		// Comparing o2 to o11 sorts counts in descending order; for counts A=3, B=9, C=5 the order
		// is B, C, A, and Collections.sort is stable, so tied counts keep their insertion order.
		Collections.sort(entries, (o11, o2) -> o2.getValue().compareTo(o11.getValue()));

		// Caps the output at five entries; with three entries length stays 3.
		int length = entries.size()<5 ? entries.size() : 5;

		// The input map is emptied and refilled with only the kept entries, so it ends up holding
		// the same top entries as the response.
		greyApplicationMap.clear();

		Map<K, List<V>> responseMap = new LinkedHashMap<K, List<V>>();

		for(int index = 0; index < length; index++) {
			List<V> values = new ArrayList<>();
			Map.Entry<K, V> entry = entries.get(index);
			greyApplicationMap.put(entry.getKey(), entry.getValue());

			values.add(entry.getValue());
			// The group id is looked up by the same name key, which is why the two input maps must
			// share keys.
			values.add(greyApplicationCGIdMap.get(entry.getKey()));

			responseMap.put(entry.getKey(), values);
		}
		return responseMap;
	}
	
	
	
	/**
	 * techID is passed on as the login id. Products with the same name overwrite each other, and
	 * because the source is a HashSet, which one survives is not defined.
	 */
	public static HashMap<String, Long> getPrivilegedAppCount(Long techID, Long custID) throws Exception {

		String sourceMethod = "getPrivilegedAppCount";

		HashMap<String, Long> privProdCount = new HashMap<>();
		
		Set<AppProductBean> products = AppCtrlGrayListUtil.getInstance().getPrivProductData(techID);
        if(products == null || products.isEmpty()){
			return privProdCount;
        }
        
        products.forEach(product -> {
				String prodName = product.getProductName();
			 	 Long resCount = (long) product.getResourceCount();
				 privProdCount.put(prodName, resCount);	
        	
 		});
		return  privProdCount ;
	}
	public Set<AppProductBean> getPrivProductData(Long loginID) throws Exception {
		String sourceMethod = "getPrivProductData";

		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		Connection connection = null;
		DataSet dataSet = null;
		Set<AppProductBean> productBeanSet = new HashSet<AppProductBean>();
		try{
			
			// The base query comes scoped to the login, and the inner join limits rows to
			// product-vendor relations that have privilege details.
			SelectQuery query = AppCtrlWebClientUtil.getInstance().getResToProductQuery(loginID);
			query.addJoin(new Join("ACPHashExeProductVendorRel", "PrivilegeAppDetails", new String[]{"HASH_EXE_PROD_VENDOR_ID"},new String[]{"HASH_EXE_PROD_VENDOR_ID"},Join.INNER_JOIN));

            query.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_ID"));
			query.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"));
			query.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"));
			query.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"));
			
			// The group-by is built from the four columns selected so far, so the count column
			// must be added afterwards or it would join the grouping.
			GroupByClause groupByClause = new GroupByClause(query.getSelectColumns());
            query.setGroupByClause(groupByClause);
            // Counts distinct resources per product, vendor and verified combination, so one
            // resource running two executables of a product is counted once.
            Column resCountcol = Column.getColumn("ACPResourceExecutableList", "RESOURCE_ID").distinct().count();
            resCountcol.setColumnAlias("RESOURCE_COUNT");
            query.addSelectColumn(resCountcol);

            connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while (dataSet.next()) {
				AppProductBean productBean = new AppProductBean();
				productBean.setProductDetailsID((Long) dataSet.getValue("PRODUCT_ID"));
				productBean.setProductName((String) dataSet.getValue("PRODUCT_NAME"));
				productBean.setVendorName((String)dataSet.getValue("VENDOR_NAME"));
				productBean.setIsVerified((Integer)dataSet.getValue("IS_VERIFIED"));
				productBean.setResourceCount((Integer)dataSet.getValue("RESOURCE_COUNT"));
				productBeanSet.add(productBean);
			}
		}  catch (Exception ex) {
			appCtrlLogger.log(Level.SEVERE, sourceClass +": "+ sourceMethod + ": Exception while fetching the priv products for the loginID::" + loginID + ". Exception::", ex);
		} finally {
			AppCtrlDBUtil.getInstance().safelyClosingConnection(dataSet, connection, sourceMethod);
		}
		
		return productBeanSet;
}


	/**
	 * Queues AppCtrlMeTrackTask on the appCtrlPool to run about one minute from now; the arguments
	 * travel only as strings in the task properties.
	 */
	public static void invokeGreylistActionDrivenRepoUpdation(Integer appGroupType, Integer groupCategory, Integer appCount, Integer platformID) {
		HashMap taskInfoMap = new HashMap();
		taskInfoMap.put("taskName", "GreylistActionTask");
		// One minute is 1 * 60 * 1000 = 60,000 ms added to the current time.
		taskInfoMap.put("schedulerTime", System.currentTimeMillis() + (1 * 60 * 1000L));
		taskInfoMap.put("poolName", "appCtrlPool");


		Properties taskProp = new Properties();
		taskProp.put("taskName", "GreylistActionTask");
		// toString is called on each argument, so a null argument throws before anything is
		// scheduled.
		taskProp.put("AppGroupType", appGroupType.toString());
		taskProp.put("AppGroupCategory", groupCategory.toString());
		taskProp.put("AppCount", appCount.toString());
		taskProp.put("platformID", platformID.toString());
		
		ApiFactoryProvider.getSchedulerAPI().executeAsynchronousWithDelay(AppCtrlMeTrackTask.class.getCanonicalName(), taskInfoMap, taskProp);
	}



}
