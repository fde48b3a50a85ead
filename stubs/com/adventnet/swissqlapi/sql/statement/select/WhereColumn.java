/*
 * Stand-in for a SQL-translation library's parse tree (built here with JSqlParser): one side of a
 * condition, as a vector of tokens like SelectColumn's.
 */
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class WhereColumn {

    private Vector columnExpression = new Vector();

    public Vector getColumnExpression() {
        return columnExpression;
    }

    public void setColumnExpression(Vector columnExpression) {
        this.columnExpression = columnExpression;
    }

    @Override
    public String toString() {
        return SelectColumn.join(columnExpression, "");
    }
}
