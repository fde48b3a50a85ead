/*
 * Stand-in for a SQL-translation library's parse tree (built here with JSqlParser): a window
 * frame. Frames are kept as text in FunctionCalls, so no parsed query holds one of these.
 */
package com.adventnet.swissqlapi.sql.statement.select;

public class WindowingClause {

    public SelectColumn getWindowExpr() {
        return null;
    }

    public WindowingClause getFirstWindow() {
        return null;
    }

    public WindowingClause getSecondWindow() {
        return null;
    }
}
