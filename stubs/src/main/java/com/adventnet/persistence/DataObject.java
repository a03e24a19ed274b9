// Stand-in for the host: rows of several tables held together, read and changed in memory, written from the module's calls.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;

public interface DataObject {

    boolean isEmpty();

    boolean containsTable(String tableName);

    int size(String tableName);

    void addRow(Row row) throws DataAccessException;

    void updateRow(Row row) throws DataAccessException;

    Row getRow(String tableName) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    Row getRow(String tableName, Row condition) throws DataAccessException;

    Iterator<Row> getRows(String tableName) throws DataAccessException;

    Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException;

    Row getFirstRow(String tableName) throws DataAccessException;

    Object getFirstValue(String tableName, String columnName) throws DataAccessException;

    Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException;

    void merge(DataObject dataObject) throws DataAccessException;

    void set(String tableName, String columnName, Object value) throws DataAccessException;
}
