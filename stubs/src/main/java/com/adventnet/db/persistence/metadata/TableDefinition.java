// Stand-in for the host: a table's columns, primary key and generated key as the database describes them, written from the module's calls.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TableDefinition {

    private final Map<String, ColumnDefinition> columns;   // upper-cased name -> definition, in table order
    private final List<String> primaryKey;
    private final String generatedColumn;

    public TableDefinition(Map<String, ColumnDefinition> columns, List<String> primaryKey, String generatedColumn) {
        this.columns = columns;
        this.primaryKey = primaryKey;
        this.generatedColumn = generatedColumn;
    }

    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        return columns.get(columnName.toUpperCase(Locale.ROOT));
    }

    // Used by the persistence stand-in itself.
    public List<String> getColumnNames() {
        return new ArrayList<>(columns.keySet());
    }

    public List<String> getPrimaryKey() {
        return primaryKey;
    }

    /** The column whose value the database generates (AUTO_INCREMENT / IDENTITY), or null. */
    public String getGeneratedColumn() {
        return generatedColumn;
    }
}
