// Stand-in for the host: turns the query objects into H2 SQL with bound parameters, and matches a Criteria against a row in memory.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccessException;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Identifiers are written upper-cased and double-quoted ("ACPVENDORDETAILS"."VENDOR_NAME"), which
 * is what H2 makes of the unquoted names of the DDL; aliases with dots keep working that way.
 * Comparators: 0 =, 1 <>, 4 >, 5 >=, 7 <=, 8 IN, 9 NOT IN, 12 contains, 25 no row of the
 * sub-select exists. A null value with 0 / 1 is IS NULL / IS NOT NULL; an array or collection
 * with 0 / 1 is IN / NOT IN. A Range's start counts rows from 1, and 0 is the first row too
 * (AppCtrlCGResourceUtil pages its in-memory list the same way); its number of rows 0 (or less)
 * means no limit.
 * A value that stands for another until it is known (the generated key of a new Row) is a
 * Supplier whose get() gives the value, or null while it is not yet known.
 */
public final class SQLBuilder {

    public final StringBuilder sql = new StringBuilder();
    public final List<Object> params = new ArrayList<>();
    /** For a select read into rows: per result column {table alias, table name, column}, null for an expression. */
    public final List<String[]> rowColumns = new ArrayList<>();

    public static String name(String identifier) {
        return '"' + identifier.toUpperCase(Locale.ROOT) + '"';
    }

    public static Object resolve(Object value) {
        Object known = value instanceof Supplier ? ((Supplier<?>) value).get() : null;
        return known != null ? known : value;
    }

    public static SQLBuilder select(SelectQuery query, boolean forRows) throws DataAccessException {
        SQLBuilder builder = new SQLBuilder();
        builder.select((SelectQueryImpl) query, forRows);
        return builder;
    }

    public static SQLBuilder update(UpdateQuery query) throws DataAccessException {
        UpdateQueryImpl update = (UpdateQueryImpl) query;
        SQLBuilder builder = new SQLBuilder();
        builder.sql.append("UPDATE ").append(name(update.tableName)).append(" SET ");
        String separator = "";
        for (Map.Entry<String, Object> entry : update.updateColumns.entrySet()) {
            builder.sql.append(separator).append(name(entry.getKey())).append(" = ");
            builder.expression(entry.getValue());
            separator = ", ";
        }
        builder.where(update.tableName, update.joins, update.criteria);
        return builder;
    }

    public static SQLBuilder delete(DeleteQuery query) throws DataAccessException {
        DeleteQueryImpl delete = (DeleteQueryImpl) query;
        SQLBuilder builder = new SQLBuilder();
        builder.sql.append("DELETE FROM ").append(name(delete.tableName));
        builder.where(delete.tableName, delete.joins, delete.criteria);
        return builder;
    }

    /** The table the first column of the criteria names. */
    public static String tableOf(Criteria criteria) {
        return criteria.operator != null ? tableOf(criteria.left) : criteria.column.tableAlias;
    }

    public PreparedStatement prepare(Connection connection) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql.toString());
        for (int i = 0; i < params.size(); i++) {
            Object value = resolve(params.get(i));
            statement.setObject(i + 1, value instanceof Supplier ? null : value);
        }
        return statement;
    }

    // UPDATE and DELETE take the criteria as they are; with joins, they act on the rows whose
    // primary key the joined select finds (H2 has no UPDATE / DELETE ... JOIN).
    private void where(String tableName, List<Join> joins, Criteria criteria) throws DataAccessException {
        if (joins.isEmpty()) {
            if (criteria != null) {
                sql.append(" WHERE ");
                criteria(criteria);
            }
            return;
        }
        List<String> key = MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey();
        if (key.isEmpty()) {
            throw new DataAccessException("Table " + tableName + " has no primary key to join on");
        }
        StringBuilder keyList = new StringBuilder();
        StringBuilder qualifiedKeyList = new StringBuilder();
        for (String column : key) {
            keyList.append(keyList.length() == 0 ? "" : ", ").append(name(column));
            qualifiedKeyList.append(qualifiedKeyList.length() == 0 ? "" : ", ").append(name(tableName)).append('.').append(name(column));
        }
        sql.append(" WHERE (").append(keyList).append(") IN (SELECT ").append(qualifiedKeyList);
        from(new Table(tableName), joins);
        if (criteria != null) {
            sql.append(" WHERE ");
            criteria(criteria);
        }
        sql.append(')');
    }

    private void select(SelectQueryImpl query, boolean forRows) throws DataAccessException {
        Map<String, Table> tables = new LinkedHashMap<>();
        for (Table table : query.getTableList()) {
            tables.put(table.tableAlias.toUpperCase(Locale.ROOT), table);
        }
        sql.append(query.distinct ? "SELECT DISTINCT " : "SELECT ");
        String separator = "";
        for (Column column : query.selectColumns) {
            if (forRows && column.function == null && !(column instanceof DerivedColumn)) {
                // Plain columns, "*" spelt out, each one remembered with its table.
                for (String[] tableColumn : spell(column, tables)) {
                    sql.append(separator);
                    expression(new Column(tableColumn[0], tableColumn[2]));
                    rowColumns.add(tableColumn[0] == null ? null : tableColumn);
                    separator = ", ";
                }
                continue;
            }
            sql.append(separator);
            expression(column);
            if (forRows) {
                rowColumns.add(null);
            } else if (column.columnAlias != null && !"*".equals(column.columnName)) {
                sql.append(" AS ").append(name(column.columnAlias));
            }
            separator = ", ";
        }
        if (separator.isEmpty()) {
            for (String[] tableColumn : spell(new Column(null, "*"), tables)) {
                sql.append(separator);
                expression(new Column(tableColumn[0], tableColumn[2]));
                rowColumns.add(tableColumn);
                separator = ", ";
            }
        }
        from(query.baseTable, query.joins);
        if (query.criteria != null) {
            sql.append(" WHERE ");
            criteria(query.criteria);
        }
        if (query.groupByClause != null) {
            separator = " GROUP BY ";
            for (Column column : query.groupByClause.columns) {
                if ("COUNT".equals(column.function) || "MAX".equals(column.function)) {
                    continue;   // an aggregate is no grouping column
                }
                for (Column grouped : column.function == null ? spellColumns(column, tables) : List.of(column)) {
                    sql.append(separator);
                    expression(grouped);
                    separator = ", ";
                }
            }
        }
        separator = " ORDER BY ";
        for (SortColumn sortColumn : query.sortColumns) {
            sql.append(separator);
            expression(sortColumn.column);
            sql.append(sortColumn.ascending ? " ASC" : " DESC");
            separator = ", ";
        }
        if (query.range != null) {
            sql.append(" OFFSET ? ROWS");
            params.add(Math.max(query.range.start - 1, 0));
            if (query.range.numOfRows > 0) {
                sql.append(" FETCH NEXT ? ROWS ONLY");
                params.add(query.range.numOfRows);
            }
        }
    }

    // {table alias, table name, column} of a plain column, or of every column "*" stands for.
    private List<String[]> spell(Column column, Map<String, Table> tables) throws DataAccessException {
        List<String[]> spelt = new ArrayList<>();
        for (Table table : tables.values()) {
            boolean named = column.tableAlias != null && table.tableAlias.equalsIgnoreCase(column.tableAlias);
            if ("*".equals(column.columnName) && (column.tableAlias == null || named)) {
                for (String name : columnsOf(table)) {
                    spelt.add(new String[]{table.tableAlias, table.tableName, name});
                }
            } else if (named) {
                spelt.add(new String[]{table.tableAlias, table.tableName, column.columnName});
            }
        }
        if (spelt.isEmpty() && !"*".equals(column.columnName)) {
            spelt.add(new String[]{column.tableAlias, column.tableAlias, column.columnName});
        }
        return spelt;
    }

    private List<Column> spellColumns(Column column, Map<String, Table> tables) throws DataAccessException {
        List<Column> columns = new ArrayList<>();
        for (String[] tableColumn : spell(column, tables)) {
            columns.add(new Column(tableColumn[0], tableColumn[2]));
        }
        return columns;
    }

    private static List<String> columnsOf(Table table) throws DataAccessException {
        if (table instanceof DerivedTable) {
            List<String> aliases = new ArrayList<>();
            for (Column column : ((SelectQueryImpl) ((DerivedTable) table).subQuery).selectColumns) {
                if (column.columnAlias != null && !"*".equals(column.columnName)) {
                    aliases.add(column.columnAlias);
                }
            }
            return aliases;
        }
        return MetaDataUtil.getTableDefinitionByName(table.tableName).getColumnNames();
    }

    // FROM the base table, then each join brings in whichever of its two tables is not there yet.
    private void from(Table base, List<Join> joins) throws DataAccessException {
        sql.append(" FROM ");
        tableReference(base);
        List<String> present = new ArrayList<>();
        present.add(base.tableAlias.toUpperCase(Locale.ROOT));
        for (Join join : joins) {
            boolean secondPresent = present.contains(join.table2.tableAlias.toUpperCase(Locale.ROOT));
            boolean firstPresent = present.contains(join.table1.tableAlias.toUpperCase(Locale.ROOT));
            Table added = secondPresent && !firstPresent ? join.table1 : join.table2;
            sql.append(join.joinType == Join.LEFT_JOIN ? " LEFT OUTER JOIN " : " INNER JOIN ");
            tableReference(added);
            present.add(added.tableAlias.toUpperCase(Locale.ROOT));
            sql.append(" ON ");
            if (join.criteria != null) {
                criteria(join.criteria);
                continue;
            }
            for (int i = 0; i < join.columns1.length; i++) {
                sql.append(i == 0 ? "" : " AND ")
                        .append(name(join.table1.tableAlias)).append('.').append(name(join.columns1[i])).append(" = ")
                        .append(name(join.table2.tableAlias)).append('.').append(name(join.columns2[i]));
            }
        }
    }

    private void tableReference(Table table) throws DataAccessException {
        if (table instanceof DerivedTable) {
            sql.append('(');
            select((SelectQueryImpl) ((DerivedTable) table).subQuery, false);
            sql.append(") ").append(name(table.tableAlias));
            return;
        }
        sql.append(name(table.tableName));
        if (!table.tableAlias.equalsIgnoreCase(table.tableName)) {
            sql.append(' ').append(name(table.tableAlias));
        }
    }

    private void expression(Object value) throws DataAccessException {
        if (!(value instanceof Column)) {
            // Typed, so that H2 knows a parameter standing alone in a function or operation.
            Object known = resolve(value);
            String type = known instanceof String ? "VARCHAR" : known instanceof Integer ? "INTEGER"
                    : known instanceof Long ? "BIGINT" : null;
            sql.append(type == null ? "?" : "CAST(? AS " + type + ")");
            params.add(value);
            return;
        }
        Column column = (Column) value;
        if (column instanceof DerivedColumn) {
            sql.append('(');
            select((SelectQueryImpl) ((DerivedColumn) column).subQuery, false);
            sql.append(')');
            return;
        }
        if (column.function == null) {
            if (column.tableAlias != null) {
                sql.append(name(column.tableAlias)).append('.');
            }
            sql.append("*".equals(column.columnName) ? "*" : name(column.columnName));
            return;
        }
        Object[] arguments = column.arguments;
        switch (column.function) {
            case "COUNT":   // the module reads counts as Integer
                sql.append("CAST(COUNT(");
                expression(arguments[0]);
                sql.append(") AS INTEGER)");
                return;
            case "DISTINCT":
                sql.append("DISTINCT ");
                expression(arguments[0]);
                return;
            case "SUBTRACT":
            case "DIVIDE":
                sql.append('(');
                expression(arguments[0]);
                sql.append("SUBTRACT".equals(column.function) ? " - " : " / ");
                expression(arguments[1]);
                sql.append(')');
                return;
            case "CAST_AS_INT":
                sql.append("CAST(");
                expression(arguments[0]);
                sql.append(" AS INTEGER)");
                return;
            default:
                String function = column.function;
                if ("CHARINDEX".equals(function)) {
                    function = "LOCATE";
                } else if (function.startsWith("STRING_CONCAT")) {
                    function = "CONCAT";
                }
                sql.append(function).append('(');
                for (int i = 0; i < arguments.length; i++) {
                    sql.append(i == 0 ? "" : ", ");
                    expression(arguments[i]);
                }
                sql.append(')');
        }
    }

    private void criteria(Criteria criteria) throws DataAccessException {
        if (criteria.operator != null) {
            sql.append('(');
            criteria(criteria.left);
            sql.append(' ').append(criteria.operator).append(' ');
            criteria(criteria.right);
            sql.append(')');
            return;
        }
        int comparator = criteria.comparator;
        if (comparator == 25) {
            sql.append("NOT EXISTS ");
            expression(criteria.column);
            return;
        }
        Object value = criteria.value;
        List<Object> values = values(value);
        if (values != null && (comparator == 0 || comparator == 1)) {
            comparator += 8;
        }
        if (values == null && (comparator == 8 || comparator == 9)) {
            values = Arrays.asList(value);
        }
        if (value == null && (comparator == 0 || comparator == 1)) {
            expression(criteria.column);
            sql.append(comparator == 0 ? " IS NULL" : " IS NOT NULL");
            return;
        }
        if (values != null && values.isEmpty()) {
            sql.append(comparator == 8 ? "1 = 0" : "1 = 1");
            return;
        }
        Object sample = resolve(values != null ? values.get(0) : value);
        boolean upper = criteria.ignoreCase && sample instanceof String;
        operand(criteria.column, upper);
        switch (comparator) {
            case 8:
            case 9:
                sql.append(comparator == 8 ? " IN (" : " NOT IN (");
                for (int i = 0; i < values.size(); i++) {
                    sql.append(i == 0 ? "" : ", ");
                    operand(values.get(i), upper);
                }
                sql.append(')');
                return;
            case 12:
                String text = String.valueOf(resolve(value)).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
                sql.append(" LIKE ? ESCAPE '\\'");
                params.add("%" + (upper ? text.toUpperCase(Locale.ROOT) : text) + "%");
                return;
            default:
                sql.append(' ').append(operator(comparator)).append(' ');
                operand(value, upper);
        }
    }

    private void operand(Object value, boolean upper) throws DataAccessException {
        if (value instanceof Column) {
            sql.append(upper ? "UPPER(" : "");
            expression(value);
            sql.append(upper ? ")" : "");
            return;
        }
        Object known = resolve(value);
        sql.append('?');
        params.add(upper && known instanceof String ? ((String) known).toUpperCase(Locale.ROOT) : value);
    }

    private static String operator(int comparator) {
        switch (comparator) {
            case 0: return "=";
            case 1: return "<>";
            case 4: return ">";
            case 5: return ">=";
            case 7: return "<=";
            default: throw new IllegalArgumentException("Unknown comparator " + comparator);
        }
    }

    private static List<Object> values(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> values = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
            return values;
        }
        return null;
    }

    /** Whether a row, given as column name to value, meets the criteria. */
    public static boolean matches(Criteria criteria, Function<String, Object> row) {
        return matches(criteria, (table, column) -> row.apply(column));
    }

    /** As above, each column read by its table (alias) and name. */
    public static boolean matches(Criteria criteria, BiFunction<String, String, Object> row) {
        if (criteria.operator != null) {
            boolean left = matches(criteria.left, row);
            return "AND".equals(criteria.operator) ? left && matches(criteria.right, row) : left || matches(criteria.right, row);
        }
        Object actual = resolve(row.apply(criteria.column.tableAlias, criteria.column.columnName));
        Object expected = criteria.value instanceof Column
                ? resolve(row.apply(((Column) criteria.value).tableAlias, ((Column) criteria.value).columnName)) : resolve(criteria.value);
        List<Object> values = values(expected);
        int comparator = criteria.comparator;
        boolean ignoreCase = criteria.ignoreCase;
        if (values != null || comparator == 8 || comparator == 9) {
            boolean found = false;
            for (Object one : values != null ? values : Arrays.asList(expected)) {
                found |= actual != null && compare(actual, resolve(one), ignoreCase) == 0;
            }
            return (comparator == 1 || comparator == 9) != found;
        }
        if (expected == null || actual == null) {
            boolean bothNull = expected == null && actual == null;
            return comparator == 0 ? bothNull : comparator == 1 && !bothNull;
        }
        if (comparator == 12) {
            String text = actual.toString();
            String part = expected.toString();
            return ignoreCase ? text.toUpperCase(Locale.ROOT).contains(part.toUpperCase(Locale.ROOT)) : text.contains(part);
        }
        int order = compare(actual, expected, ignoreCase);
        switch (comparator) {
            case 0: return order == 0;
            case 1: return order != 0;
            case 4: return order > 0;
            case 5: return order >= 0;
            case 7: return order <= 0;
            default: throw new IllegalArgumentException("Unknown comparator " + comparator);
        }
    }

    // Numbers by value whatever their class, text with or without case, anything else by equals
    // (an unknown generated key only equals itself).
    private static int compare(Object a, Object b, boolean ignoreCase) {
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        if (a instanceof String && b instanceof String) {
            return ignoreCase ? ((String) a).compareToIgnoreCase((String) b) : ((String) a).compareTo((String) b);
        }
        return Objects.equals(a, b) ? 0 : -1;
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            try {
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
