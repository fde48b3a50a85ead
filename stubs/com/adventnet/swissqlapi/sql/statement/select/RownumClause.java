/*
 * Stand-in for a SQL-translation library's parse tree (built here with JSqlParser): an Oracle
 * ROWNUM limit. It is not modelled, so no parsed query holds one.
 */
package com.adventnet.swissqlapi.sql.statement.select;

public class RownumClause {

    public Object getRownumValue() {
        return null;
    }
}
