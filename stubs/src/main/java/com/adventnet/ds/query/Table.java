// Stand-in for the host: a table of a query, optionally under an alias, written from the module's calls.
package com.adventnet.ds.query;

import java.util.Objects;

public class Table {

    final String tableName;
    final String tableAlias;

    public Table(String tableName) {
        this(tableName, tableName);
    }

    public Table(String tableName, String tableAlias) {
        this.tableName = tableName;
        this.tableAlias = tableAlias == null ? tableName : tableAlias;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public static Table getTable(String tableName, String tableAlias) {
        return new Table(tableName, tableAlias);
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Table && ((Table) o).tableName.equalsIgnoreCase(tableName)
                && ((Table) o).tableAlias.equalsIgnoreCase(tableAlias);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableName.toUpperCase(), tableAlias.toUpperCase());
    }
}
