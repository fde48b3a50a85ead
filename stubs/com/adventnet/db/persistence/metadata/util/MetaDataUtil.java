/*
 * Stand-in for the persistence framework's metadata lookup, over the JDBC metadata of the
 * product database's current schema.
 */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.passtrix.PersistenceHandler;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class MetaDataUtil {

    /** The table's name as the database defines it, whatever the case of the given name; null when there is none. */
    public static String getDefinedTableName(String tableName) throws Exception {
        if (tableName == null) {
            return null;
        }
        try (Connection con = PersistenceHandler.getConnection();
             ResultSet rs = con.getMetaData().getTables(null, con.getSchema(), null, new String[]{"TABLE"})) {
            while (rs.next()) {
                if (rs.getString("TABLE_NAME").equalsIgnoreCase(tableName)) {
                    return rs.getString("TABLE_NAME");
                }
            }
        }
        return null;
    }

    /** The definition of the table of that defined name, or null for null or an unknown table. */
    public static TableDefinition getTableDefinitionByName(String tableName) throws Exception {
        if (tableName == null) {
            return null;
        }
        try (Connection con = PersistenceHandler.getConnection()) {
            DatabaseMetaData metaData = con.getMetaData();
            Map<String, ColumnDefinition> columns = new HashMap<>();
            try (ResultSet rs = metaData.getColumns(null, con.getSchema(), tableName, null)) {
                while (rs.next()) {
                    // The name is a pattern here ("_" matches any character), so only exact matches count.
                    if (tableName.equals(rs.getString("TABLE_NAME"))) {
                        columns.put(rs.getString("COLUMN_NAME"), new ColumnDefinition(rs.getString("TYPE_NAME")));
                    }
                }
            }
            if (columns.isEmpty()) {
                return null;
            }
            TreeMap<Short, String> keyColumns = new TreeMap<>();
            try (ResultSet rs = metaData.getPrimaryKeys(null, con.getSchema(), tableName)) {
                while (rs.next()) {
                    keyColumns.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
                }
            }
            return new TableDefinition(new PrimaryKeyDefinition(new ArrayList<>(keyColumns.values())), columns);
        }
    }
}
