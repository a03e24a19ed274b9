// Stand-in for the host: an ORDER BY entry, written from the module's calls.
package com.adventnet.ds.query;

public class SortColumn {

    final Column column;
    final boolean ascending;

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    public SortColumn(String tableAlias, String columnName, boolean ascending) {
        this(new Column(tableAlias, columnName), ascending);
    }
}
