/*
 * Stand-in for a SQL-translation library's parse tree (built here with JSqlParser): a condition
 * made of where items and nested expressions joined by AND / OR, optionally in braces.
 */
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class WhereExpression {

    private String openBrace = "";
    private String closeBrace = "";
    /** WhereItem and WhereExpression objects, with the operators between them as strings. */
    private final Vector whereItems = new Vector();

    public void addOpenBrace(String brace) {
        openBrace += brace;
    }

    public void setCloseBrace(String brace) {
        closeBrace = brace;
    }

    public void addOperator(String operator) {
        whereItems.add(operator);
    }

    /** Removes the operator added last, if the last element is one. */
    public void removeOperator() {
        if (!whereItems.isEmpty() && whereItems.lastElement() instanceof String) {
            whereItems.remove(whereItems.size() - 1);
        }
    }

    public void addWhereItem(WhereItem whereItem) {
        whereItems.add(whereItem);
    }

    public void addWhereExpression(WhereExpression whereExpression) {
        whereItems.add(whereExpression);
    }

    public Vector getWhereItems() {
        return whereItems;
    }

    @Override
    public String toString() {
        return openBrace + SelectColumn.join(whereItems, " ") + closeBrace;
    }
}
