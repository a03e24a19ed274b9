/*
 * Builds the Application Control dashboard widgets. Each public method asks a database or
 * temporary-access helper for one count or summary, adds i18n display text and UI hash-route
 * links, and returns a JSON object, a JSON array or a map for the dashboard. The class holds no
 * per-call state and is reached through getInstance. Every method catches any exception and logs
 * it. The count widgets then return whatever keys were added before the failure, while the array
 * and map methods return null.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.smp.applicationcontrol.api.v1.model.AppProductBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AppCtrlDashboardDataUtil {
	
	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	
	/**
	 * The class name is put before every log message, together with the method name held in each
	 * method's sourceMethod.
	 */
	private static String sourceClass = AppCtrlDashboardDataUtil.class.getName();

	private AppCtrlDashboardDataUtil() {
		
	}
	
	/**
	 * The JVM initialises this holder class, and so creates INSTANCE, only on the first
	 * getInstance call. This gives lazy, thread-safe creation without explicit locking.
	 */
	private static class SingletonClass {
		private static final AppCtrlDashboardDataUtil INSTANCE = new AppCtrlDashboardDataUtil();
	}

	public static AppCtrlDashboardDataUtil getInstance() {
		return SingletonClass.INSTANCE;
	}
	
	/**
	 * Method to calculate the no of assets which is not managed by Application Control.
	 * @return	JSONObject of Count, ActionLink, Text to be displayed for Dashboard.
	 */
	public JSONObject getUnmoniteredAssets(Long custID, Long techID) {
		String sourceMethod = "getUnmoniteredAssets";
		JSONObject resultObj = new JSONObject();
		try {
			// The count is scoped by customer and technician. The actionLink filters the systems
			// view to unmonitored devices, so both should describe the same set.
			Integer count = AppCtrlDBUtil.getInstance().getUnmonitoredAssets(custID,techID);
			String link = "#/uems/appcontrol/systemsview?policyStatusFilter=unmonitored"; 
			String displayKey = I18N.getMsg("smp.appctrl.dashboard.unmonitored_assets");
			
			resultObj.put("count",count);
			resultObj.put("actionLink",link);
			resultObj.put("displayKey",displayKey);

			// Only users in this role get the extra linkText and link pair, which opens policy
			// creation. Other users receive just count, actionLink and displayKey.
			if( DCCoreUserHandler.isUserInRole(techID, "AppCtrl_Admin"))
			{
				resultObj.put("linkText", I18N.getMsg("smp.appctrl.dashboard.appgroup_action"));
				resultObj.put("link", "#/uems/appcontrol/deployment/policy/create");
			}
			
			} catch (Exception ex) {
				appCtrlLogger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "Exception while setting the unique executable violations count for dashboard", ex);
			}
		return resultObj;
	}
	
	/**
	 * Method to calculate the no of applications discovered on the network by Application Control.
	 * @return	JSONObject of Count, Text to be displayed for Dashboard, ActionLink, IconId.
	 */
	public JSONObject getProductCount(Long custID, Long techID) {
		String sourceMethod = "getApplicationCount";
		JSONObject resultObj = new JSONObject();
		try {
			// The count query receives only the technician ID.
			Integer count = AppCtrlDBUtil.getInstance().getProductCount(techID);
			String link = "#/uems/reports/appcontrol/reports/discovered-app";

			String displayKey = I18N.getMsg("smp.appctrl.dashboard.application_in_the_network");
			
			resultObj.put("count",count);
			resultObj.put("actionLink",link);
			resultObj.put("displayKey",displayKey);
			// A fixed icon identifier, unlike the other count widgets in this class.
			resultObj.put("iconId", "dashboard-network-application");
			resultObj.put("linkText", I18N.getMsg("smp.appctrl.dashboard.product_action"));
			resultObj.put("link", "#/uems/appcontrol/groups");
			
			} catch (Exception ex) {
				appCtrlLogger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "Exception while setting the unique executable violations count for dashboard", ex);
			}
		return resultObj;
	}
	
	/**
	 * Method to list the Applications across Network by Number of devices present on.
	 * @return JSONArray containing, per application, an array of:
	 * 	product name, device count, null, percentage of managed devices.
	 */
	public JSONArray getTopApplicationOverNetwork(Long custId, Long techId, Boolean isVerified) {
		String sourceMethod = "getViolationTrendsCount";
		JSONArray resultArray = new JSONArray();
		try {
			// The denominator for every percentage below: managed computers visible to this
			// customer and technician.
			Integer totalResCount = AppCtrlDBUtil.getInstance().getAcpManagedComputerCount(custId,techId);
			Integer productType = AppCtrlConstants.ALL_PRODUCTS;
			// isVerified must be non-null because it is unboxed here. TRUE selects verified
			// products and FALSE selects unverified ones.
			if(isVerified) {
				productType = AppCtrlConstants.VERIFIED_PRODUCTS;
			}else {
				productType = AppCtrlConstants.UNVERIFIED_PRODUCTS;
			}
			Set<AppProductBean> products =  AppCtrlDBUtil.getInstance().getProductRepoData(techId,productType,Boolean.TRUE);
			if(products != null) {
				Iterator iterator = products.iterator();
				while(iterator.hasNext()) {
					AppProductBean product = (AppProductBean) iterator.next();
					Integer resourceCount = product.getResourceCount();
					String prodName = product.getProductName();
					// Each product becomes a four-slot row: name, device count, a null placeholder
					// and percentage. Consumers read the slots by position, so the order must stay
					// fixed.
					JSONArray jsonArray = new JSONArray();
					jsonArray.add(0,prodName);
				    // If no computers are managed the percentage is 0, which avoids a division by
				    // zero. Otherwise, for example, 15 devices out of 60 gives 15 / 60 * 100 =
				    // 25.0.
				    Float percentage = totalResCount == 0 ? 0f : (Float.parseFloat(resourceCount.toString()) / Float.parseFloat(totalResCount.toString()))*100;
					jsonArray.add(1,resourceCount);
				    jsonArray.add(2, null);
				    jsonArray.add(3, percentage);
				    resultArray.add(jsonArray);
				}
			}
		} catch (Exception ex) {
			appCtrlLogger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "Exception while Top Application count", ex);
			// Callers get null instead of a partial list, so they must handle null separately from
			// an empty array.
			resultArray=null;
		}
		return resultArray;
	}
	
	
	/**
	 * Returns the number of associated custom groups at high, medium and low flexibility, keyed
	 * "high", "medium" and "low". It returns null when the lookup fails or every count is zero. A
	 * level missing from the summary counts as 0, so a summary holding only HIGH=3 yields high=3,
	 * medium=0, low=0.
	 */
	public HashMap<String, Long> getCGPolicyDeploymentSummary() {
		String sourceMethod = "getCGPolicyDeploymentSummary";
		HashMap<String, Long> graphData = new HashMap<>();
		Long cgTotalCount = 0L;
		Long unAssociatedCG = 0L;
		Long highFlexCG = 0L;
		Long mediumFlexCG = 0L;
		Long lowFlexCG = 0L;
		try {
			HashMap<Integer, Integer> associatedCGSummary = AppCtrlDBUtil.getInstance().getAssociatedCustomGroupSummary();
			if(associatedCGSummary.size() > 0) {
				// The Integer counts become Longs through their string form.
				highFlexCG = Long.parseLong(associatedCGSummary.getOrDefault(AppCtrlConstants.HIGH_FLEXIBILITY, 0).toString());
				mediumFlexCG = Long.parseLong(associatedCGSummary.getOrDefault(AppCtrlConstants.MEDIUM_FLEXIBILITY, 0).toString());
				lowFlexCG = Long.parseLong(associatedCGSummary.getOrDefault(AppCtrlConstants.LOW_FLEXIBILITY, 0).toString());
			}
			graphData.put("high",highFlexCG);
			graphData.put("medium",mediumFlexCG);
			graphData.put("low",lowFlexCG);
		} catch (Exception ex) {
			appCtrlLogger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "Exception while fetching the hashmap entries for CF Deployment Summary", ex);
			graphData = null;
		}
		// No graph when every count is zero
		if(graphData != null && (graphData.isEmpty() || (unAssociatedCG == 0 && highFlexCG == 0 && mediumFlexCG == 0 && lowFlexCG == 0))) {graphData = null;};
		return graphData;
	}
	
	/**
	 * Method to get the count of expiring Jit Policies.
	 * @return	JSONObject of Count, ActionLink, Text to be displayed for Dashboard.
	 */
	public JSONObject getExpiringJitPolicyCount(Long custID, Long techID) {
		String sourceMethod = "getExpiringJitPolicyCount";
		JSONObject resultObj = new JSONObject();
		try {						
			// actionLink and link use the same temporary-access route with the today-expiry
			// filter, so a change to one should be mirrored in the other.
			String link = "#/uems/appcontrol/deployment/tempaccess?tempAccessExpiryFilter="+AppCtrlConstants.TA_EXPIRING_TODAY+"&tempAccessFilter="+6;
			// The count comes from the temporary-access helper, not the database helper used
			// elsewhere in this class.
			Integer count = AppCtrlTemporaryAccessUtil.getInstance().getExpiringJitPolicyCount(custID, techID);
			String displayKey = I18N.getMsg("acp.jit.policy.expiration");
			
			resultObj.put("count",count);
			resultObj.put("actionLink",link);
			resultObj.put("displayKey",displayKey);
			resultObj.put("linkText",I18N.getMsg("acp.jit.show.expiring.policies"));
			resultObj.put("link", "#/uems/appcontrol/deployment/tempaccess?tempAccessExpiryFilter="+AppCtrlConstants.TA_EXPIRING_TODAY+"&tempAccessFilter="+6);
			
			} catch (Exception ex) {
			appCtrlLogger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "Exception while getting expiring JIT count for dashboard", ex);
			}
		return resultObj;
	}

	/**
	 * Method to get the count of Custom Groups Policies having request applications.
	 * @return	JSONObject of Count, ActionLink, Text to be displayed for Dashboard.
	 */
	public JSONObject getRequestCGCount(Long customerID, Long techID) {
		String sourceMethod = "getRequestCGCount";
		JSONObject resultObj = new JSONObject();
		try {						
			// The custom groups with request applications are fetched as a collection and only its
			// size is kept.
			Integer count = AppCtrlReqDBUtil.getInstance().getCGWithRequestApplications(customerID, techID).size();
			String link = "#/uems/appcontrol/deployment/policy?cgWithApplication=request";
			String displayKey = I18N.getMsg("smp.appctrl.cg.request_app");

			resultObj.put("count",count);
			resultObj.put("actionLink",link);
			resultObj.put("displayKey",displayKey);
			resultObj.put("linkText",I18N.getMsg("smp.appctrl.view.custom_group"));
			resultObj.put("link", "#/uems/appcontrol/deployment/policy?cgWithApplication=request");
			
			} catch (Exception ex) {
				appCtrlLogger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "Exception while getting the CG count containing request Apps", ex);
			}
		return resultObj;
	}
}
