// Stand-in for the host: the rows of a select read at once on a connection of its own, written from the module's calls.
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DMDataSetWrapper {

    private final List<Map<String, Object>> rows = new ArrayList<>();   // upper-cased alias -> value
    private int position = -1;

    public static DMDataSetWrapper executeQuery(SelectQuery query) throws Exception {
        DMDataSetWrapper wrapper = new DMDataSetWrapper();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = SQLBuilder.select(query, false).prepare(connection);
             ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            while (resultSet.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = metaData.getColumnCount(); i >= 1; i--) {   // the first of equal aliases wins
                    row.put(metaData.getColumnLabel(i).toUpperCase(Locale.ROOT), resultSet.getObject(i));
                }
                wrapper.rows.add(row);
            }
        }
        return wrapper;
    }

    public boolean next() {
        return ++position < rows.size();
    }

    public Object getValue(String columnAlias) throws SQLException {
        Map<String, Object> row = rows.get(position);
        String key = columnAlias.toUpperCase(Locale.ROOT);
        if (!row.containsKey(key)) {
            throw new SQLException("No column " + columnAlias + " in the result");
        }
        return row.get(key);
    }

    public void close() {
        rows.clear();
    }
}
