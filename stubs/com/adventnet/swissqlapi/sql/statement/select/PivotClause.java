/*
 * Stand-in for a SQL-translation library's parse tree (built here with JSqlParser): a PIVOT. PIVOT
 * is not modelled (such queries are refused), so no parsed query holds one.
 */
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.sql.functions.FunctionCalls;

public class PivotClause {

    public FunctionCalls getAggregateFunction() {
        return null;
    }

    public WhereItem getInClause() {
        return null;
    }
}
