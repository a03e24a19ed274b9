// Stand-in for the host: plain JDBC on the host's tables for the other stand-ins, values always bound as parameters.
package host;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The forms without a connection open and close one of their own and turn a database failure
 * into an IllegalStateException; the forms that take a connection leave the SQLException to
 * the caller.
 */
public final class HostDB {
    private HostDB() {
    }

    /** Every row of the query, each as its column values in order. */
    public static List<Object[]> rows(String sql, Object... params) {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            return rows(conn, sql, params);
        } catch (SQLException ex) {
            throw new IllegalStateException("Cannot read the host's tables: " + sql, ex);
        }
    }

    public static List<Object[]> rows(Connection conn, String sql, Object... params) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement ps = prepare(conn, sql, null, params);
             ResultSet rs = ps.executeQuery()) {
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[columns];
                for (int i = 0; i < columns; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** The first column of every row. */
    public static List<Object> column(String sql, Object... params) {
        List<Object> values = new ArrayList<>();
        for (Object[] row : rows(sql, params)) {
            values.add(row[0]);
        }
        return values;
    }

    /** The first column of every row as a Long (null stays null). */
    public static List<Long> ids(String sql, Object... params) {
        List<Long> ids = new ArrayList<>();
        for (Object value : column(sql, params)) {
            ids.add(value == null ? null : ((Number) value).longValue());
        }
        return ids;
    }

    /** The first column of the first row, or null when nothing matches. */
    public static Object single(String sql, Object... params) {
        List<Object[]> rows = rows(sql, params);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    /** Runs an INSERT, UPDATE or DELETE; answers how many rows it changed. */
    public static int execute(Connection conn, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = prepare(conn, sql, null, params)) {
            return ps.executeUpdate();
        }
    }

    /** Runs the UPDATE; when it changed no row, runs the INSERT instead. */
    public static void updateOrInsert(String update, Object[] updateParams, String insert, Object... insertParams) {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            if (execute(conn, update, updateParams) == 0) {
                execute(conn, insert, insertParams);
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Cannot write the host's tables: " + update, ex);
        }
    }

    /** Runs an INSERT of one row and answers the key the database generated in keyColumn. */
    public static Long insert(Connection conn, String sql, String keyColumn, Object... params) throws SQLException {
        try (PreparedStatement ps = prepare(conn, sql, keyColumn, params)) {
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                keys.next();
                return keys.getLong(1);
            }
        }
    }

    /** As many "?" as values, comma-separated, for an IN list of bound values. */
    public static String marks(int count) {
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    private static PreparedStatement prepare(Connection conn, String sql, String keyColumn, Object... params) throws SQLException {
        PreparedStatement ps = keyColumn == null ? conn.prepareStatement(sql) : conn.prepareStatement(sql, new String[]{keyColumn});
        try {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps;
        } catch (SQLException ex) {
            ps.close();
            throw ex;
        }
    }
}
