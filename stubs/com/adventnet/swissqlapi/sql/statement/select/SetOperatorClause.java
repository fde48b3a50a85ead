/*
 * Stand-in for a SQL-translation library's parse tree (built here with JSqlParser): UNION,
 * INTERSECT or EXCEPT followed by the next branch of the query.
 */
package com.adventnet.swissqlapi.sql.statement.select;

public class SetOperatorClause {

    private final String operator;
    private SelectQueryStatement selectQueryStatement;

    public SetOperatorClause(String operator, SelectQueryStatement selectQueryStatement) {
        this.operator = operator;
        this.selectQueryStatement = selectQueryStatement;
    }

    public SelectQueryStatement getSelectQueryStatement() {
        return selectQueryStatement;
    }

    public void setSelectQueryStatement(SelectQueryStatement selectQueryStatement) {
        this.selectQueryStatement = selectQueryStatement;
    }

    @Override
    public String toString() {
        return operator + " " + selectQueryStatement;
    }
}
