/*
 * Stand-in for a SQL-translation library's parse tree (built here with JSqlParser): PARTITION BY
 * of a window (OVER).
 */
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class QueryPartitionClause {

    private final Vector selectColumnList;

    public QueryPartitionClause(Vector selectColumnList) {
        this.selectColumnList = selectColumnList;
    }

    public Vector getSelectColumnList() {
        return selectColumnList;
    }

    @Override
    public String toString() {
        return "PARTITION BY " + SelectColumn.join(selectColumnList, ", ");
    }
}
