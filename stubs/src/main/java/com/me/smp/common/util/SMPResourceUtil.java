// Stand-in for the host: the computers of custom groups and facts about resources (tables Resource, CustomGroup, CustomGroupMemberRel, ManagedComputer, Computer, SecurityManagedResource), written from the module's calls.
package com.me.smp.common.util;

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
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.smp.common.dataprovider.ResourceDataProvider;
import host.HostDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A group's computers are its member rows (dynamic groups included: this host keeps their
 * members as rows); the all-managed group (category 10) holds every managed computer of its
 * customer. Computers counted here are managed (MANAGED_STATUS 61) and managed by the security
 * add-ons (SecurityManagedResource).
 */
public class SMPResourceUtil {
    private static final SMPResourceUtil INSTANCE = new SMPResourceUtil();
    private static final int ALL_MANAGED_CATEGORY = 10;

    public static SMPResourceUtil getInstance() {
        return INSTANCE;
    }

    /** The customer's managed, security-managed computers of the group on the platforms. */
    public List<Long> getComputersForCG(Long customGroupId, Integer cgCategory, List<Integer> platforms, Long customerId) {
        if (platforms.isEmpty()) {
            return new ArrayList<>();
        }
        if (cgCategory == null) {
            List<Long> category = HostDB.ids("SELECT GROUP_CATEGORY FROM CustomGroup WHERE RESOURCE_ID = ?", customGroupId);
            cgCategory = category.isEmpty() || category.get(0) == null ? null : category.get(0).intValue();
        }
        List<Object> params = new ArrayList<>();
        params.add(customerId);
        String members = "";
        if (cgCategory == null || cgCategory != ALL_MANAGED_CATEGORY) {
            members = " AND mc.RESOURCE_ID IN (SELECT MEMBER_RESOURCE_ID FROM CustomGroupMemberRel WHERE GROUP_RESOURCE_ID = ?)";
            params.add(customGroupId);
        }
        params.addAll(platforms);
        return HostDB.ids("SELECT mc.RESOURCE_ID FROM ManagedComputer mc JOIN Resource r ON r.RESOURCE_ID = mc.RESOURCE_ID"
                + " JOIN SecurityManagedResource s ON s.RESOURCE_ID = mc.RESOURCE_ID JOIN Computer c ON c.RESOURCE_ID = mc.RESOURCE_ID"
                + " WHERE mc.MANAGED_STATUS = 61 AND r.CUSTOMER_ID = ?" + members
                + " AND c.OS_PLATFORM IN (" + HostDB.marks(platforms.size()) + ") ORDER BY 1", params.toArray());
    }

    /**
     * The customer's security-managed computers in the (dynamic) group: ManagedComputer joined
     * with Resource, SecurityManagedResource and Computer, on the platforms unless they are null.
     * Callers add their columns and further criteria.
     */
    public SelectQuery getDynamicCGQuery(Long customGroupId, List<Integer> platforms, Long customerId) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ManagedComputer", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        List<Long> members = HostDB.ids("SELECT MEMBER_RESOURCE_ID FROM CustomGroupMemberRel WHERE GROUP_RESOURCE_ID = ? ORDER BY 1", customGroupId);
        Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), members, QueryConstants.IN));
        if (platforms != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platforms, QueryConstants.IN));
        }
        query.setCriteria(criteria);
        return query;
    }

    /** The name of the custom group, or null when there is no such group. */
    public String getGroupName(Long customGroupId) {
        return ResourceDataProvider.getInstance().getGroupName(customGroupId);
    }

    /** The name of each known resource among those given. */
    public Map<Long, String> getResourceNames(List<Long> resourceIds) {
        HashMap<Long, String> names = new HashMap<>();
        if (resourceIds.isEmpty()) {
            return names;
        }
        for (Object[] row : HostDB.rows("SELECT RESOURCE_ID, NAME FROM Resource WHERE RESOURCE_ID IN (" + HostDB.marks(resourceIds.size()) + ")", resourceIds.toArray())) {
            names.put(((Number) row[0]).longValue(), (String) row[1]);
        }
        return names;
    }

    /**
     * The ManagedComputer rows of the customer's managed, security-managed computers on the
     * platforms, only those among resourceIds unless it is null.
     */
    public DataObject getSecurityManagedComputers(List<Integer> platforms, Long customerId, List<Long> resourceIds) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ManagedComputer", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ManagedComputer", "*"));
        Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platforms, QueryConstants.IN));
        if (resourceIds != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resourceIds, QueryConstants.IN));
        }
        query.setCriteria(criteria);
        return DataAccess.get(query);
    }

    /**
     * The one resource type (Resource.RESOURCE_TYPE: 101 custom groups) all the resources share;
     * a DCAPIException when there are none, or they are of different or unknown types.
     */
    public int getTargetResourceType(List<Long> resourceIds) throws DCAPIException {
        Set<Object> types = new LinkedHashSet<>();
        if (resourceIds != null) {
            for (Long resourceId : new LinkedHashSet<>(resourceIds)) {
                int type = com.adventnet.sym.server.resource.ResourceDataProvider.getResourceType(resourceId);
                types.add(type == -1 ? null : type);
            }
        }
        if (types.size() != 1 || types.contains(null)) {
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Resources do not belong to one type");
        }
        return ((Number) types.iterator().next()).intValue();
    }
}
