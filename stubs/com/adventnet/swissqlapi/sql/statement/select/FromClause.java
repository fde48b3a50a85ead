/*
 * Stand-in for a SQL-translation library's parse tree (built here with JSqlParser): the items of
 * FROM (FromTable objects), empty for a query without FROM.
 */
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class FromClause {

    private final Vector fromItemList;

    public FromClause(Vector fromItemList) {
        this.fromItemList = fromItemList;
    }

    public Vector getFromItemList() {
        return fromItemList;
    }

    @Override
    public String toString() {
        return SelectColumn.join(fromItemList, " ");
    }
}
