// Stand-in for the host: agent on-demand requests, the check of a computer against the caller's scope, and the check of an agent post's resource ID, written from the module's calls.
package com.me.smp.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.agent.request.AgentRequestHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SMPUtil {
    private static final Logger LOGGER = Logger.getLogger("SMPLogger");
    private static final SMPUtil INSTANCE = new SMPUtil();

    public static SMPUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Asks the agent of each computer to run the task now (request of that type, with taskName
     * and poolName). A computer whose agent cannot be reached is logged and skipped.
     */
    public void invokeAgentOnDemandRequest(String taskName, String poolName, int requestType, List<Long> resourceIds) {
        if (resourceIds == null) {
            return;
        }
        Properties request = new Properties();
        request.setProperty("taskName", taskName);
        request.setProperty("poolName", poolName);
        for (Long resourceId : resourceIds) {
            try {
                AgentRequestHandler.getInstance().sendRequest(resourceId, requestType, request, false);
            } catch (SyMException ex) {
                LOGGER.log(Level.WARNING, "On-demand request " + taskName + " not sent to computer " + resourceId, ex);
            }
        }
    }

    /**
     * Whether the computer is a managed computer of the current customer that the security
     * add-ons manage, on one of the platforms, and that the current login may see.
     */
    public static boolean isAuthorizedResource(Long resourceId, List<Integer> platforms) {
        if (resourceId == null) {
            return false;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        query.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
        query.setCriteria(new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL)));
        query = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(query, platforms.toArray(new Integer[0]));
        query = RBCAQueryProvider.getInstance().getRBCAQueryUsingCG(query, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID());
        try {
            return !DataAccess.get(query).isEmpty();
        } catch (DataAccessException ex) {
            throw new IllegalStateException("Cannot read computer " + resourceId, ex);
        }
    }

    /**
     * Whether the posted data (JSON text) names, under jsonKey, the computer the post came from
     * (qData.resourceId), and that computer belongs to the post's customer (qData.customerID),
     * when these are set.
     */
    public boolean validateQueueResourceID(DCQueueData qData, String jsonKey) {
        try {
            if (!(qData.queueData instanceof String)) {
                return false;
            }
            JSONObject data = new JSONObject((String) qData.queueData);
            if (!data.has(jsonKey)) {
                LOGGER.log(Level.WARNING, "Queue data of type {0} has no {1}", new Object[]{qData.queueDataType, jsonKey});
                return false;
            }
            long postedId = Long.parseLong(data.get(jsonKey).toString().trim());
            if (qData.resourceId != null && qData.resourceId != postedId) {
                LOGGER.log(Level.WARNING, "Queue data of computer {0} names computer {1}", new Object[]{qData.resourceId, postedId});
                return false;
            }
            if (qData.customerID != null && !qData.customerID.equals(CustomerInfoUtil.getInstance().getCustomerIDForResID(postedId))) {
                LOGGER.log(Level.WARNING, "Computer {0} does not belong to customer {1}", new Object[]{postedId, qData.customerID});
                return false;
            }
            return true;
        } catch (JSONException | NumberFormatException ex) {
            LOGGER.log(Level.WARNING, "Queue data of type " + qData.queueDataType + " has no valid " + jsonKey, ex);
            return false;
        }
    }
}
