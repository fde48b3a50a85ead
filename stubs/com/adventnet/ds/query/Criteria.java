/*
 * Stand-in for the persistence framework's query criteria: column, value and comparator
 * (0 = equal, the only comparator used here, so it is not kept).
 */
package com.adventnet.ds.query;

public class Criteria {

    private final Column column;
    private final Object value;

    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }
}
