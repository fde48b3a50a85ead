/*
 * Stand-in for a SQL-translation library's parse tree (built here with JSqlParser): one item of
 * FROM with the join that brings it in. The table name is the table's name as written, or the SQL
 * text of a derived table "(SELECT ...)" (any other FROM item stays as its text), or, once set, a
 * parsed statement, rendered in parentheses.
 */
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class FromTable {

    private Object tableName;
    private final String aliasName;
    /** The alias as written, e.g. " AS r", or null. */
    private final String alias;
    /** "LEFT JOIN", "JOIN", "," and so on; null for the first item. */
    private final String joinClause;
    /** The ON conditions (WhereExpression objects), or null. */
    private final Vector joinExpression;
    /** " USING (...)", or null. */
    private final String using;

    public FromTable(Object tableName, String aliasName, String alias, String joinClause, Vector joinExpression, String using) {
        this.tableName = tableName;
        this.aliasName = aliasName;
        this.alias = alias;
        this.joinClause = joinClause;
        this.joinExpression = joinExpression;
        this.using = using;
    }

    public Object getTableName() {
        return tableName;
    }

    public void setTableName(Object tableName) {
        this.tableName = tableName;
    }

    public String getAliasName() {
        return aliasName;
    }

    public String getJoinClause() {
        return joinClause;
    }

    public Vector getJoinExpression() {
        return joinExpression;
    }

    /** Cross joins are held like other joins; none is held apart. */
    public WhereExpression getCrossJoinExpression() {
        return null;
    }

    public SelectQueryStatement getCrossJoinSelectQuery() {
        return null;
    }

    /** Not modelled (such queries are refused). */
    public PivotClause getPivotClause() {
        return null;
    }

    @Override
    public String toString() {
        return (joinClause == null ? "" : joinClause + " ")
                + (tableName instanceof SelectQueryStatement ? "(" + tableName + ")" : tableName)
                + (alias == null ? "" : alias)
                + (joinExpression == null ? "" : " ON " + SelectColumn.join(joinExpression, " ON "))
                + (using == null ? "" : using);
    }
}
