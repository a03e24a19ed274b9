// Stand-in for the host: a sub-select used as a table under its alias, written from the module's calls.
package com.adventnet.ds.query;

public class DerivedTable extends Table {

    final SelectQuery subQuery;

    public DerivedTable(String alias, SelectQuery subQuery) {
        super(alias, alias);
        this.subQuery = subQuery;
    }

    // Used by the host's meta-query retriever stand-in.
    public SelectQuery getSubQuery() {
        return subQuery;
    }
}
