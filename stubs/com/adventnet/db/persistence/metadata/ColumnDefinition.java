/*
 * Stand-in for the persistence framework's column metadata: the column's data type name as the
 * database reports it, such as BIGINT.
 */
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition {

    private final String dataType;

    public ColumnDefinition(String dataType) {
        this.dataType = dataType;
    }

    public String getDataType() {
        return dataType;
    }
}
