/*
 * Decides whether the row-selection checkbox column is shown in application-control views, and
 * tells the client for each row whether its checkbox is disabled. canRenderColumn starts from the
 * parent's answer and changes it by view name, user roles and, for the discovery-and-remediation
 * view, the stored discovery policy type. renderCell adds to each rendered cell a PAYLOAD JSON
 * object that carries an isDisabled flag.
 */
package com.me.smp.applicationcontrol.core.transformer;

import com.adventnet.client.components.table.web.CustomRowSelectionTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.smp.applicationcontrol.api.v1.model.DiscoveryAndRemediationBean;
import com.me.smp.applicationcontrol.api.v1.service.DiscoveryAndRemediationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class CheckboxTransformer extends CustomRowSelectionTransformer {
    @Override
    public boolean canRenderColumn(TransformerContext tableContext) throws Exception {
        boolean canRenderColumn = super.canRenderColumn(tableContext);
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        ViewContext viewCtx = tableContext.getViewContext();
        String viewName = viewCtx.getUniqueId();
        String columnAlias = tableContext.getPropertyName(); //returns proper alias for the column
        // Views whose checkbox is reserved for the AppCtrl_Admin role; a view not in this list
        // keeps the parent's decision at this step.
        List<String> appctrlAdminCheckboxView = new ArrayList<>(Arrays.asList("UnmanagedProducts", "UnmanagedExecutables", "UnmanagedStoreApps","UnmanagedFileHash", "RequestedProducts","RequestedExecutables","RequestedExecutables","RequestedStoreApps","CGDeployedDefaultProductDetails","CGDeployedDefaultExecutableDetails","CGDeployedDefaultFileHashCol","CGDeployedDefaultStoreAppDetails"));
        if(appctrlAdminCheckboxView.contains(viewName)){
            if(columnAlias.equalsIgnoreCase("checkbox") && !request.isUserInRole("AppCtrl_Admin")) {
                canRenderColumn = false;
            }
        }
        if (viewName.equals("DiscoveryAndRemediation") && columnAlias.equalsIgnoreCase("checkbox")) {
            // The current customer's discovery policy decides visibility: type 1 hides the
            // checkbox, any other non-null type shows it even if the parent said no, and a null
            // type keeps the earlier result.
            DiscoveryAndRemediationBean discoveryAndRemediationBean = DiscoveryAndRemediationService.getInstance().getDiscoveryAndRemediationData(customerId);
            Integer discoveryPolicyType = discoveryAndRemediationBean.getType();
            if (discoveryPolicyType != null) {
                canRenderColumn = !(discoveryPolicyType == 1);
            }
            // Runs after the policy-type step so it always wins: with type 2, a user who has
            // AppCtrl_Admin but not All_Managed_Computer still gets false, because both roles are
            // required.
            if(!request.isUserInRole("AppCtrl_Admin") || !request.isUserInRole("All_Managed_Computer")) {
                canRenderColumn = false;
            }
        }
        return canRenderColumn;
    }

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        super.renderCell(tableContext);
        HashMap<String, Object> columnProperties = tableContext.getRenderedAttributes();
        ViewContext viewCtx = tableContext.getViewContext();
        String viewName = viewCtx.getUniqueId();
        if (viewName.equals("DiscoveryAndRemediation")) {
            // The checkbox is enabled only when the row has at least one local admin user: a count
            // of 0 or null leaves isDisabled true, while 3 sets it false.
            Integer userCount = (Integer) tableContext.getAssociatedPropertyValue("LOCAL_ADMIN_USER_COUNT");
            Boolean isDisabled = true;
            if (userCount != null && userCount > 0) {
                isDisabled = false;
            }
            JSONObject val = new JSONObject();
            val.put("isDisabled", isDisabled);
            columnProperties.put("PAYLOAD", val);
        } else {
            // Rows in every other view always get an enabled checkbox.
            JSONObject val = new JSONObject();
            val.put("isDisabled", false);
            columnProperties.put("PAYLOAD", val);
        }
    }
}
