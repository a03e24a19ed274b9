// Stand-in for the host: the DataObject of the persistence stand-in, rows kept per table in the order they came, written from the module's calls.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SQLBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WritableDataObject implements DataObject {

    final Map<String, List<Row>> tables = new LinkedHashMap<>();   // upper-cased table -> rows

    List<Row> rows(String tableName) {
        return tables.getOrDefault(tableName.toUpperCase(Locale.ROOT), Collections.emptyList());
    }

    List<Row> allRows() {
        List<Row> all = new ArrayList<>();
        tables.values().forEach(all::addAll);
        return all;
    }

    public boolean isEmpty() {
        return allRows().isEmpty();
    }

    public boolean containsTable(String tableName) {
        return !rows(tableName).isEmpty();
    }

    public int size(String tableName) {
        return rows(tableName).size();
    }

    public void addRow(Row row) {
        if (find(row) == null) {
            append(row);
        }
    }

    void append(Row row) {
        tables.computeIfAbsent(row.tableName.toUpperCase(Locale.ROOT), t -> new ArrayList<>()).add(row);
    }

    /** A row of this object changed in place, or a row with the same primary key as one of them. */
    public void updateRow(Row row) throws DataAccessException {
        Row held = find(row);
        if (held == null) {
            throw new DataAccessException("No " + row.tableName + " row with that primary key to update");
        }
        if (held != row) {
            row.values.forEach((column, value) -> {
                if (!(value instanceof Row.GeneratedKey && ((Row.GeneratedKey) value).owner == row)) {
                    held.set(column, value);
                }
            });
        }
    }

    public Row getRow(String tableName) {
        List<Row> rows = rows(tableName);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Row getRow(String tableName, Criteria criteria) {
        Iterator<Row> rows = getRows(tableName, criteria);
        return rows.hasNext() ? rows.next() : null;
    }

    /** The first row holding every value the given row holds (placeholders of new keys aside). */
    public Row getRow(String tableName, Row condition) {
        Criteria criteria = criteriaOf(condition, condition.values.keySet());
        return criteria == null ? getRow(tableName) : getRow(tableName, criteria);
    }

    public Iterator<Row> getRows(String tableName) {
        return new ArrayList<>(rows(tableName)).iterator();
    }

    /** A column of another table held here is read from the row of that table this row refers to, or that refers to it. */
    public Iterator<Row> getRows(String tableName, Criteria criteria) {
        List<Row> matching = new ArrayList<>();
        for (Row row : rows(tableName)) {
            if (criteria == null || SQLBuilder.matches(criteria, (table, column) -> valueFor(row, table, column))) {
                matching.add(row);
            }
        }
        return matching.iterator();
    }

    private Object valueFor(Row row, String table, String column) {
        if (table != null && !table.equalsIgnoreCase(row.tableName)) {
            for (Row other : rows(table)) {
                if (refers(row, other) || refers(other, row)) {
                    return other.get(column);
                }
            }
        }
        return row.get(column);
    }

    // Whether the row holds the other row's primary key under the same column names.
    private static boolean refers(Row row, Row other) {
        List<String> key = keyOf(other.tableName);
        for (String column : key) {
            if (other.get(column) == null || SQLBuilder.resolve(row.get(column)) == null
                    || !SQLBuilder.matches(new Criteria(Column.getColumn(other.tableName, column), row.get(column), 0), other::get)) {
                return false;
            }
        }
        return !key.isEmpty();
    }

    public Row getFirstRow(String tableName) throws DataAccessException {
        Row row = getRow(tableName);
        if (row == null) {
            throw new DataAccessException("No " + tableName + " row in the DataObject");
        }
        return row;
    }

    public Object getFirstValue(String tableName, String columnName) {
        Row row = getRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    public Object getValue(String tableName, String columnName, Criteria criteria) {
        Row row = getRow(tableName, criteria);
        return row == null ? null : row.get(columnName);
    }

    /** Adds the other object's rows, leaving out rows this one already holds. */
    public void merge(DataObject dataObject) {
        for (Row row : ((WritableDataObject) dataObject).allRows()) {
            addRow(row);
        }
    }

    public void set(String tableName, String columnName, Object value) {
        for (Row row : rows(tableName)) {
            row.set(columnName, value);
        }
    }

    // The held row that is the given one, or has its primary key; rows read from the database
    // without their key count as the same when all their values are equal.
    Row find(Row row) {
        List<Row> rows = rows(row.tableName);
        if (rows.contains(row)) {
            return row;
        }
        List<String> key = keyOf(row.tableName);
        boolean keyKnown = !key.isEmpty();
        for (String column : key) {
            keyKnown &= row.get(column) != null && !(row.get(column) instanceof Row.GeneratedKey);
        }
        Criteria criteria = keyKnown ? criteriaOf(row, key) : null;
        for (Row held : rows) {
            if (criteria != null ? SQLBuilder.matches(criteria, held::get)
                    : row.stored && held.stored && held.values.equals(row.values)) {
                return held;
            }
        }
        return null;
    }

    // The primary key, none for a table the database does not hold (a DataObject kept in memory).
    static List<String> keyOf(String tableName) {
        try {
            return MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey();
        } catch (DataAccessException e) {
            return Collections.emptyList();
        }
    }

    // Equality on the given columns of the row, leaving out placeholders of keys not generated
    // yet; null when nothing is left.
    static Criteria criteriaOf(Row row, Iterable<String> columns) {
        Criteria criteria = null;
        for (String column : columns) {
            Object value = row.get(column);
            if (!(value instanceof Row.GeneratedKey)) {
                Criteria equal = new Criteria(Column.getColumn(row.tableName, column), value, 0);
                criteria = criteria == null ? equal : criteria.and(equal);
            }
        }
        return criteria;
    }

    /** {"Table": [{"COLUMN": value, ...}, ...], ...} */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        for (List<Row> rows : tables.values()) {
            JSONArray array = new JSONArray();
            for (Row row : rows) {
                JSONObject object = new JSONObject();
                row.values.forEach((column, value) -> {
                    Object known = SQLBuilder.resolve(value);
                    object.put(column, known == null ? JSONObject.NULL : known instanceof Row.GeneratedKey ? known.toString() : known);
                });
                array.put(object);
            }
            if (!rows.isEmpty()) {
                json.put(rows.get(0).tableName, array);
            }
        }
        return json.toString();
    }
}
