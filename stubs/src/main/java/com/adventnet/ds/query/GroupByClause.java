// Stand-in for the host: a GROUP BY over the columns given, written from the module's calls.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class GroupByClause {

    // A copy: columns the query selects later are not grouped by.
    final List<Column> columns;

    public GroupByClause(List<Column> columns) {
        this.columns = new ArrayList<>(columns);
    }
}
