// Stand-in for the host: a join of two tables on column pairs or on a Criteria, written from the module's calls.
package com.adventnet.ds.query;

public class Join {

    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    final Table table1;
    final Table table2;
    final String[] columns1;
    final String[] columns2;
    final Criteria criteria;
    final int joinType;

    private Join(Table table1, Table table2, String[] columns1, String[] columns2, Criteria criteria, int joinType) {
        this.table1 = table1;
        this.table2 = table2;
        this.columns1 = columns1;
        this.columns2 = columns2;
        this.criteria = criteria;
        this.joinType = joinType;
    }

    public Join(String table1, String table2, String[] columns1, String[] columns2, int joinType) {
        this(new Table(table1), new Table(table2), columns1, columns2, null, joinType);
    }

    public Join(String table1, String table2, String[] columns1, String[] columns2, String alias1, String alias2, int joinType) {
        this(new Table(table1, alias1), new Table(table2, alias2), columns1, columns2, null, joinType);
    }

    public Join(Table table1, Table table2, String[] columns1, String[] columns2, int joinType) {
        this(table1, table2, columns1, columns2, null, joinType);
    }

    public Join(String table1, String table2, Criteria criteria, int joinType) {
        this(new Table(table1), new Table(table2), null, null, criteria, joinType);
    }

    public Join(Table table1, Table table2, Criteria criteria, int joinType) {
        this(table1, table2, null, null, criteria, joinType);
    }
}
