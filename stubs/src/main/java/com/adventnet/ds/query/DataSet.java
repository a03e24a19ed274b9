// Stand-in for the host: the rows of a select, read by column alias or position, written from the module's calls.
package com.adventnet.ds.query;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DataSet {

    private final PreparedStatement statement;
    private final ResultSet resultSet;
    private final Map<String, Integer> labels = new HashMap<>();   // upper-cased alias -> position

    public DataSet(PreparedStatement statement) throws SQLException {
        this.statement = statement;
        this.resultSet = statement.executeQuery();
        ResultSetMetaData metaData = resultSet.getMetaData();
        for (int i = metaData.getColumnCount(); i >= 1; i--) {   // the first of equal aliases wins
            labels.put(metaData.getColumnLabel(i).toUpperCase(Locale.ROOT), i);
        }
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public Object getValue(int position) throws SQLException {
        return resultSet.getObject(position);
    }

    public Object getValue(String columnAlias) throws SQLException {
        Integer position = labels.get(columnAlias.toUpperCase(Locale.ROOT));
        if (position == null) {
            throw new SQLException("No column " + columnAlias + " in the result");
        }
        return resultSet.getObject(position);
    }

    public String getString(String columnAlias) throws SQLException {
        Object value = getValue(columnAlias);
        return value == null ? null : value.toString();
    }

    public Long getLong(String columnAlias) throws SQLException {
        Object value = getValue(columnAlias);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    public void close() throws SQLException {
        resultSet.close();
        statement.close();
    }
}
