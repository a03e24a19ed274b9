/*
 * Serves application-control request handling: listing the computers that asked for an
 * application, and accepting or declining requested applications. getRequestedComputers wraps a
 * list read by AppCtrlReqDBUtil in a response bean. deleteRequestedAppsAndAddEvent goes through
 * each rule in the group bean. For each rule it deletes the requested records through the handler
 * for that rule type, verified and unverified IDs separately, and then writes one event-log entry.
 * getAppName is called only for the single-application event, to put a readable name in it. The
 * class shares no state but its logger.
 */
package com.me.smp.applicationcontrol.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRulePostBean;
import com.me.smp.applicationcontrol.api.v1.model.RequestComputerBean;
import com.me.smp.applicationcontrol.api.v1.model.RequestComputerListBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.service.application.AppCtrlApplicationFactory;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlReqDBUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCtrlRequestService
{
    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

    private AppCtrlRequestService()
    {
    }

    /**
     * Holder class: INSTANCE is built when getInstance first touches this class, and JVM class
     * initialisation makes that one-time creation thread-safe.
     */
    private static class SingletonClass
    {
        private static final AppCtrlRequestService INSTANCE = new AppCtrlRequestService();
    }

    public static AppCtrlRequestService getInstance()
    {
        return SingletonClass.INSTANCE;
    }

    /**
     * Delegates the filtering by rule type, application, customer, custom group, request type and
     * verification flag to AppCtrlReqDBUtil, and wraps the list unchanged in a
     * RequestComputerListBean.
     */
    public RequestComputerListBean getRequestedComputers(Long customerID,Long customGrpID, Integer applicationRuleType, Long applicationID,Integer requestType, Integer isVerified){
       List<RequestComputerBean> computerList = AppCtrlReqDBUtil.getInstance().getRequestedComputerList(applicationRuleType,applicationID,customerID,customGrpID,requestType,isVerified );
       RequestComputerListBean requestedCompBean = new RequestComputerListBean();
       requestedCompBean.setComputers(computerList);
       return requestedCompBean;
    }

    /**
     * Returns a map whose values are whatever the rule-type handler's deleteRequestedApps returns,
     * keyed "verifiedAppIDs" and "unVerifiedAppIDs". Processing and event logging happen per rule,
     * in the order of getAddedRules.
     */
    public HashMap deleteRequestedAppsAndAddEvent(Long customerID, AppGroupBean appGroupBean, Integer requestType, Boolean isAcceptReq)
    {
        HashMap result = new HashMap();
        try{
            String appGroupName = appGroupBean.getAppGroupName();
            // The group's default resource ID serves both as the custom group passed to every
            // delete and, through getResourceName, as the name shown in the event text.
            Long customGrpID = appGroupBean.getDefaultGroupResource().getResourceID();
            String cgName = ResourceDataProvider.getResourceName(customGrpID);
            String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            Map<Integer,String> appRuleTypes = AppCtrlDBUtil.getInstance().getAppRuleTypeNames();

            List<AppRulePostBean> addedRules = appGroupBean.getAddedRules();
            for(AppRulePostBean appRulesBean : addedRules){
                Integer applicationRuleType = appRulesBean.getAppRuleType();
                // A rule type missing from the name map gives a null ruleName, which string
                // concatenation below renders as "null".
                String ruleName = appRuleTypes.get(applicationRuleType);

                List<Long> verifiedAppIDs = appRulesBean.getVerifiedAppRepoIDs();
                List<Long> unVerifiedAppIDs = appRulesBean.getUnVerifiedAppRepoIDs();

                // Both lists must be non-null, because isEmpty is called directly. Each rule
                // writes to the same two keys, so with several rules the map keeps only the last
                // non-empty result for each key.
                if(!verifiedAppIDs.isEmpty()){
                    result.put("verifiedAppIDs",AppCtrlApplicationFactory.getObjByRuleType(applicationRuleType).deleteRequestedApps(applicationRuleType,verifiedAppIDs,customGrpID,customerID,requestType,AppCtrlConstants.CERTIFIED_VENDOR));
                }
                if(!unVerifiedAppIDs.isEmpty()){
                    result.put("unVerifiedAppIDs",AppCtrlApplicationFactory.getObjByRuleType(applicationRuleType).deleteRequestedApps(applicationRuleType,unVerifiedAppIDs,customGrpID,customerID,requestType,AppCtrlConstants.UNCERTIFIED_VENDOR));
                }

                // The count decides the event form. For example, 1 verified and 0 unverified IDs
                // gives 1, the single-app message with the app's name. 2 and 1 give 3, the
                // multiple-app message with the count. 0 writes no event.
                int appSize = verifiedAppIDs.size() + unVerifiedAppIDs.size();
                if(appSize == 1)
                {
                    Long appID = !verifiedAppIDs.isEmpty() ? verifiedAppIDs.get(0) : unVerifiedAppIDs.get(0);
                    if(isAcceptReq) {
                        // The "@@@"-separated arguments are positional, so their order must match
                        // the message key. The accept text takes app, rule, application group and
                        // custom group; the decline text uses only app, custom group and rule.
                        String i18NArgs = getAppName(appID, applicationRuleType)+"@@@"+ruleName+"@@@"+appGroupName+"@@@"+cgName;
                        DCEventLogUtil.getInstance().addEvent(30213 , loginName, null, "acp.eventlog.single.request.allowed.success", i18NArgs, true);
                    }
                    else{
                        String i18NArgs = getAppName(appID, applicationRuleType)+"@@@"+cgName+"@@@"+ruleName;
                        DCEventLogUtil.getInstance().addEvent(30212, loginName, null, "acp.eventlog.single.request.decline.success", i18NArgs,true);
                    }
                }
                else if(appSize > 1)
                {
                    if(isAcceptReq) {
                        // With three apps accepted, the arguments read "3@@@<rule name>@@@<app
                        // group>@@@<custom group name>". This is the same order as the single-app
                        // case, but with the count in place of the name.
                        String i18NArgs = appSize+"@@@"+ruleName+"@@@"+appGroupName+"@@@"+cgName;
                        DCEventLogUtil.getInstance().addEvent(30213, loginName, null, "acp.eventlog.multiple.request.allowed.success", i18NArgs, true);
                    }
                    else{
                        String i18NArgs = appSize+"@@@"+cgName+"@@@"+ruleName;
                        DCEventLogUtil.getInstance().addEvent(30212, loginName, null, "acp.eventlog.multiple.request.decline.success", i18NArgs,true);
                    }
                }
            }
        } catch (Exception e){
            // Any failure stops the loop. Deletions and events already done for earlier rules
            // remain, and the partly filled map is still returned instead of an error.
            appCtrlLogger.log(Level.SEVERE, "Exception Occurred While deleting requested App", e);
        }
        return result;
    }

    /**
     * Builds a two-column query chosen by rule type, runs it, and returns the name column of the
     * first row as a string. Any exception while running the query or reading the value is logged
     * and turns into an empty string, so event text never fails because of the name.
     */
    private String getAppName(Long appID, Integer appRuleType){
        SelectQuery selectQuery = null;
        String tableName = null;
        String appNameCol = null;
        try {
            // Only rule types 9, 2 and 4 are handled. Any other type leaves selectQuery, tableName
            // and appNameCol null when the query is run.
            switch (appRuleType) {
                case 9:
                    selectQuery = new SelectQueryImpl(Table.getTable("StoreAppRepo"));
                    selectQuery.setCriteria(new Criteria(Column.getColumn("StoreAppRepo", "STOREAPP_ID"), appID, 0));
                    selectQuery.addSelectColumn(Column.getColumn("StoreAppRepo", "STOREAPP_ID"));
                    selectQuery.addSelectColumn(Column.getColumn("StoreAppRepo", "DISPLAY_NAME"));
                    tableName = "StoreAppRepo";
                    appNameCol = "DISPLAY_NAME";
                    break;
                case 2:
                    // For type 2 the ID is matched against ACPProductVendorRel.PRODUCT_VENDOR_ID
                    // inside the join criteria, not as a WHERE criteria. The name is then read
                    // from the joined ACPProductDetails row.
                    Criteria joinCriteria = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"),Column.getColumn("ACPProductDetails", "PRODUCT_ID"), 0);
                        joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"),appID, 0));

                    selectQuery = new SelectQueryImpl(Table.getTable("ACPProductVendorRel"));
                        selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", joinCriteria, 2));
                        selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_ID"));
                        selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"));
                    tableName = "ACPProductDetails";
                    appNameCol = "PRODUCT_NAME";
                    break;
                case 4:
                    selectQuery = new SelectQueryImpl(Table.getTable("ACPFileHashDetails"));
                        selectQuery.setCriteria(new Criteria(Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"), appID, 0));
                        selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"));
                        selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "FILE_NAME"));
                    tableName = "ACPFileHashDetails";
                    appNameCol = "FILE_NAME";
                    break;
            }
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            return dataObject.getFirstValue(tableName, appNameCol).toString();
        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, "Exception Occurred While getting application name", e);
        }

        return "";
    }
}
