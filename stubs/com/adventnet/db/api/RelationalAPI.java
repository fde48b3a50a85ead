/*
 * Stand-in for the persistence framework's database API, reduced to what reports use: the SQL
 * generator of the database adapter fills in the current data range of a cloud deployment (the
 * SAS_START_ID and SAS_END_ID settings).
 */
package com.adventnet.db.api;

import com.adventnet.passtrix.PersistenceHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

public class RelationalAPI {

    private static final RelationalAPI INSTANCE = new RelationalAPI();

    private final DBAdapter dbAdapter = new DBAdapter();

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    public DBAdapter getDBAdapter() {
        return dbAdapter;
    }

    public static class DBAdapter {

        private final SQLGenerator sqlGenerator = new SQLGenerator();

        public SQLGenerator getSQLGenerator() {
            return sqlGenerator;
        }
    }

    public static class SQLGenerator {

        /** Puts sas_start_id and sas_end_id (Long) of the current data range into the map. */
        public void fillUserDataRange(Map map) throws Exception {
            try (Connection con = PersistenceHandler.getConnection();
                 PreparedStatement ps = con.prepareStatement("SELECT NAME, \"VALUE\" FROM SETTINGS WHERE NAME IN (?, ?)")) {
                ps.setString(1, "SAS_START_ID");
                ps.setString(2, "SAS_END_ID");
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        map.put(rs.getString(1).toLowerCase(), Long.valueOf(rs.getString(2).trim()));
                    }
                }
            }
        }
    }
}
