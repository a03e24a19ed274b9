// Stand-in for the host: which custom groups a login may use, and its roles, written from the module's calls.
package com.me.smp.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.smp.common.dataprovider.RBCAQueryProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class SMPResourceService {
    private static final Logger LOGGER = Logger.getLogger("SMPLogger");
    private static final SMPResourceService INSTANCE = new SMPResourceService();
    /** GROUP_TYPE of a custom group of computers. */
    private static final int COMPUTER_GROUP = 1;

    public static SMPResourceService getInstance() {
        return INSTANCE;
    }

    /**
     * The current customer's custom groups the login may use for the module (as the role-based
     * scoping of RBCAQueryProvider gives them): groups of computers, and with includeUserGroups
     * groups of users too.
     */
    public List<Long> getLoginIdBasedCGList(Long loginId, String moduleName, boolean includeUserGroups) throws DCAPIException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroup"));
        query.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
        Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL);
        if (!includeUserGroups) {
            criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), COMPUTER_GROUP, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        query = RBCAQueryProvider.getInstance().getRBCGQueryUsingCG(query, loginId);
        List<Long> groupIds = new ArrayList<>();
        try {
            DataObject groups = DataAccess.get(query);
            Iterator<Row> rows = groups.getRows("CustomGroup");
            while (rows.hasNext()) {
                groupIds.add(rows.next().getLong("RESOURCE_ID"));
            }
        } catch (DataAccessException ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the custom groups of login " + loginId + " for " + moduleName, ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Cannot read the custom groups of the login");
        }
        return groupIds;
    }

    /** True when the login may use the group for the module; otherwise an UNAUTHORIZED DCAPIException. */
    public boolean isCGAccessible(Long loginId, Long customGroupId, String moduleName, boolean includeUserGroups) throws DCAPIException {
        if (customGroupId == null || !getLoginIdBasedCGList(loginId, moduleName, includeUserGroups).contains(customGroupId)) {
            LOGGER.log(Level.WARNING, "Login {0} may not use custom group {1} for {2}", new Object[]{loginId, customGroupId, moduleName});
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
        }
        return true;
    }

    /** Whether the login holds at least one of the roles. */
    public boolean isUserInRoleList(Long loginId, List<String> roleNames) {
        for (String roleName : roleNames) {
            if (DMUserHandler.isUserInRole(loginId, roleName)) {
                return true;
            }
        }
        return false;
    }
}
