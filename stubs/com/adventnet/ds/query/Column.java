/*
 * Stand-in for the persistence framework's query column. Only the column name is kept: the
 * query that uses it names its table.
 */
package com.adventnet.ds.query;

public class Column {

    private final String columnName;

    private Column(String columnName) {
        this.columnName = columnName;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(columnName);
    }

    public String getColumnName() {
        return columnName;
    }
}
