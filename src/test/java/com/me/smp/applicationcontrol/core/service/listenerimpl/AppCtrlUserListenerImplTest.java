/*
 * Checks two listener effects of the module while the host runs as its SAS edition. Deleting a
 * user who created an app group moves CREATED_BY and LAST_MODIFIED_BY to DC-SYSTEM-USER, and the
 * group stays in the app-group API list under that creator. Adding a customer gives it exactly one
 * app group, whose JSON file is written under client-data. The edition property is set before the
 * host starts.
 */
package com.me.smp.applicationcontrol.core.service.listenerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.authentication.UserListenerHandler;
import com.me.devicemanagement.framework.server.customer.CustomerHandler;
import com.me.smp.applicationcontrol.HostTestSupport;
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import com.me.smp.applicationcontrol.api.v1.service.AppGroupService;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The host registers the module's customer listener only in its SAS edition, so this class runs
 * its host as SAS.
 */
class AppCtrlUserListenerImplTest {

    @BeforeAll
    static void startAsSas() throws Exception {
        // This must come before start so that the host comes up as the SAS edition.
        System.setProperty("host.edition", "SAS");
        HostTestSupport.start();
    }

    @Test
    void appGroupsOfADeletedUserAreHandedToTheSystemUserAndStayListed() throws Exception {
        // addUser returns the login id that deleteUser needs, and the user id is looked up
        // separately by name.
        Long loginId = UserListenerHandler.getInstance().addUser("j6-owner", Arrays.asList("All_Managed_Computer"));
        Long ownerId = DMUserHandler.getUserID("j6-owner");
        AppGroupBean bean = new AppGroupBean();
        bean.setAppGroupName("J6 owned group");
        bean.setAppGroupType(1);
        bean.setAppGroupCategory(0);
        // The group is made for customer 1 with the new user as owner.
        long groupId = AppGroupService.getInstance().addApplicationGroupDetails(bean, 1L, ownerId).getGroupID();
        // This confirms the owner before deletion, so the later change can only come from the
        // delete.
        assertEquals(ownerId.longValue(), HostTestSupport.rows("SELECT CREATED_BY FROM ApplicationGroupDetails WHERE APP_GROUP_ID = " + groupId).get(0).getLong("CREATED_BY"));

        UserListenerHandler.getInstance().deleteUser(loginId);

        Long systemUserId = DMUserHandler.getUserID("DC-SYSTEM-USER");
        JSONObject row = HostTestSupport.rows("SELECT CREATED_BY, LAST_MODIFIED_BY FROM ApplicationGroupDetails WHERE APP_GROUP_ID = " + groupId).get(0);
        assertEquals(systemUserId.longValue(), row.getLong("CREATED_BY"));
        assertEquals(systemUserId.longValue(), row.getLong("LAST_MODIFIED_BY"));
        // The Accept type selects the getAllAppGroups v1 operation of the list endpoint.
        JSONArray listed = new JSONArray(HostTestSupport.call("GET", "/api/1.0/appctrl/appgroups", "application/getAllAppGroups.v1+json", null).body());
        // groupID is read as Number because JSON numbers may parse as Integer or Long. Comparing
        // with a one-element list also fails when the group is missing or listed twice.
        assertEquals(List.of("DC-SYSTEM-USER"), listed.toList().stream().map(group -> (Map<?, ?>) group)
                .filter(group -> ((Number) group.get("groupID")).longValue() == groupId).map(group -> group.get("createdByUser")).toList());
    }

    @Test
    void aCustomerAddedInSasGetsTheBlockListGroupFromTheTemplate() throws Exception {
        // Adding a customer fires the module's listener, which seeds the customer's groups.
        Long customerId = CustomerHandler.getInstance().addCustomer("J6 Customer");

        List<JSONObject> groups = HostTestSupport.rows("SELECT APP_GROUP_ID FROM ApplicationGroupDetails WHERE CUSTOMER_ID = " + customerId);
        // Exactly one group must exist for the new customer, not several.
        assertEquals(1, groups.size());
        long groupId = groups.get(0).getLong("APP_GROUP_ID");
        // The file is expected at client-data/{customer}/appctrl/appgroups/{group}.json below the
        // server home.
        assertTrue(Files.exists(HostTestSupport.serverHome().resolve("client-data/" + customerId + "/appctrl/appgroups/" + groupId + ".json")));
    }
}
