// Stand-in for the host: a sub-select used in a Criteria, written from the module's calls.
package com.adventnet.ds.query;

public class DerivedColumn extends Column {

    final SelectQuery subQuery;

    public DerivedColumn(String alias, SelectQuery subQuery) {
        super(null, null, alias);
        this.subQuery = subQuery;
    }
}
