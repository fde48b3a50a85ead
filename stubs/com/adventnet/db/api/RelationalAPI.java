/*
 * Stand-in for the persistence framework's database API, reduced to what reports use: the SQL
 * generator of the database adapter fills in the current data range of a cloud deployment (the
 * SAS_START_ID and SAS_END_ID settings).
 */
package com.adventnet.db.api;

import com.adventnet.passtrix.PersistenceHandler;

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
            for (String name : new String[]{"SAS_START_ID", "SAS_END_ID"}) {
                String value = PersistenceHandler.getSetting(name);
                if (value != null) {
                    map.put(name.toLowerCase(), Long.valueOf(value.trim()));
                }
            }
        }
    }
}
