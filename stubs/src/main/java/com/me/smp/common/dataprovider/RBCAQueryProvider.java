// Stand-in for the host: role-based scoping of queries: a login sees the computers and custom groups of the current customer, all of them with the All_Managed_Computer role, else those within its own computers (UserResourceMapping); written from the module's calls.
package com.me.smp.common.dataprovider;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import host.HostDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The query passed in is narrowed in place (and also returned): its computer table
 * (ManagedComputer, else Computer, else for computer scoping Resource) keeps the visible
 * computers, its custom group column (CustomGroup, FilterToCustomGroupRel, CustomGroupMemberRel)
 * the visible groups. A query with none of these tables is left as it is. A null login is the
 * host itself and sees all of the customer.
 */
public class RBCAQueryProvider {
    private static final RBCAQueryProvider INSTANCE = new RBCAQueryProvider();
    private static final String ALL_COMPUTERS_ROLE = "All_Managed_Computer";

    public static RBCAQueryProvider getInstance() {
        return INSTANCE;
    }

    /** Keeps the computers the login may see. */
    public SelectQuery getRBCAQueryUsingCG(SelectQuery query, Long loginId) {
        Table computers = find(query, "ManagedComputer", "Computer", "Resource");
        if (computers != null) {
            narrow(query, Column.getColumn(computers.getTableAlias(), "RESOURCE_ID"), visibleComputers(loginId, true));
        }
        return query;
    }

    /** Keeps the custom groups (and computers, when the query has them) the login may see. */
    public SelectQuery getRBCGQueryUsingCG(SelectQuery query, Long loginId) {
        return getRBCGQueryUsingCG(query, loginId, true);
    }

    /**
     * As above; with allComputerRole false the All_Managed_Computer role is not consulted and the
     * login sees only the groups and computers within its own computers.
     */
    public SelectQuery getRBCGQueryUsingCG(SelectQuery query, Long loginId, boolean allComputerRole) {
        Column groupColumn = null;
        Table table = find(query, "CustomGroup");
        if (table != null) {
            groupColumn = Column.getColumn(table.getTableAlias(), "RESOURCE_ID");
        } else if ((table = find(query, "FilterToCustomGroupRel", "CustomGroupMemberRel")) != null) {
            groupColumn = Column.getColumn(table.getTableAlias(), "GROUP_RESOURCE_ID");
        }
        if (groupColumn != null) {
            narrow(query, groupColumn, visibleGroups(loginId, allComputerRole));
        }
        Table computers = find(query, "ManagedComputer", "Computer");
        if (computers != null) {
            narrow(query, Column.getColumn(computers.getTableAlias(), "RESOURCE_ID"), visibleComputers(loginId, allComputerRole));
        }
        return query;
    }

    private static void narrow(SelectQuery query, Column column, List<Long> visible) {
        Criteria scope = new Criteria(column, visible, QueryConstants.IN);
        query.setCriteria(query.getCriteria() == null ? scope : query.getCriteria().and(scope));
    }

    /** The first table of the query (by name) among those given, in that order of preference. */
    private static Table find(SelectQuery query, String... tableNames) {
        for (String tableName : tableNames) {
            for (Table table : query.getTableList()) {
                if (tableName.equalsIgnoreCase(table.getTableName())) {
                    return table;
                }
            }
        }
        return null;
    }

    private static boolean seesAll(Long loginId, boolean allComputerRole) {
        return loginId == null || (allComputerRole && DMUserHandler.isUserInRole(loginId, ALL_COMPUTERS_ROLE));
    }

    private static List<Long> visibleComputers(Long loginId, boolean allComputerRole) {
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        if (seesAll(loginId, allComputerRole)) {
            return HostDB.ids("SELECT mc.RESOURCE_ID FROM ManagedComputer mc JOIN Resource r ON r.RESOURCE_ID = mc.RESOURCE_ID"
                    + " WHERE r.CUSTOMER_ID = ?", customerId);
        }
        return HostDB.ids("SELECT mc.RESOURCE_ID FROM ManagedComputer mc JOIN Resource r ON r.RESOURCE_ID = mc.RESOURCE_ID"
                + " JOIN UserResourceMapping u ON u.RESOURCE_ID = mc.RESOURCE_ID WHERE r.CUSTOMER_ID = ? AND u.LOGIN_ID = ?", customerId, loginId);
    }

    /** The customer's groups; for a scoped login those that have members, all of them its own computers. */
    private static List<Long> visibleGroups(Long loginId, boolean allComputerRole) {
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        List<Long> groups = HostDB.ids("SELECT cg.RESOURCE_ID FROM CustomGroup cg JOIN Resource r ON r.RESOURCE_ID = cg.RESOURCE_ID"
                + " WHERE r.CUSTOMER_ID = ?", customerId);
        if (seesAll(loginId, allComputerRole) || groups.isEmpty()) {
            return groups;
        }
        Set<Long> own = new HashSet<>(HostDB.ids("SELECT RESOURCE_ID FROM UserResourceMapping WHERE LOGIN_ID = ?", loginId));
        Map<Long, Boolean> withinScope = new HashMap<>();
        for (Object[] member : HostDB.rows("SELECT m.GROUP_RESOURCE_ID, m.MEMBER_RESOURCE_ID FROM CustomGroupMemberRel m"
                + " JOIN Resource r ON r.RESOURCE_ID = m.GROUP_RESOURCE_ID WHERE r.CUSTOMER_ID = ?", customerId)) {
            Long group = ((Number) member[0]).longValue();
            boolean mine = own.contains(((Number) member[1]).longValue());
            withinScope.merge(group, mine, Boolean::logicalAnd);
        }
        List<Long> visible = new ArrayList<>();
        for (Long group : groups) {
            if (Boolean.TRUE.equals(withinScope.get(group))) {
                visible.add(group);
            }
        }
        return visible;
    }
}
