/*
 * Supplies chart data for application-control dashboard graphs, chosen by graph name. Each method
 * resolves the current customer and login IDs through CustomerInfoUtil and the auth API. It then
 * fetches counts from the app-control utility classes and shapes them for the graph framework as a
 * name-to-count map, a list of GraphEntry rows or a JSON chart array. A graph name that a method
 * does not match gives null, an entry list with nothing appended, or a chart with an empty data
 * series.
 */
package com.me.smp.applicationcontrol.core.dashboard;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.graphs.GraphEntry;
import com.me.devicemanagement.framework.webclient.graphs.data.GraphDataProducer;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlDashboardDataUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlGrayListUtil;
import com.me.smp.common.dashboard.SMPGraphUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AppCtrlGraphDataProducerImpl extends GraphDataProducer{
    @Override
    public HashMap<String, Long> getGraphValues(String graphName, HashMap parameterMap) throws Exception
    {
        HashMap<String, Long> data = null;
        Long techId = null,custId = null,resourceId = null;
        custId = CustomerInfoUtil.getInstance().getCustomerId();
        techId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        if(!parameterMap.isEmpty() && parameterMap.containsKey("resourceId")){
            resourceId = Long.parseLong(parameterMap.get("resourceId").toString());
        }
        // Only "cg_policy_summary" fills the map; any other name returns null.
        switch(graphName){
                case "cg_policy_summary":
                {
                    data = AppCtrlDashboardDataUtil.getInstance().getCGPolicyDeploymentSummary();
                }
                break;
        }
        return data;
    }
    @Override
    public LinkedList<GraphEntry> getGraphColumnsWithValues(String graphName, HashMap parameterMap) throws Exception {
        // Entries built by the parent come first and this method only appends to them. A null
        // result is replaced with an empty list so the appends below are safe.
        LinkedList<GraphEntry> graphEntries = super.getGraphColumnsWithValues(graphName, parameterMap);
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        if(graphEntries == null){
            graphEntries = new LinkedList<>();
        }
        // Defaults to -1 when the request carries no resourceId, and is passed as is to
        // getAppRulesCount.
        Long appGroupId = -1L;
        if(parameterMap.containsKey("resourceId")){
            appGroupId = Long.parseLong(parameterMap.get("resourceId").toString());
        }
        Map<String, Long> data = null;
        if(graphName.equalsIgnoreCase("greylisted_apps")) {  //No I18N
            Map<String, List<Long>> greyMapData = AppCtrlGrayListUtil.getGreyProductCount(loginID, customerID);
            GraphEntry graphEntry = null;
            int i = 0;
            // Each map value is a list whose first element is the count shown and whose second is
            // the policy ID used in the drill-down link. For example, [12, 305] gives value 12 and
            // a link ending in policy/305/summary/unmanagedapps. Colours are taken by iteration
            // position 0, 1, 2 and so on, so they follow the map's order.
            for (Map.Entry<String, List<Long>> entry : greyMapData.entrySet()) {
                String prodName = entry.getKey();
                List<Long> values = entry.getValue();
                graphEntry = new GraphEntry();
                graphEntry.setName(prodName);
                graphEntry.setLabel(prodName);
                graphEntry.setColor(SMPGraphUtil.getInstance().getColorFromColorMap(i++));
                graphEntry.setValue(values.get(0));
                graphEntry.setActionLink("#/uems/appcontrol/deployment/policy/" + values.get(1) + "/summary/unmanagedapps");  //No I18N
                graphEntries.add(graphEntry);
            }
        }
        else if(graphName.equalsIgnoreCase("PrivilegeApplicationDetails")) //No I18N
        {
            data = AppCtrlGrayListUtil.getPrivilegedAppCount(loginID,customerID);


            GraphEntry graphEntry = null;
            int i = 0;
            // Same pattern as the greylisted branch, but the value is a plain count and no action
            // link is set.
            for (Map.Entry<String, Long> entry : data.entrySet()) {
                String prodName = entry.getKey();
                Long resCount = entry.getValue();
                graphEntry = new GraphEntry();
                graphEntry.setName(prodName);
                graphEntry.setLabel(prodName);
                graphEntry.setColor(SMPGraphUtil.getInstance().getColorFromColorMap(i++));
                graphEntry.setValue(resCount);
                graphEntries.add(graphEntry);
            }
        }
        else if(graphName.equalsIgnoreCase("app_rule_usage")){
            Long currentRuleCount = 0L;
            data = AppCtrlDBUtil.getAppRulesCount(appGroupId);
            DataObject appRuleTypesDO = AppCtrlDBUtil.getInstance().getAppRuleTypeListDO((Criteria)null);
            Iterator appRuleTypesIterator = appRuleTypesDO.getRows("ApplicationRuleTypes"); //No I18N
            GraphEntry graphEntry = null;
            // Walks every rule type row, not only the types that have rules, so each type gets a
            // bar, and getOrDefault fills 0 for a missing type. For example, counts {"1":5} with
            // types 1 and 2 give entries valued 5 and 0. The colour index is the type number, so a
            // type keeps its colour whatever the row order.
            while (appRuleTypesIterator.hasNext()){
                Row row = (Row) appRuleTypesIterator.next();
                graphEntry = new GraphEntry();
                graphEntry.setName(row.get("APP_RULE_TYPE_NAME").toString());
                graphEntry.setLabel(row.get("APP_RULE_TYPE_NAME").toString());
                graphEntry.setColor(SMPGraphUtil.getInstance().getColorFromColorMap(Integer.parseInt(row.get("APP_RULE_TYPE").toString())));
                currentRuleCount =  data.getOrDefault(row.get("APP_RULE_TYPE").toString(),0L);
                graphEntry.setValue(currentRuleCount);
                graphEntries.add(graphEntry);
            }
        }
        return graphEntries;
    }
    @Override
    public JSONArray getGraphDataForHorizontalBarChart(String graphName, HashMap parameterMap) throws Exception
    {
        Long custId = CustomerInfoUtil.getInstance().getCustomerId();
        Long techId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        JSONArray chartDataArray = new JSONArray();
        JSONObject chartObj = new JSONObject();
        chartObj.put("type","bar");
        JSONArray dataArray = new JSONArray();
        // The boolean picks verified (true) or unverified (false) products; any other graph name
        // leaves dataArray empty.
        switch(graphName){
            case "top_verified_products":
            {
                dataArray = AppCtrlDashboardDataUtil.getInstance().getTopApplicationOverNetwork(custId,techId,true);
                break;
            }
            case "top_unverified_products":
            {
                dataArray = AppCtrlDashboardDataUtil.getInstance().getTopApplicationOverNetwork(custId,techId,false);

                break;
            }
        }
        // The result shape is [{"type":"bar","data":[dataArray]}]: one chart holding one series.
        JSONArray dataArrOuter = new JSONArray();
        dataArrOuter.add(dataArray);
        chartObj.put("data",dataArrOuter);
        chartDataArray.add(chartObj);
        return chartDataArray;
    }

    @Override
    public JSONArray getGraphDataForDialMap(String graphName, HashMap parameterMap) throws Exception {
        // Returns the same one-chart shape as the bar chart, with type "dial" and a single empty
        // series, whatever graph name is given.
        JSONArray chartDataArray = new JSONArray();
        JSONObject chartObj = new JSONObject();
        chartObj.put("type","dial");
        JSONArray dataArray = new JSONArray();
        JSONArray dataArrOuter = new JSONArray();
        dataArrOuter.add(dataArray);
        chartObj.put("data",dataArrOuter);
        chartDataArray.add(chartObj);
        return chartDataArray;
    }

    @Override
    public JSONArray getGraphDataForHeatMap(String graphName, HashMap parameterMap) throws Exception {
        // Heat-map counterpart of the dial method: type "heatmap" with one empty series for every
        // graph name.
        JSONArray chartDataArray = new JSONArray();
        JSONObject chartObj = new JSONObject();
        chartObj.put("type","heatmap");
        JSONArray dataArray = new JSONArray();
        JSONArray dataArrOuter = new JSONArray();
        dataArrOuter.add(dataArray);
        chartObj.put("data",dataArrOuter);
        chartDataArray.add(chartObj);
        return chartDataArray;
    }
}
