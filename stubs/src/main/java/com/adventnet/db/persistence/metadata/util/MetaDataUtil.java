// Stand-in for the host: table definitions read once per table from the H2 database's JDBC metadata, written from the module's calls.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.DataAccessException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class MetaDataUtil {

    // Keyed by database URL and table, so tests with databases of their own do not mix.
    private static final Map<String, TableDefinition> DEFINITIONS = new ConcurrentHashMap<>();

    public static TableDefinition getTableDefinitionByName(String tableName) throws DataAccessException {
        String table = tableName.toUpperCase(Locale.ROOT);
        String key = System.getProperty("db.url") + "|" + table;
        TableDefinition definition = DEFINITIONS.get(key);
        if (definition != null) {
            return definition;
        }
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            String schema = connection.getSchema();
            Map<String, ColumnDefinition> columns = new LinkedHashMap<>();
            String generated = null;
            try (ResultSet rs = metaData.getColumns(null, schema, table, null)) {
                while (rs.next()) {
                    columns.put(rs.getString("COLUMN_NAME"), new ColumnDefinition(rs.getInt("COLUMN_SIZE"), defaultValue(rs.getString("COLUMN_DEF"), rs.getInt("DATA_TYPE"))));
                    if ("YES".equals(rs.getString("IS_AUTOINCREMENT"))) {
                        generated = rs.getString("COLUMN_NAME");
                    }
                }
            }
            if (columns.isEmpty()) {
                throw new DataAccessException("No table " + tableName + " in the database");
            }
            Map<Integer, String> keyColumns = new TreeMap<>();
            try (ResultSet rs = metaData.getPrimaryKeys(null, schema, table)) {
                while (rs.next()) {
                    keyColumns.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
                }
            }
            List<String> primaryKey = new ArrayList<>(keyColumns.values());
            definition = new TableDefinition(columns, primaryKey, generated);
        } catch (SQLException e) {
            throw new DataAccessException("Cannot read the definition of " + tableName, e);
        }
        DEFINITIONS.put(key, definition);
        return definition;
    }

    // A declared default as the value the column reads back as: a quoted text, or a whole number
    // for an INTEGER column. Anything else is left to the database.
    private static Object defaultValue(String declared, int sqlType) {
        if (declared == null) {
            return null;
        }
        if (declared.startsWith("'") && declared.endsWith("'")) {
            return declared.substring(1, declared.length() - 1).replace("''", "'");
        }
        return sqlType == Types.INTEGER ? Integer.valueOf(declared) : null;
    }
}
