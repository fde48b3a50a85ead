/*
 * Stand-in for a SQL-translation library's parse tree (built here with JSqlParser): one condition.
 * A comparison, IN or EXISTS is split into its left side, operator and right side (a subquery on
 * the right is held as a statement); any other condition is all left side.
 */
package com.adventnet.swissqlapi.sql.statement.select;

public class WhereItem {

    private WhereColumn leftWhereExp;
    private String operator;
    private WhereColumn rightWhereExp;
    private SelectQueryStatement rightWhereSubQuery;

    public WhereColumn getLeftWhereExp() {
        return leftWhereExp;
    }

    public void setLeftWhereExp(WhereColumn leftWhereExp) {
        this.leftWhereExp = leftWhereExp;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public WhereColumn getRightWhereExp() {
        return rightWhereExp;
    }

    public void setRightWhereExp(WhereColumn rightWhereExp) {
        this.rightWhereExp = rightWhereExp;
    }

    public SelectQueryStatement getRightWhereSubQuery() {
        return rightWhereSubQuery;
    }

    public void setRightWhereSubQuery(SelectQueryStatement rightWhereSubQuery) {
        this.rightWhereSubQuery = rightWhereSubQuery;
    }

    /** Not modelled: a subquery on the right is held by getRightWhereSubQuery. */
    public WhereColumn getRightWhereSubQueryExp() {
        return null;
    }

    /** Not modelled (Oracle LNNVL). */
    public WhereExpression getWhereExpForLNNVL() {
        return null;
    }

    /** Not modelled (Oracle LNNVL). */
    public CaseStatement getCaseStatementForLNNVLFunc() {
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sql = new StringBuilder(leftWhereExp == null ? "" : leftWhereExp.toString());
        if (operator != null) {
            sql.append(sql.length() > 0 ? " " : "").append(operator);
        }
        if (rightWhereSubQuery != null) {
            sql.append(" (").append(rightWhereSubQuery).append(')');
        } else if (rightWhereExp != null) {
            sql.append(' ').append(rightWhereExp);
        }
        return sql.toString();
    }
}
