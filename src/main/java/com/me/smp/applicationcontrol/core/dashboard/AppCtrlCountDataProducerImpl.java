/*
 * Builds the count values for the application-control dashboard count cards. getCountDataArray
 * reads the dashboard flags from the graph properties and, outside a resource dashboard, resolves
 * the current customer and login IDs. For the multi-count status card it then appends three counts
 * from AppCtrlDashboardDataUtil. Any exception is logged, and whatever was already added is
 * returned.
 */
package com.me.smp.applicationcontrol.core.dashboard;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.core.handler.CardCountDataProvider;
import com.me.smp.applicationcontrol.core.util.AppCtrlDashboardDataUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;

public class AppCtrlCountDataProducerImpl extends CardCountDataProvider
{
    private Logger logger = Logger.getLogger(AppCtrlCountDataProducerImpl.class.getName());
    @Override
    public JSONArray getCountDataArray(String cardName, Properties graphProperties) {
        JSONArray jsonArray = new JSONArray();

        try {
            Boolean isResourceDashboard = (Boolean) graphProperties.get("isResourceDashboard");
            Boolean isCardFilterApplied = (Boolean) graphProperties.get("isCardFilterApplied");
            Long resourceId = null;
            Long techId = null, custId = null;
            // On a resource dashboard only resourceId is read, so custId and techId stay null when
            // they are passed to the count helpers below.
            if (isResourceDashboard) {
                resourceId = (Long) graphProperties.get("resourceId");
            } else {
                custId = CustomerInfoUtil.getInstance().getCustomerId();
                techId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            }
            // Any other card name leaves the array empty. Entries are appended in a fixed order:
            // unmonitored assets, expiring JIT policy count, then request CG count.
            if(cardName.equals("app_ctrl_status_multi_count"))  //No i18n
            {
                jsonArray.add(AppCtrlDashboardDataUtil.getInstance().getUnmoniteredAssets(custId,techId));
                jsonArray.add(AppCtrlDashboardDataUtil.getInstance().getExpiringJitPolicyCount(custId,techId));
                jsonArray.add(AppCtrlDashboardDataUtil.getInstance().getRequestCGCount(custId,techId));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching the count cards for application control. Card Name:"+cardName  +". Exception::", ex);
        }
        return jsonArray;
    }
}
