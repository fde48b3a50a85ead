/*
 * Maps each report-readable table's lowercase name to its stored name.
 */
package com.adventnet.passtrix.reports;

import com.adventnet.passtrix.PersistenceHandler;

import java.util.HashMap;

public class QueryReportUtils {

    /** The tables custom reports may read, as lowercase names. */
    public static HashMap<String, String> getAllowedTablesList() {
        HashMap<String, String> tables = new HashMap<>();
        for (Object[] row : PersistenceHandler.queryRows("SELECT TABLE_NAME FROM REPORT_TABLES")) {
            // Example: AUDIT is stored under key "audit"; names differing only in case collapse
            // into one entry.
            tables.put(row[0].toString().toLowerCase(), row[0].toString());
        }
        return tables;
    }
}
