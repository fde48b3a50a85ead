/*
 * Stand-in for a SQL-translation library's parse tree (built here with JSqlParser): a function
 * call, with its OVER (PARTITION BY ... ORDER BY ...) when it has one. CAST and EXTRACT are
 * function calls too. The arguments are a vector of tokens like SelectColumn's.
 */
package com.adventnet.swissqlapi.sql.functions;

import com.adventnet.swissqlapi.sql.statement.select.OrderByStatement;
import com.adventnet.swissqlapi.sql.statement.select.QueryPartitionClause;
import com.adventnet.swissqlapi.sql.statement.select.WindowingClause;

import java.util.StringJoiner;
import java.util.Vector;

public class FunctionCalls {

    private final String functionName;
    private final Vector functionArguments;
    private final QueryPartitionClause partitionByClause;
    private final OrderByStatement orderBy;
    /** Null without OVER; otherwise the window frame as written ("" for none). */
    private final String over;

    public FunctionCalls(String functionName, Vector functionArguments, QueryPartitionClause partitionByClause,
            OrderByStatement orderBy, String over) {
        this.functionName = functionName;
        this.functionArguments = functionArguments;
        this.partitionByClause = partitionByClause;
        this.orderBy = orderBy;
        this.over = over;
    }

    public String getFunctionNameAsAString() {
        return functionName;
    }

    public Vector getFunctionArguments() {
        return functionArguments;
    }

    public QueryPartitionClause getPartitionByClause() {
        return partitionByClause;
    }

    public OrderByStatement getOrderBy() {
        return orderBy;
    }

    /** Frames are not modelled beyond their text. */
    public WindowingClause getWindowingClause() {
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sql = new StringBuilder(functionName).append('(');
        functionArguments.forEach(sql::append);
        sql.append(')');
        if (over != null) {
            StringJoiner window = new StringJoiner(" ", " OVER (", ")");
            if (partitionByClause != null) {
                window.add(partitionByClause.toString());
            }
            if (orderBy != null) {
                window.add(orderBy.toString());
            }
            if (!over.isEmpty()) {
                window.add(over);
            }
            sql.append(window);
        }
        return sql.toString();
    }
}
