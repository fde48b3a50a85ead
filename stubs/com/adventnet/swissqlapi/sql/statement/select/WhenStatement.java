/*
 * Stand-in for a SQL-translation library's parse tree (built here with JSqlParser): WHEN ... THEN
 * ... of a CASE.
 */
package com.adventnet.swissqlapi.sql.statement.select;

public class WhenStatement {

    private final WhereExpression whenCondition;
    private final SelectColumn thenStatement;

    public WhenStatement(WhereExpression whenCondition, SelectColumn thenStatement) {
        this.whenCondition = whenCondition;
        this.thenStatement = thenStatement;
    }

    public WhereExpression getWhenCondition() {
        return whenCondition;
    }

    public SelectColumn getThenStatement() {
        return thenStatement;
    }

    @Override
    public String toString() {
        return "WHEN " + whenCondition + " THEN " + thenStatement;
    }
}
