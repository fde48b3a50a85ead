/*
 * Stand-in for a SQL-translation library's parse tree (built here with JSqlParser): a SELECT. A
 * query in parentheses is a statement with only a subquery (and an empty FROM); each branch of a
 * UNION / INTERSECT / EXCEPT is a statement chained to the next by its set operator clause, and
 * ORDER BY / LIMIT of the whole go on the last branch. toString renders the SQL.
 */
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;

public class SelectQueryStatement extends SwisSQLStatement {

    private final SelectStatement selectStatement;
    private final FromClause fromClause;
    private WhereExpression whereExpression;
    private final GroupByStatement groupByStatement;
    private final HavingStatement havingStatement;
    private final SelectQueryStatement subQuery;
    private WithStatement withStatement;
    private OrderByStatement orderByStatement;
    /** LIMIT / OFFSET / FETCH as written, each with a leading space. */
    private String limitClause = "";
    private SetOperatorClause setOperatorClause;

    public SelectQueryStatement(SelectStatement selectStatement, FromClause fromClause, WhereExpression whereExpression,
            GroupByStatement groupByStatement, HavingStatement havingStatement, SelectQueryStatement subQuery) {
        this.selectStatement = selectStatement;
        this.fromClause = fromClause;
        this.whereExpression = whereExpression;
        this.groupByStatement = groupByStatement;
        this.havingStatement = havingStatement;
        this.subQuery = subQuery;
    }

    public SelectStatement getSelectStatement() {
        return selectStatement;
    }

    public FromClause getFromClause() {
        return fromClause;
    }

    public WhereExpression getWhereExpression() {
        return whereExpression;
    }

    public void setWhereExpression(WhereExpression whereExpression) {
        this.whereExpression = whereExpression;
    }

    public GroupByStatement getGroupByStatement() {
        return groupByStatement;
    }

    public HavingStatement getHavingStatement() {
        return havingStatement;
    }

    public SelectQueryStatement getSubQuery() {
        return subQuery;
    }

    public WithStatement getWithStatement() {
        return withStatement;
    }

    public void setWithStatement(WithStatement withStatement) {
        this.withStatement = withStatement;
    }

    public OrderByStatement getOrderByStatement() {
        return orderByStatement;
    }

    public void setOrderByStatement(OrderByStatement orderByStatement) {
        this.orderByStatement = orderByStatement;
    }

    public void setLimitClause(String limitClause) {
        this.limitClause = limitClause;
    }

    public SetOperatorClause getSetOperatorClause() {
        return setOperatorClause;
    }

    public void setSetOperatorClause(SetOperatorClause setOperatorClause) {
        this.setOperatorClause = setOperatorClause;
    }

    /** Not modelled (QUALIFY queries are refused). */
    public HavingStatement getQualifyStatement() {
        return null;
    }

    /** Not modelled (CONNECT BY queries are refused). */
    public HierarchicalQueryClause getHierarchicalQueryClause() {
        return null;
    }

    /** Not modelled. */
    public RownumClause getRownumClause() {
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sql = new StringBuilder();
        if (withStatement != null) {
            sql.append(withStatement).append(' ');
        }
        if (subQuery != null) {
            sql.append('(').append(subQuery).append(')');
        } else {
            sql.append("SELECT ").append(selectStatement);
            if (!fromClause.getFromItemList().isEmpty()) {
                sql.append(" FROM ").append(fromClause);
            }
            if (whereExpression != null) {
                sql.append(" WHERE ").append(whereExpression);
            }
            if (groupByStatement != null) {
                sql.append(' ').append(groupByStatement);
            }
            if (havingStatement != null) {
                sql.append(' ').append(havingStatement);
            }
        }
        if (orderByStatement != null) {
            sql.append(' ').append(orderByStatement);
        }
        sql.append(limitClause);
        if (setOperatorClause != null) {
            sql.append(' ').append(setOperatorClause);
        }
        return sql.toString();
    }
}
