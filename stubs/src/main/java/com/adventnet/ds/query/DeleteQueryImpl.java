// Stand-in for the host: a DELETE from one table, turned into SQL by SQLBuilder, written from the module's calls.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class DeleteQueryImpl implements DeleteQuery {

    final String tableName;
    final List<Join> joins = new ArrayList<>();
    Criteria criteria;

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }
}
