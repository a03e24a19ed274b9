/*
 * Takes entries from an internal queue, parses each payload as a JSON object and passes it to the
 * app group or policy post-operation handler chosen by the entry's numeric type. Parsing, logging
 * and dispatch run in order inside one try block, so a failure at any step ends with a warning log
 * and nothing propagates to the caller.
 */
package com.me.smp.applicationcontrol.core;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.smp.applicationcontrol.core.util.PostAppGroupTaskUtil;
import com.me.smp.applicationcontrol.core.util.PostPolicyOperationUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ACPInternalListenerDP extends DCQueueDataProcessor {
    /**
     * Loggers are shared by name, so any other code using this name writes to the same log.
     */
    private Logger queueLogger = Logger.getLogger("AppCtrlQueueLogger");

    @Override
    public void processData(DCQueueData qData) {
        try {
            int dataType = qData.queueDataType;
            String qDataString = String.valueOf(qData.queueData);
            JSONParser parser = new JSONParser();
            // A payload that parses to something other than an object, such as an array, fails
            // this cast and reaches the catch below.
            JSONObject jsonObject = (JSONObject) parser.parse(qDataString);
            // This runs after parsing, so a malformed payload gets only the warning log, not this
            // entry.
            queueLogger.log(Level.INFO, "ACPInternalListenerDP: {0},{1}", new Object[]{dataType, qData.queueData});
            // Queue data types: 120-122 app group operations, 123-125 policy operations
            switch (dataType) {
                case 120:
                    PostAppGroupTaskUtil.getInstance().postAppGroupCreation(jsonObject);
                    break;
                case 121:
                    PostAppGroupTaskUtil.getInstance().postAppGroupModification(jsonObject);
                    break;
                case 122:
                    PostAppGroupTaskUtil.getInstance().postAppGroupDeletion(jsonObject);
                    break;
                case 123:
                    PostPolicyOperationUtil.getInstance().postPolicyCreation(jsonObject);
                    break;
                case 124:
                    PostPolicyOperationUtil.getInstance().postPolicyModification(jsonObject);
                    break;
                case 125:
                    PostPolicyOperationUtil.getInstance().postPolicyDeletion(jsonObject);
                    break;
                default:
                    // An unknown type is logged and the entry is dropped.
                    queueLogger.log(Level.INFO, "No Impl for Application Control");
            }
        } catch (Exception ex) {
            // Exceptions from the parser and from the handlers both land here.
            queueLogger.log(Level.WARNING, "Exception occurred in ACPInternalListenerDP:: ", ex);
        }
    }
}
