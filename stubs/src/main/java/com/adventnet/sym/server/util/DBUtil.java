// Stand-in for the host: row counts run through the persistence layer, written from the module's calls.
package com.adventnet.sym.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.sql.Connection;
import java.util.Iterator;

public class DBUtil {

    /** The first value of the query's first row, the query selecting a count itself; 0 without rows. */
    public static int getRecordCount(SelectQuery countQuery) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            DataSet ds = RelationalAPI.getInstance().executeQuery(countQuery, conn);
            try {
                return ds.next() && ds.getValue(1) != null ? ((Number) ds.getValue(1)).intValue() : 0;
            } finally {
                ds.close();
            }
        }
    }

    /** The number of the table's rows (non-null values of the column) that match the criteria. */
    public static int getRecordCount(String tableName, String columnName, Criteria criteria) throws Exception {
        return getRecordCount(tableQuery(tableName, criteria), tableName, columnName);
    }

    /** The number of the column's non-null values over the rows the query finds, joins included. */
    public static int getRecordCount(SelectQuery query, String tableName, String columnName) throws Exception {
        SelectQuery countQuery = (SelectQuery) query.clone();
        countQuery.addSelectColumn(Column.getColumn(tableName, columnName).count());
        return getRecordCount(countQuery);
    }

    /** The number of distinct values of the column over the table's rows that match the criteria. */
    public static int getRecordActualCount(String tableName, String columnName, Criteria criteria) throws Exception {
        return getRecordActualCount(tableQuery(tableName, criteria), tableName, columnName);
    }

    /** The number of distinct values of the column over the rows the query finds, so rows repeated by joins count once. */
    public static int getRecordActualCount(SelectQuery query, String tableName, String columnName) throws Exception {
        SelectQuery countQuery = (SelectQuery) query.clone();
        countQuery.addSelectColumn(Column.getColumn(tableName, columnName).distinct().count());
        return getRecordCount(countQuery);
    }

    public static int getIteratorSize(Iterator iterator) {
        int size = 0;
        while (iterator.hasNext()) {
            iterator.next();
            size++;
        }
        return size;
    }

    private static SelectQuery tableQuery(String tableName, Criteria criteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.setCriteria(criteria);
        return query;
    }
}
