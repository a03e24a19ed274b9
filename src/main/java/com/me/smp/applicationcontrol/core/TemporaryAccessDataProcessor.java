/*
 * Turns a queued temporary-access request into a JSON string. processTemporaryAccessData reads the
 * queue entry's type and string payload, and handles only type 554 with an all-digit payload. That
 * payload is parsed as a policy id and passed, with the entry's customer id, to
 * getTemporaryAccessDetails. That method fetches a bean from AppCtrlTemporaryAccessUtil, copies
 * its fields into a JSONObject, marks the temporary-access status as succeeded and returns the
 * JSON text. Any exception on this path is logged, and the caller gets null.
 */
package com.me.smp.applicationcontrol.core;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.smp.applicationcontrol.api.v1.model.TemporaryAccessBean;
import com.me.smp.applicationcontrol.core.util.AppCtrlTemporaryAccessUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TemporaryAccessDataProcessor {

    private TemporaryAccessDataProcessor() {
    }

    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    private static String sourceClass = AppCtrlTemporaryAccessUtil.class.getName();

    /**
     * The nested holder class is initialized by the JVM once, on the first call here, so every
     * caller shares the one instance created then.
     */
    public static TemporaryAccessDataProcessor getInstance() {
        return SingletonClass.INSTANCE;
    }

    private static class SingletonClass {

        private static final TemporaryAccessDataProcessor INSTANCE = new TemporaryAccessDataProcessor();
    }

    /**
     * Returns the JSON text, or null for any other data type, a non-numeric payload, or any
     * exception raised while processing.
     */
    public String processTemporaryAccessData(DCQueueData qData) {
        String akey = null;
        try {
            int dataType = qData.queueDataType;
            // A payload that is not a String throws ClassCastException here; the catch below logs
            // it and null is returned.
            String strQData = (String) qData.queueData;
            appCtrlLogger.log(Level.INFO, "Entering to Temporary Access Data Processor ::" + dataType);
            appCtrlLogger.log(Level.FINEST, "Queue Data Type is : " + dataType);

            switch (dataType) {
                case 554:
                    // queue data is expected to be a numeric policy id
                    String regex = "\\d+";
                    // The pattern needs one or more digits, so an empty string is rejected. "42"
                    // becomes policy id 42L, while a digit string too long for a long makes
                    // parseLong throw, which is caught and yields null.
                    if (strQData != null && strQData.matches(regex)) {
                        akey = getTemporaryAccessDetails(Long.parseLong(strQData), qData.customerID);
                    } else {
                        appCtrlLogger.log(Level.INFO, "Temporary Access Not Processed ::  Received data :" + strQData);
                    }
                    break;
                default:
                    break;
            }
            appCtrlLogger.log(Level.INFO, "Exiting from Temporary Access Data Processor :: " + dataType);
        } catch (Exception ex) {
            appCtrlLogger.log(Level.WARNING, "Temporary Access Data Processor Exception", ex);
        }
        return akey;
    }


    /**
     * Throws to processTemporaryAccessData, which logs the failure and returns null instead of
     * partial JSON.
     */
    private String getTemporaryAccessDetails(Long policyID, Long customerID) throws Exception {
        TemporaryAccessBean temporaryAccessBean = AppCtrlTemporaryAccessUtil.getInstance().getTemporaryAccessDetails(policyID, customerID);
        JSONObject jsonObject = new JSONObject();
        // putOpt adds an entry only when the value is non-null, so null bean fields are left out
        // of the JSON rather than written as null.
        jsonObject.putOpt("ta_id", temporaryAccessBean.getTempAccessID());
        jsonObject.putOpt("policy_id", temporaryAccessBean.getPolicyID());
        jsonObject.putOpt("policy_name", temporaryAccessBean.getPolicyName());
        jsonObject.putOpt("resource_id", temporaryAccessBean.getComputerID());
        jsonObject.putOpt("platformID", temporaryAccessBean.getPlatformID());
        jsonObject.putOpt("user", temporaryAccessBean.getUserName());
        // The Boolean flags become numbers: FALSE gives 0L and TRUE gives 1L; the two lines below
        // use the same mapping.
        jsonObject.putOpt("allow_all_applications", temporaryAccessBean.getIsAllowAllApps().equals(Boolean.FALSE) ? 0L : 1L);
        jsonObject.putOpt("allow_blacklist", temporaryAccessBean.getIsAllowBlocklist().equals(Boolean.FALSE) ? 0L : 1L);
        jsonObject.putOpt("allow_self_elevation", temporaryAccessBean.getIsSelfElevation().equals(Boolean.FALSE) ? 0L : 1L);
        jsonObject.putOpt("created_time", temporaryAccessBean.getCreatedTime());
        jsonObject.putOpt("duration_from", temporaryAccessBean.getDurationFrom());
        jsonObject.putOpt("duration_to", temporaryAccessBean.getDurationTo());
        jsonObject.putOpt("duration_time", temporaryAccessBean.getDurationMinutes());
        jsonObject.putOpt("duration_type", temporaryAccessBean.getDurationType());
        jsonObject.putOpt("modified_time", temporaryAccessBean.getModifiedTime());
        jsonObject.putOpt("expiry_time", temporaryAccessBean.getExpiryTime());
        String temporaryAccessDetails = jsonObject.toString();
        // The status is marked only after the JSON has been built, so a failure in building it
        // leaves the status unchanged.
        AppCtrlTemporaryAccessUtil.getInstance().updateTAStatus("dc.db.config.status.succeeded", policyID);
        return temporaryAccessDetails;
    }


}
