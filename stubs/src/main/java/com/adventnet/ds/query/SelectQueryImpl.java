// Stand-in for the host: the select the module builds, turned into SQL by SQLBuilder, written from the module's calls.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

    final Table baseTable;
    List<Join> joins = new ArrayList<>();
    List<Column> selectColumns = new ArrayList<>();
    List<SortColumn> sortColumns = new ArrayList<>();
    Criteria criteria;
    GroupByClause groupByClause;
    Range range;
    boolean distinct;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public void addSelectColumns(List<Column> columns) {
        selectColumns.addAll(columns);
    }

    public List<Column> getSelectColumns() {
        return selectColumns;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public void addSortColumn(SortColumn sortColumn, int index) {
        sortColumns.add(index, sortColumn);
    }

    public void addSortColumns(List<SortColumn> sortColumns) {
        this.sortColumns.addAll(sortColumns);
    }

    public List<SortColumn> getSortColumns() {
        return sortColumns;
    }

    public void setGroupByClause(GroupByClause groupByClause) {
        this.groupByClause = groupByClause;
    }

    public GroupByClause getGroupByClause() {
        return groupByClause;
    }

    public void addGroupByColumn(Column column) {
        if (groupByClause == null) {
            groupByClause = new GroupByClause(new ArrayList<>());
        }
        groupByClause.columns.add(column);
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public List<Table> getTableList() {
        List<Table> tables = new ArrayList<>();
        tables.add(baseTable);
        for (Join join : joins) {
            if (!tables.contains(join.table1)) {
                tables.add(join.table1);
            }
            if (!tables.contains(join.table2)) {
                tables.add(join.table2);
            }
        }
        return tables;
    }

    // The copy has lists of its own, so adding to it leaves this query as it is.
    public Object clone() {
        try {
            SelectQueryImpl copy = (SelectQueryImpl) super.clone();
            copy.joins = new ArrayList<>(joins);
            copy.selectColumns = new ArrayList<>(selectColumns);
            copy.sortColumns = new ArrayList<>(sortColumns);
            copy.groupByClause = groupByClause == null ? null : new GroupByClause(groupByClause.columns);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
