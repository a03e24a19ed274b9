// Stand-in for the host: a select built from tables, joins, columns and criteria, written from the module's calls.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Cloneable {

    void addJoin(Join join);

    void addSelectColumn(Column column);

    void addSelectColumns(List<Column> columns);

    List<Column> getSelectColumns();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addSortColumn(SortColumn sortColumn);

    void addSortColumn(SortColumn sortColumn, int index);

    void addSortColumns(List<SortColumn> sortColumns);

    List<SortColumn> getSortColumns();

    void setGroupByClause(GroupByClause groupByClause);

    GroupByClause getGroupByClause();

    void addGroupByColumn(Column column);

    void setRange(Range range);

    void setDistinct(boolean distinct);

    List<Table> getTableList();

    Object clone();
}
