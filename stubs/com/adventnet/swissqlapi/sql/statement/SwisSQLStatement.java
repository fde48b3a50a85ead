/*
 * Stand-in for a SQL-translation library's parse tree (built here with JSqlParser by ALLSQL): any
 * parsed statement. A SELECT is a SelectQueryStatement; every other statement is a plain one.
 */
package com.adventnet.swissqlapi.sql.statement;

public class SwisSQLStatement {
}
