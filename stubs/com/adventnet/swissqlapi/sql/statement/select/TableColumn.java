/*
 * Stand-in for a SQL-translation library's parse tree (built here with JSqlParser): a column,
 * optionally qualified by a table name or alias.
 */
package com.adventnet.swissqlapi.sql.statement.select;

public class TableColumn {

    private String tableName;
    private String columnName;

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    @Override
    public String toString() {
        return (tableName == null || tableName.isEmpty() ? "" : tableName + ".") + columnName;
    }
}
