/*
 * Stand-in for a SQL-translation library's parse tree (built here with JSqlParser): a CASE
 * expression, searched or with a value after CASE.
 */
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class CaseStatement {

    /** The value after CASE, or null for a searched CASE. */
    private final WhereExpression caseCondition;
    private final Vector whenClauseList;
    private final SelectColumn elseStatement;

    public CaseStatement(WhereExpression caseCondition, Vector whenClauseList, SelectColumn elseStatement) {
        this.caseCondition = caseCondition;
        this.whenClauseList = whenClauseList;
        this.elseStatement = elseStatement;
    }

    public WhereExpression getCaseCondition() {
        return caseCondition;
    }

    public Vector getWhenClauseList() {
        return whenClauseList;
    }

    public SelectColumn getElseStatement() {
        return elseStatement;
    }

    /** Subqueries of a CASE sit in its conditions and values; none is held apart. */
    public SelectQueryStatement getSubQuery() {
        return null;
    }

    @Override
    public String toString() {
        return "CASE " + (caseCondition == null ? "" : caseCondition + " ") + SelectColumn.join(whenClauseList, " ")
                + (elseStatement == null ? "" : " ELSE " + elseStatement) + " END";
    }
}
