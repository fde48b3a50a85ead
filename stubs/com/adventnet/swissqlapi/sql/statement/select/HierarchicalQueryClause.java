/*
 * Stand-in for a SQL-translation library's parse tree (built here with JSqlParser): CONNECT BY.
 * It is not modelled (such queries are refused), so no parsed query holds one.
 */
package com.adventnet.swissqlapi.sql.statement.select;

public class HierarchicalQueryClause {

    public WhereExpression getStartWithCondition() {
        return null;
    }

    public WhereExpression getConnectByCondition() {
        return null;
    }
}
