// Stand-in for the host: an UPDATE of one table, written from the module's calls.
package com.adventnet.ds.query;

public interface UpdateQuery {

    void setUpdateColumn(String columnName, Object value);

    void setCriteria(Criteria criteria);

    void addJoin(Join join);
}
