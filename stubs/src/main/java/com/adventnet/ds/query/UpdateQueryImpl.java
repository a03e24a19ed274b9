// Stand-in for the host: an UPDATE of one table, turned into SQL by SQLBuilder, written from the module's calls.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {

    final String tableName;
    final Map<String, Object> updateColumns = new LinkedHashMap<>();
    final List<Join> joins = new ArrayList<>();
    Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }
}
