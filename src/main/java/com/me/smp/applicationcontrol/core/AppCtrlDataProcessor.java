/*
 * Consumes application control queue entries posted by agents and routes each one, by its numeric
 * data type, to the matching AppCtrlAgentDataHandler method. Before routing, the entry's resource
 * ID is validated under a key chosen by type, and entries that fail the check are dropped. For
 * scan types, batchProcessQueue splits any entry whose array holds more than 250 items into
 * several entries, and the handler processes them one at a time. Request-access, elevated-app and
 * driver-status entries pass through whole. Exceptions are logged and not rethrown, so one bad
 * entry does not stop the queue.
 */
package com.me.smp.applicationcontrol.core;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.applicationcontrol.core.constants.AppCtrlAgentJSONConstants;
import com.me.smp.common.util.SMPUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AppCtrlDataProcessor extends DCQueueDataProcessor {

    private Logger queueLogger = Logger.getLogger("AppCtrlQueueLogger");

    @Override
    public void processData(DCQueueData qData) {
        List<DCQueueData> list = null;
        try {
            String scanDataJsonKey = null;
            int dataType = qData.queueDataType;
            // Type 565 entries are checked under RESOURCE_ID, types listed in
            // APP_CTRL_NEW_AGENT_POSTS under RI, and every other type under resource_id.
            String jsonKey = Arrays.asList(AppCtrlAgentJSONConstants.APP_CTRL_NEW_AGENT_POSTS).contains(dataType)  ? "RI" : (dataType == 565 ? "RESOURCE_ID" :"resource_id") ;
            // A failed check returns without logging here, so the entry is neither processed nor
            // reported by this method.
            if(!SMPUtil.getInstance().validateQueueResourceID(qData, jsonKey)){
            	return;
            }
            String strBuf = (String) qData.queueData;
            queueLogger.log(Level.INFO, "Entering to App Ctrl Queue ProcessData::" + dataType);
            queueLogger.log(Level.FINEST, "Queue Data Type is : " + dataType);

            // Scan types come in pairs that share one handler method and differ only in the JSON
            // key holding the scan array. Types not listed match no case and are only logged on
            // exit.
            switch (dataType) {
                case 550:
                case 570:
                    scanDataJsonKey = dataType == 550 ? "resourcetorunningprocess" : "ARP";
                    list = batchProcessQueue(qData, strBuf, scanDataJsonKey);
                    for (DCQueueData qData1 : list) {
                        AppCtrlAgentDataHandler.getInstance().processResourceScanData(qData1);
                    }
                    break;

                case 556:
                case 577:
                    scanDataJsonKey = dataType == 556 ? "resourcetostoreapps" : "ASA";
                    list = batchProcessQueue(qData, strBuf, scanDataJsonKey);
                    for (DCQueueData qData1 : list) {
                        AppCtrlAgentDataHandler.getInstance().processStoreAppScanData(qData1);
                    }
                    break;

                case 559:
                case 572:
                    scanDataJsonKey = dataType == 559 ? "resourcetoinstalledapplication" : "AIA";
                    list = batchProcessQueue(qData, strBuf, scanDataJsonKey);
                    for (DCQueueData qData1 : list) {
                        AppCtrlAgentDataHandler.getInstance().processInstalledAppsScanData(qData1);
                    }
                    break;

                case 560:
                case 574:
                    scanDataJsonKey = dataType == 560 ? "appctrleventreport" : "AER";
                    list = batchProcessQueue(qData, strBuf, scanDataJsonKey);
                    for (DCQueueData qData1 : list) {
                        AppCtrlAgentDataHandler.getInstance().processEventScanData(qData1);
                    }
                    break;

                case 561:
                case 579:
                    AppCtrlAgentDataHandler.getInstance().processRequestAccessData(qData);
                    break;

                case 565:
                    AppCtrlAgentDataHandler.getInstance().processAppCtrlElevatedAppData(qData);
                    break;

                case 571:
                    list = batchProcessQueue(qData, strBuf, "AMRP");
                    for (DCQueueData qData1 : list) {
                        AppCtrlAgentDataHandler.getInstance().processResourceScanData(qData1);
                    }
                    break;

                case 573:
                    list = batchProcessQueue(qData, strBuf, "AMIA");
                    for (DCQueueData qData1 : list) {
                        AppCtrlAgentDataHandler.getInstance().processInstalledAppsScanData(qData1);
                    }
                    break;

                case 575:
                    list = batchProcessQueue(qData, strBuf, "AMER");
                    for (DCQueueData qData1 : list) {
                        AppCtrlAgentDataHandler.getInstance().processEventScanData(qData1);
                    }
                    break;
                // This is the last case, so it needs no break.
                case 576:
                    AppCtrlAgentDataHandler.getInstance().processDriverInstallationStatusData(qData);
            }

            queueLogger.log(Level.INFO, "Exiting from App Ctrl ProcessData :: " + dataType);
        } catch (Exception ex) {
            queueLogger.log(Level.WARNING, "App Ctrl processData Exception", ex);
        }
    }

    @Override
    public void processSecurityValidationFailure(DCQueueData qData){
		// Logs whichever resource ID keys are present, RI and resource_id, then logs the raw queue
		// data in every case. Null queue data skips the JSON parsing, so only the final log line
		// runs.
		String queueData = (String) qData.queueData;
        if (queueData != null) {
            JSONObject jsonObject = SyMUtil.convertStringToJSONObject(queueData);
            if(jsonObject.has("RI")){
            	Long resourceID = jsonObject.getLong("RI");
                logger.log(Level.SEVERE, "Error response from ACP Queue ProcessData: {0}", resourceID);
            }
            if(jsonObject.has("resource_id")){
            	Long resourceID = jsonObject.getLong("resource_id");
                logger.log(Level.SEVERE, "Error response from ACP Queue ProcessData: {0}", resourceID);
            }
        }
    	logger.log(Level.SEVERE, "Error response from ACP Queue ProcessData: {0}", qData.queueData);
    }
    
    // Splits the scan data into queue entries of at most 250 items each
    @SuppressWarnings({"deprecation"})
    private List<DCQueueData> batchProcessQueue(DCQueueData qData, String strBuffer, String scanDataJsonKey) throws Exception {

        // The resource key defaults to RI and switches to resource_id only when the raw queue data
        // has that key. strBuffer must contain the chosen key and a JSON array under
        // scanDataJsonKey, or the lookup throws up to processData's catch.
        List<DCQueueData> queueList = new ArrayList<>();
        JSONObject receivedData = new JSONObject(strBuffer);
        String queueData = (String) qData.queueData;
        int queueDataType = qData.queueDataType;
        String resourceId = "RI";
        if (queueData != null) {
            JSONObject jsonObject = SyMUtil.convertStringToJSONObject(queueData);
 
            if (jsonObject.has("resource_id")) {
                resourceId = "resource_id";
            }
        }
        Long resource_id = receivedData.getLong(resourceId);
        List receivedDataList = receivedData.getJSONArray(scanDataJsonKey).toList();

        // At 250 items or fewer, the original entry is returned alone and unchanged, so the
        // handler still sees all its fields.
        if (receivedDataList.size() <= 250) {
            queueList.add(qData);
            return queueList;
        }

        // Each chunk holds only the resource ID and its slice of the scan array; other top-level
        // fields of the original data are not copied. The data type and customer ID are copied
        // onto every new entry.
        JSONObject newDataJSON = new JSONObject();
        newDataJSON.put(resourceId, resource_id);

        int startIndex = 0, endIndex = 0, i = 0, offset = 250;
        DCQueueData qData1 = null;
        // With 600 items the loop yields slices 0–250, 250–500 and 500–600, giving three entries;
        // Math.min caps the last slice at the list size.
        while (startIndex < receivedDataList.size()) {
            qData1 = new DCQueueData();
            // Get the endIndex while considering the offset
            endIndex += offset;            
            endIndex = Math.min(endIndex,receivedDataList.size());
            newDataJSON.put(scanDataJsonKey, receivedDataList.subList(startIndex, endIndex));
            // toString takes a snapshot of the shared JSON object, so overwriting the scan key on
            // the next pass leaves entries already built unchanged.
            qData1.queueData = newDataJSON.toString();
            qData1.queueDataType = queueDataType;
            qData1.customerID = qData.customerID;
            startIndex = endIndex;
            queueList.add(qData1);
        }
        return queueList;
    }

    /**
     * Maps each scan data type to the key of its array, using the same keys that processData
     * chooses inline. Any other type, including 561, 565 and 576, yields null.
     */
    private String getScanDataJsonKey(int dataType) {
        String jsonKey = null;
        try {
            queueLogger.log(Level.INFO, "Entering getScanDataJsonKey::" + dataType);

            switch (dataType) {
                case 550:
                    jsonKey = "resourcetorunningprocess";
                    break;
                case 556:
                    jsonKey = "resourcetostoreapps";
                    break;
                case 559:
                    jsonKey = "resourcetoinstalledapplication";
                    break;
                case 560:
                    jsonKey = "appctrleventreport";
                    break;
                case 570:
                    jsonKey = "ARP";
                    break;
                case 571:
                    jsonKey = "AMRP";
                    break;
                case 577:
                    jsonKey = "ASA";
                    break;
                case 572:
                    jsonKey = "AIA";
                    break;
                case 573:
                    jsonKey = "AMIA";
                    break;
                case 574:
                    jsonKey = "AER";
                    break;
                case 575:
                    jsonKey = "AMER";
                    break;
            }

            queueLogger.log(Level.INFO, "Exiting getScanDataJsonKey :: " + dataType);
        } catch (Exception ex) {
            queueLogger.log(Level.WARNING, "App Ctrl getScanDataJsonKey Exception", ex);
        }
        return jsonKey;
    }
}
