/*
 * Stand-in for a SQL-translation library's parse tree (built here with JSqlParser): one ORDER BY
 * item.
 */
package com.adventnet.swissqlapi.sql.statement.select;

public class OrderItem {

    private final SelectColumn orderSpecifier;
    /** What follows the expression, e.g. " DESC NULLS LAST". */
    private final String ordering;

    public OrderItem(SelectColumn orderSpecifier, String ordering) {
        this.orderSpecifier = orderSpecifier;
        this.ordering = ordering;
    }

    public SelectColumn getOrderSpecifier() {
        return orderSpecifier;
    }

    @Override
    public String toString() {
        return orderSpecifier + ordering;
    }
}
