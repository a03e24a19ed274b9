// Stand-in for the host: a WHERE / ON condition, combined with and / or, written from the module's calls.
package com.adventnet.ds.query;

public class Criteria {

    // A leaf compares column with value (a value, an array or collection, or another Column)
    // by comparator, one of the codes SQLBuilder knows.
    Column column;
    Object value;
    int comparator;
    boolean ignoreCase;
    // A node joins left and right with AND or OR.
    Criteria left;
    Criteria right;
    String operator;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, false);
    }

    // The fourth argument asks for a comparison that ignores case, as the module's comments
    // read it ("case-insensitive" lookups pass true, the case-sensitive hash match passes none).
    public Criteria(Column column, Object value, int comparator, boolean ignoreCase) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.ignoreCase = ignoreCase;
    }

    // A condition on a sub-select alone (comparator 25: no row of it exists).
    public Criteria(Column column, int comparator) {
        this(column, null, comparator);
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Criteria and(Criteria other) {
        return other == null ? this : new Criteria(this, "AND", other);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria or(Criteria other) {
        return other == null ? this : new Criteria(this, "OR", other);
    }
}
