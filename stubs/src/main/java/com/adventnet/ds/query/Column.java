// Stand-in for the host: a column, aggregate, function or arithmetic of a query, written from the module's calls.
package com.adventnet.ds.query;

public class Column {

    final String tableAlias;
    final String columnName;   // "*" for all columns of the table (or of every table when tableAlias is null)
    String columnAlias;
    String function;           // COUNT, MAX, DISTINCT, an operation, or a function name; null for a plain column
    Object[] arguments;        // the operands of the function: Columns or values
    int type;                  // java.sql.Types code the caller reads the value as; H2 types the expression itself
    String dataType;

    public Column(String tableAlias, String columnName) {
        this(tableAlias, columnName, columnName);
    }

    public Column(String tableAlias, String columnName, String columnAlias) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.columnAlias = columnAlias;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        return new Column(tableAlias, columnName, columnAlias);
    }

    private static Column expression(String function, Object... arguments) {
        Column column = new Column(null, null, null);
        column.function = function;
        column.arguments = arguments;
        return column;
    }

    public Column count() {
        return expression("COUNT", this);
    }

    public Column maximum() {
        return expression("MAX", this);
    }

    public Column distinct() {
        return expression("DISTINCT", this);
    }

    public static Column createFunction(String functionName, Object[] arguments) {
        return expression(functionName, arguments);
    }

    public static Column createOperation(Operation.operationType operation, Object left, Object right) {
        return expression(operation.name(), left, right);
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
