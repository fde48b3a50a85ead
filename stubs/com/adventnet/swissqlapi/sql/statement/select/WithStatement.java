/*
 * Stand-in for a SQL-translation library's parse tree (built here with JSqlParser): the WITH
 * clause of a query; each common table expression is a parsed statement.
 */
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class WithStatement {

    /** What precedes each body, e.g. "RECURSIVE t (a, b) AS ". */
    private final Vector heads;
    private final Vector commonTableExpressionList;

    public WithStatement(Vector heads, Vector commonTableExpressionList) {
        this.heads = heads;
        this.commonTableExpressionList = commonTableExpressionList;
    }

    public Vector getCommonTableExpressionList() {
        return commonTableExpressionList;
    }

    /** The main query is the statement that holds this clause; none is held here. */
    public SelectQueryStatement getWithSQS() {
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sql = new StringBuilder("WITH ");
        for (int i = 0; i < heads.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(heads.get(i)).append('(').append(commonTableExpressionList.get(i)).append(')');
        }
        return sql.toString();
    }
}
