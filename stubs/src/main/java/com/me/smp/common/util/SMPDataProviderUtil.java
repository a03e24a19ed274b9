// Stand-in for the host: the computers of a custom group and the names of resource types, written from the module's calls.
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
import com.adventnet.persistence.Row;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import host.HostDB;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Group types: 1 a group of computers, 2 a group of users. Category 10 is the all-managed group. */
public class SMPDataProviderUtil {
    private static final SMPDataProviderUtil INSTANCE = new SMPDataProviderUtil();
    private static final int ALL_MANAGED_CATEGORY = 10;

    public static SMPDataProviderUtil getInstance() {
        return INSTANCE;
    }

    /** "Computer" for type 1, "User" for type 2. */
    public String getResourceTypeName(Integer type) {
        if (Integer.valueOf(1).equals(type)) {
            return "Computer";
        }
        if (Integer.valueOf(2).equals(type)) {
            return "User";
        }
        throw new IllegalArgumentException("Unknown resource type " + type);
    }

    /** The group's GROUP_TYPE, or null when there is no such group. */
    public Integer getCustomGroupType(Long customGroupId) {
        Object[] group = group(customGroupId);
        return group == null || group[0] == null ? null : ((Number) group[0]).intValue();
    }

    /**
     * The customer's managed computers of the group that the login may see; none when the group
     * is not of that group type.
     */
    public List<Long> getNonDSResources(Long customGroupId, Integer cgCategory, Integer groupType, Long customerId, Long loginId) throws DataAccessException {
        if (groupType == null || !groupType.equals(getCustomGroupType(customGroupId))) {
            return new ArrayList<>();
        }
        SelectQuery query = computersQuery(customGroupId, cgCategory);
        query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
        return computerIds(RBCAQueryProvider.getInstance().getRBCAQueryUsingCG(query, loginId));
    }

    /** The managed computers of the group. */
    public List<Long> getManagedComputersID(Long customGroupId) throws DataAccessException {
        Object[] group = group(customGroupId);
        if (group == null) {
            return new ArrayList<>();
        }
        Integer category = group[1] == null ? null : ((Number) group[1]).intValue();
        SelectQuery query = computersQuery(customGroupId, category);
        query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), group[2], QueryConstants.EQUAL)));
        return computerIds(query);
    }

    /** Managed computers (MANAGED_STATUS 61) with their Resource row, the group's members unless it is the all-managed group. */
    private static SelectQuery computersQuery(Long customGroupId, Integer cgCategory) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
        Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
        if (cgCategory == null || cgCategory != ALL_MANAGED_CATEGORY) {
            query.addJoin(new Join("ManagedComputer", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN));
            criteria = criteria.and(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), customGroupId, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        return query;
    }

    private static List<Long> computerIds(SelectQuery query) throws DataAccessException {
        List<Long> ids = new ArrayList<>();
        Iterator<Row> rows = DataAccess.get(query).getRows("ManagedComputer");
        while (rows.hasNext()) {
            ids.add(rows.next().getLong("RESOURCE_ID"));
        }
        return ids;
    }

    /** GROUP_TYPE, GROUP_CATEGORY and CUSTOMER_ID of the group, or null when there is no such group. */
    private static Object[] group(Long customGroupId) {
        List<Object[]> rows = HostDB.rows("SELECT cg.GROUP_TYPE, cg.GROUP_CATEGORY, r.CUSTOMER_ID FROM CustomGroup cg"
                + " JOIN Resource r ON r.RESOURCE_ID = cg.RESOURCE_ID WHERE cg.RESOURCE_ID = ?", customGroupId);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
