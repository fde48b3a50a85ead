/*
 * Stand-in for a SQL-translation library's parse tree (built here with JSqlParser): the select
 * list (SelectColumn objects) with DISTINCT or DISTINCT ON (...).
 */
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class SelectStatement {

    private final Vector selectItemList;
    private final boolean distinct;
    /** The DISTINCT ON expressions, or null. */
    private final Vector distinctList;

    public SelectStatement(Vector selectItemList, boolean distinct, Vector distinctList) {
        this.selectItemList = selectItemList;
        this.distinct = distinct;
        this.distinctList = distinctList;
    }

    public Vector getSelectItemList() {
        return selectItemList;
    }

    public Vector getDistinctList() {
        return distinctList;
    }

    @Override
    public String toString() {
        return (distinct ? "DISTINCT " : "")
                + (distinctList == null ? "" : "ON (" + SelectColumn.join(distinctList, ", ") + ") ")
                + SelectColumn.join(selectItemList, ", ");
    }
}
