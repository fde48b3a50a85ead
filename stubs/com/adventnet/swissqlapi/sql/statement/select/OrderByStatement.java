/*
 * Stand-in for a SQL-translation library's parse tree (built here with JSqlParser): ORDER BY of a
 * query or of a window (OVER).
 */
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class OrderByStatement {

    private final Vector orderItemList;

    public OrderByStatement(Vector orderItemList) {
        this.orderItemList = orderItemList;
    }

    public Vector getOrderItemList() {
        return orderItemList;
    }

    @Override
    public String toString() {
        return "ORDER BY " + SelectColumn.join(orderItemList, ", ");
    }
}
