// Stand-in for the host: reads rows into DataObjects and writes them back, and runs update and delete queries, on the H2 database; written from the module's calls.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SQLBuilder;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class DataAccess {

    public static DataObject constructDataObject() {
        return new WritableDataObject();
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        query.setCriteria(criteria);
        return get(query);
    }

    /**
     * Each table of the select gives its own rows, one per primary key (or per set of values
     * when the key is not selected); a left-joined table that found nothing gives none.
     * Expressions such as counts are not kept.
     */
    public static DataObject get(SelectQuery query) throws DataAccessException {
        SQLBuilder select = SQLBuilder.select(query, true);
        WritableDataObject dataObject = new WritableDataObject();
        Set<List<Object>> seen = new HashSet<>();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = select.prepare(connection);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                Map<String, Row> rowsByAlias = new LinkedHashMap<>();
                for (int i = 0; i < select.rowColumns.size(); i++) {
                    String[] column = select.rowColumns.get(i);
                    if (column != null) {
                        Row row = rowsByAlias.computeIfAbsent(column[0].toUpperCase(Locale.ROOT), alias -> new Row(column[1], true));
                        row.values.put(column[2].toUpperCase(Locale.ROOT), resultSet.getObject(i + 1));
                    }
                }
                for (Row row : rowsByAlias.values()) {
                    if (row.values.values().stream().anyMatch(Objects::nonNull) && seen.add(identity(row))) {
                        dataObject.append(row);
                    }
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException("Select failed: " + select.sql, e);
        }
        return dataObject;
    }

    // The table with the row's primary key, or with all its values when the key was not selected.
    private static List<Object> identity(Row row) {
        List<Object> identity = new ArrayList<>();
        identity.add(row.tableName.toUpperCase(Locale.ROOT));
        List<String> key = WritableDataObject.keyOf(row.tableName);
        boolean keySelected = !key.isEmpty();
        for (String column : key) {
            keySelected &= row.values.get(column) != null;
        }
        if (keySelected) {
            key.forEach(column -> identity.add(row.values.get(column)));
        } else {
            identity.addAll(row.values.values());
        }
        return identity;
    }

    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return save(dataObject);
    }

    public static DataObject update(DataObject dataObject) throws DataAccessException {
        return save(dataObject);
    }

    public static int update(UpdateQuery query) throws DataAccessException {
        return execute(SQLBuilder.update(query));
    }

    public static int delete(DeleteQuery query) throws DataAccessException {
        return execute(SQLBuilder.delete(query));
    }

    /** Deletes the rows of the criteria's (first) table that meet it. */
    public static int delete(Criteria criteria) throws DataAccessException {
        DeleteQuery query = new DeleteQueryImpl(SQLBuilder.tableOf(criteria));
        query.setCriteria(criteria);
        return delete(query);
    }

    private static int execute(SQLBuilder builder) throws DataAccessException {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = builder.prepare(connection)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new DataAccessException("Statement failed: " + builder.sql, e);
        }
    }

    /**
     * Carries the object's changes to the database in one transaction: new rows are inserted,
     * a row whose columns take another row's generated key only after that row; rows read from
     * the database and changed since are updated by primary key. Afterwards every placeholder
     * in the object holds its generated key.
     */
    private static DataObject save(DataObject dataObject) throws DataAccessException {
        WritableDataObject rows = (WritableDataObject) dataObject;
        List<Row> inserted = new ArrayList<>();
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            connection.setAutoCommit(false);
            try {
                List<Row> waiting = new ArrayList<>();
                for (Row row : rows.allRows()) {
                    if (!row.stored) {
                        waiting.add(row);
                    }
                }
                while (!waiting.isEmpty()) {
                    boolean progress = false;
                    for (Iterator<Row> it = waiting.iterator(); it.hasNext(); ) {
                        Row row = it.next();
                        if (!waitsForKey(row)) {
                            insert(connection, row);
                            inserted.add(row);
                            it.remove();
                            progress = true;
                        }
                    }
                    if (!progress) {
                        throw new DataAccessException("Rows wait for generated keys of rows that are not saved: " + waiting);
                    }
                }
                for (Row row : rows.allRows()) {
                    if (row.stored && !row.changed.isEmpty()) {
                        update(connection, row);
                    }
                }
                connection.commit();
            } catch (SQLException | DataAccessException | RuntimeException e) {
                connection.rollback();
                for (Row row : inserted) {   // the keys given out were rolled back too
                    row.values.values().stream().filter(v -> v instanceof Row.GeneratedKey && ((Row.GeneratedKey) v).owner == row)
                            .forEach(v -> ((Row.GeneratedKey) v).value = null);
                }
                throw e;
            }
        } catch (SQLException e) {
            throw new DataAccessException("Saving the DataObject failed", e);
        }
        for (Row row : rows.allRows()) {
            row.stored = true;
            row.changed.clear();
            row.values.replaceAll((column, value) -> SQLBuilder.resolve(value));
        }
        return dataObject;
    }

    private static boolean waitsForKey(Row row) {
        for (Object value : row.values.values()) {
            if (value instanceof Row.GeneratedKey && ((Row.GeneratedKey) value).owner != row && ((Row.GeneratedKey) value).value == null) {
                return true;
            }
        }
        return false;
    }

    private static void insert(Connection connection, Row row) throws SQLException, DataAccessException {
        String generated = MetaDataUtil.getTableDefinitionByName(row.tableName).getGeneratedColumn();
        Row.GeneratedKey ownKey = null;
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> entry : row.values.entrySet()) {
            Object value = SQLBuilder.resolve(entry.getValue());
            if (value instanceof Row.GeneratedKey) {
                ownKey = (Row.GeneratedKey) value;   // the database fills this column
                continue;
            }
            columns.add(SQLBuilder.name(entry.getKey()));
            values.add(value);
        }
        String sql = "INSERT INTO " + SQLBuilder.name(row.tableName) + (columns.isEmpty() ? " DEFAULT VALUES"
                : " (" + String.join(", ", columns) + ") VALUES (" + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")");
        try (PreparedStatement statement = ownKey != null && generated != null
                ? connection.prepareStatement(sql, new String[]{generated}) : connection.prepareStatement(sql)) {
            for (int i = 0; i < values.size(); i++) {
                statement.setObject(i + 1, values.get(i));
            }
            statement.executeUpdate();
            if (ownKey != null) {
                try (ResultSet keys = statement.getGeneratedKeys()) {
                    if (!keys.next()) {
                        throw new DataAccessException("No key generated for the new " + row.tableName + " row");
                    }
                    ownKey.value = keys.getObject(1);
                }
            }
        }
    }

    private static void update(Connection connection, Row row) throws SQLException, DataAccessException {
        TableDefinition definition = MetaDataUtil.getTableDefinitionByName(row.tableName);
        if (definition.getPrimaryKey().isEmpty()) {
            throw new DataAccessException("Table " + row.tableName + " has no primary key to update a row by");
        }
        List<String> assignments = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String column : row.changed) {
            assignments.add(SQLBuilder.name(column) + " = ?");
            values.add(row.get(column));
        }
        List<String> conditions = new ArrayList<>();
        for (String column : definition.getPrimaryKey()) {
            conditions.add(SQLBuilder.name(column) + " = ?");
            values.add(row.get(column));
        }
        String sql = "UPDATE " + SQLBuilder.name(row.tableName) + " SET " + String.join(", ", assignments)
                + " WHERE " + String.join(" AND ", conditions);
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.size(); i++) {
                statement.setObject(i + 1, values.get(i));
            }
            statement.executeUpdate();
        }
    }
}
