// Stand-in for the host: custom group lists as a technician is allowed to see them, written from the module's calls.
package com.me.dc.customgroup.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CustomGroupCoreUtil {

    private static final CustomGroupCoreUtil INSTANCE = new CustomGroupCoreUtil();

    public static CustomGroupCoreUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The Resource and CustomGroup rows of the groups of the given GROUP_TYPE whose name contains
     * searchText (any case; blank matches all) and that lie within the login's scope: the group
     * has members and every member is a computer mapped to the login (UserResourceMapping).
     */
    public DataObject getCustomGroupListDOWithinTechScopeForScopedUser(String searchText, int groupType, Long loginId, Long userId) throws Exception {
        DataObject groupDO = SyMUtil.getPersistence().get(groupQuery(searchText, groupType, null));
        List<Long> groupIDs = values(groupDO.getRows("CustomGroup"), "RESOURCE_ID");
        if (groupIDs.isEmpty()) {
            return groupDO;
        }
        Set<Long> scope = new HashSet<>(values(DataAccess.get("UserResourceMapping",
                new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL))
                .getRows("UserResourceMapping"), "RESOURCE_ID"));
        Map<Long, List<Long>> members = new HashMap<>();
        Iterator memberRows = DataAccess.get("CustomGroupMemberRel",
                new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupIDs.toArray(), QueryConstants.IN))
                .getRows("CustomGroupMemberRel");
        while (memberRows.hasNext()) {
            Row row = (Row) memberRows.next();
            members.computeIfAbsent((Long) row.get("GROUP_RESOURCE_ID"), id -> new ArrayList<>()).add((Long) row.get("MEMBER_RESOURCE_ID"));
        }
        List<Long> inScope = new ArrayList<>();
        for (Long groupID : groupIDs) {
            List<Long> groupMembers = members.get(groupID);
            if (groupMembers != null && scope.containsAll(groupMembers)) {
                inScope.add(groupID);
            }
        }
        if (inScope.size() == groupIDs.size()) {
            return groupDO;
        }
        return inScope.isEmpty() ? new WritableDataObject() : SyMUtil.getPersistence().get(groupQuery(searchText, groupType, inScope));
    }

    private static SelectQuery groupQuery(String searchText, int groupType, List<Long> groupIDs) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        query.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Resource", "*"));
        query.addSelectColumn(Column.getColumn("CustomGroup", "*"));
        Criteria criteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), groupType, QueryConstants.EQUAL);
        if (searchText != null && !searchText.trim().isEmpty()) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "NAME"), searchText.trim(), QueryConstants.CONTAINS, true));
        }
        if (groupIDs != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), groupIDs.toArray(), QueryConstants.IN));
        }
        query.setCriteria(criteria);
        return query;
    }

    private static List<Long> values(Iterator rows, String column) {
        List<Long> values = new ArrayList<>();
        while (rows.hasNext()) {
            values.add((Long) ((Row) rows.next()).get(column));
        }
        return values;
    }
}
