// Stand-in for the host: narrows a query to the computers the security add-ons manage (SecurityManagedResource) on the given platforms (Computer.OS_PLATFORM), written from the module's calls.
package com.me.smp.common.dataprovider;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;

public class SecurityComputerQueryProvider {
    private static final SecurityComputerQueryProvider INSTANCE = new SecurityComputerQueryProvider();

    public static SecurityComputerQueryProvider getInstance() {
        return INSTANCE;
    }

    /**
     * The query is changed in place (and returned): from its computer table (ManagedComputer,
     * else Computer, Resource or SecurityManagedResource) SecurityManagedResource and Computer are
     * joined where missing, and Computer.OS_PLATFORM must be one of the platforms. A query with
     * none of these tables is left as it is.
     */
    public SelectQuery getSecurityManagedComputerQuery(SelectQuery query, Integer[] platforms) {
        Table base = find(query, "ManagedComputer");
        base = base != null ? base : find(query, "Computer");
        base = base != null ? base : find(query, "Resource");
        base = base != null ? base : find(query, "SecurityManagedResource");
        if (base == null) {
            return query;
        }
        if (find(query, "SecurityManagedResource") == null) {
            query.addJoin(new Join(base, Table.getTable("SecurityManagedResource"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        }
        Table computer = find(query, "Computer");
        if (computer == null) {
            computer = Table.getTable("Computer");
            query.addJoin(new Join(base, computer, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        }
        Criteria platform = new Criteria(Column.getColumn(computer.getTableAlias(), "OS_PLATFORM"), platforms, QueryConstants.IN);
        query.setCriteria(query.getCriteria() == null ? platform : query.getCriteria().and(platform));
        return query;
    }

    private static Table find(SelectQuery query, String tableName) {
        for (Table table : query.getTableList()) {
            if (tableName.equalsIgnoreCase(table.getTableName())) {
                return table;
            }
        }
        return null;
    }
}
