/*
 * Stand-in for the persistence framework's table metadata: the primary key and the columns of a
 * table, read from the database's JDBC metadata by MetaDataUtil.
 */
package com.adventnet.db.persistence.metadata;

import java.util.Map;

public class TableDefinition {

    private final PrimaryKeyDefinition primaryKey;
    private final Map<String, ColumnDefinition> columns;

    public TableDefinition(PrimaryKeyDefinition primaryKey, Map<String, ColumnDefinition> columns) {
        this.primaryKey = primaryKey;
        this.columns = columns;
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        return columns.get(columnName);
    }
}
