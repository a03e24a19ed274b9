// Stand-in for the host: JDBC connections to the H2 database of -Ddb.url and selects read as a DataSet, written from the module's calls.
package com.adventnet.db.api;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SQLBuilder;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.me.smp.common.util.SMPTransactionUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class RelationalAPI {

    private static final RelationalAPI INSTANCE = new RelationalAPI();

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    /**
     * A new connection; the caller closes it. While a unit of work is open on this thread
     * (SMPTransactionUtil), the unit's connection instead, on which commit, rollback, auto-commit
     * and close are left to the unit.
     */
    public Connection getConnection() throws SQLException {
        Connection unit = SMPTransactionUtil.getThreadConnection();
        if (unit == null) {
            return DriverManager.getConnection(System.getProperty("db.url"));
        }
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "close":
                case "commit":
                case "rollback":
                case "setAutoCommit":
                    return null;
                default:
                    try {
                        return method.invoke(unit, args);
                    } catch (InvocationTargetException ex) {
                        throw ex.getCause();
                    }
            }
        });
    }

    /** Runs the select on the caller's connection; closing the DataSet closes its statement. */
    public DataSet executeQuery(SelectQuery query, Connection connection) throws SQLException, DataAccessException {
        PreparedStatement statement = SQLBuilder.select(query, false).prepare(connection);
        try {
            return new DataSet(statement);
        } catch (SQLException e) {
            statement.close();
            throw e;
        }
    }

    /** The SQL text of the select, parameters shown as '?'. */
    public String getSelectSQL(SelectQuery query) throws DataAccessException {
        return SQLBuilder.select(query, false).sql.toString();
    }
}
