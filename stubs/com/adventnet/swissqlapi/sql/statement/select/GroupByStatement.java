/*
 * Stand-in for a SQL-translation library's parse tree (built here with JSqlParser): GROUP BY.
 */
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class GroupByStatement {

    private final Vector groupByItemList;

    public GroupByStatement(Vector groupByItemList) {
        this.groupByItemList = groupByItemList;
    }

    public Vector getGroupByItemList() {
        return groupByItemList;
    }

    @Override
    public String toString() {
        return "GROUP BY " + SelectColumn.join(groupByItemList, ", ");
    }
}
