/*
 * Stand-in for the persistence framework's query column: a table and column name.
 */
package com.adventnet.ds.query;

public class Column {

    private final String tableAlias;
    private final String columnName;

    private Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public String getColumnName() {
        return columnName;
    }
}
