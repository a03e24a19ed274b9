/*
 * Narrows a resource query so it returns only managed computers that are security-managed and on
 * the requested OS platform. getResourceQuery changes the given query in place and returns it. A
 * query without ManagedComputer in its table list comes back unchanged.
 */
package com.me.smp.applicationcontrol.core.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.smp.common.util.AddonSpecificQueryProvider;

import java.util.List;
import java.util.logging.Logger;

public class AppCtrlSpecificQueryProvider implements AddonSpecificQueryProvider {
    private static Logger apiLogger = Logger.getLogger("AppCtrlLogger");

    @Override
    public SelectQuery getResourceQuery(SelectQuery selectQuery, Integer platformId) throws DCAPIException {
        List<Table> tableList = selectQuery.getTableList();
        // Each table's presence is tested through the query's table list, so a table already in
        // the query is not joined a second time.
        boolean managedResourceTableCheck = tableList.contains(new Table("ManagedComputer"));
        boolean securityManagedResourceTableCheck = tableList.contains(new Table("SecurityManagedResource"));
        boolean computerTableCheck = (tableList.contains(new Table("Computer")));
        Criteria platformCriteria;
        Join managedDeviceJoin;

        if (managedResourceTableCheck) {
            if (!securityManagedResourceTableCheck) {
                managedDeviceJoin = new Join("ManagedComputer", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                selectQuery.addJoin(managedDeviceJoin);
            }
            // Default to platform 1 when no platform is given
            platformId = (platformId == null || platformId == -1) ? 1 : platformId;
            platformCriteria = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platformId, QueryConstants.EQUAL);

            // If Computer is absent, the platform filter joins the RESOURCE_ID match as the
            // condition of a new inner join. If Computer is present, the filter is ANDed into the
            // WHERE criteria, or becomes them when none exist. For example, a null platformId with
            // no Computer table joins Computer on OS_PLATFORM = 1.
            if (!computerTableCheck) {
                platformCriteria = platformCriteria.and(new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Column.getColumn("Computer", "RESOURCE_ID"), QueryConstants.EQUAL));
                managedDeviceJoin = new Join("ManagedComputer", "Computer", platformCriteria, Join.INNER_JOIN);
                selectQuery.addJoin(managedDeviceJoin);
            } else {
                selectQuery.setCriteria(selectQuery.getCriteria() != null ? selectQuery.getCriteria().and(platformCriteria) : platformCriteria);
            }
        }
        return selectQuery;
    }
}
