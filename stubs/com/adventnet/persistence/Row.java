/*
 * Stand-in for the persistence framework's row: column values by column name.
 */
package com.adventnet.persistence;

import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public String getString(String columnName) {
        Object value = values.get(columnName.toUpperCase());
        return value == null ? null : value.toString();
    }
}
