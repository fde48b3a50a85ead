/*
 * Stand-in for a SQL-translation library's parse tree (built here with JSqlParser): one
 * expression (a select item, GROUP BY or ORDER BY expression, THEN/ELSE value). Its expression is
 * a vector of tokens: SQL text, and the parts the tree models (functions, CASE, table columns,
 * subqueries), rendered one after the other.
 */
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

public class SelectColumn {

    private final Vector columnExpression;
    /** The alias as written, e.g. " AS name", or null. */
    private final String alias;

    public SelectColumn(Vector columnExpression, String alias) {
        this.columnExpression = columnExpression;
        this.alias = alias;
    }

    public Vector getColumnExpression() {
        return columnExpression;
    }

    static String join(List<?> items, String separator) {
        return items.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }

    @Override
    public String toString() {
        return join(columnExpression, "") + (alias == null ? "" : alias);
    }
}
