// Stand-in for the host: a DELETE from one table, written from the module's calls.
package com.adventnet.ds.query;

public interface DeleteQuery {

    void setCriteria(Criteria criteria);

    void addJoin(Join join);
}
