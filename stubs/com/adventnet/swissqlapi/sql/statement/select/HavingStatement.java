/*
 * Stand-in for a SQL-translation library's parse tree (built here with JSqlParser): HAVING, whose
 * items are where items and expressions.
 */
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class HavingStatement {

    private final Vector havingItems;

    public HavingStatement(Vector havingItems) {
        this.havingItems = havingItems;
    }

    public Vector getHavingItems() {
        return havingItems;
    }

    @Override
    public String toString() {
        return "HAVING " + SelectColumn.join(havingItems, " ");
    }
}
