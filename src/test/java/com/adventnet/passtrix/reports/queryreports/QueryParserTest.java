/*
 * Checks that QueryParser.processQuery rewrites custom report SQL so it only sees the current
 * organization's or deployment's rows, and that it refuses queries reports may not run. Each query
 * is rewritten, run on an in-memory H2 database and reduced to one number. MSP and cloud mode are
 * static flags shared by all tests, so each test turns its flag back off in finally.
 */
package com.adventnet.passtrix.reports.queryreports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.utils.StandAloneUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class QueryParserTest {

    @BeforeAll
    static void useTestDatabase() {
        // DB_CLOSE_DELAY=-1 keeps an H2 in-memory database open after its last connection closes,
        // so the separate connections that run opens all see the same database.
        System.setProperty("db.url", "jdbc:h2:mem:qp;DB_CLOSE_DELAY=-1");
    }

    /** Scopes the query, runs it and returns the single number it yields. */
    private static long run(String query) throws Exception {
        // Only the rewritten SQL is executed, so the numbers below measure the scoping and not the
        // query as written.
        String sql = QueryParser.getInstance().processQuery(null, query);
        try (Connection con = PersistenceHandler.getConnection(); Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            // The SQL is the failure message, so an empty result shows the rewritten text.
            assertTrue(rs.next(), sql);
            // Only the first column of the first row is read, which is why every query here yields
            // a single aggregate.
            return rs.getLong(1);
        }
    }

    @Test
    void mspModeLimitsEveryPerOrganizationTableToTheCurrentOrganization() throws Exception {
        // The flag is static and seen by every later test, so the finally below must reset it even
        // when an assertion fails.
        MSPUtil.isMSPEnabled = true;
        try {
            String query = "select max(r.RESOURCE_ID) from resources r where r.RESOURCE_ID = 1000001 or r.RESOURCE_ID = 2";
            // The user's WHERE must be wrapped in parentheses before the range is ANDed on.
            // Unwrapped, "= 1000001 or = 2 and range" would read as 1000001 OR (2 AND range), and
            // 1000001 would pass.
            assertTrue(QueryParser.getInstance().processQuery(null, query).endsWith(
                    "WHERE (r.RESOURCE_ID = 1000001 OR r.RESOURCE_ID = 2) and (r.RESOURCE_ID >= 1 and r.RESOURCE_ID <= 999999)"));
            // 1000001 falls above 999999, so only 2 is left as the maximum.
            assertEquals(2, run(query));
            // Unscoped, each of these yields 1000001 (organization 2's rows), or 2 for the IN.
            assertEquals(4, run("select max(a.ACCOUNT_ID) from accounts a join resources r on a.RESOURCE_ID = r.RESOURCE_ID"));
            // The scoping must reach both branches of a UNION inside a derived table, not just the
            // outer FROM.
            assertEquals(4, run("select max(ID) from (select RESOURCE_ID as ID from resources union select ACCOUNT_ID from accounts) d"));
            // The IN subquery is scoped as well, so 1000001 is not among its account IDs and the
            // count is 0.
            assertEquals(0, run("select count(*) from resources where 1000001 in (select ACCOUNT_ID from accounts)"));
            // A scalar subquery in the select list must be scoped too, giving 4 rather than
            // organization 2's maximum.
            assertEquals(4, run("select (select max(ACCOUNT_ID) from accounts) from resources where RESOURCE_ID = 1"));
        } finally {
            MSPUtil.isMSPEnabled = false;
        }
    }

    @Test
    void cloudModeLimitsTablesToTheDataRangeInSettings() throws Exception {
        // The same maximum of 4 as in MSP mode means the cloud data range also leaves out the
        // larger account IDs.
        StandAloneUtils.IS_CLOUD = true;
        try {
            assertEquals(4, run("select max(ACCOUNT_ID) from accounts"));
        } finally {
            // Reset in finally so the cloud flag cannot leak into other tests.
            StandAloneUtils.IS_CLOUD = false;
        }
    }

    @Test
    void refusesWhatCustomReportsMayNotRun() {
        String nested = "select RESOURCE_ID from resources";
        // The base select is wrapped 11 times, which gives twelve SELECT levels in all. The test
        // expects this to exceed the parser's nesting limit.
        for (int i = 0; i < 11; i++) {
            nested = "select RESOURCE_ID from resources where RESOURCE_ID in (" + nested + ")";
        }
        // Map.of rejects duplicate keys, so each query here must be distinct. Each query is paired
        // with the exact message constant it must fail with.
        Map<String, String> expected = Map.of(
                "update resources set RESOURCE_NAME = 'x'", QueryParser.ERR_NON_SELECT_QUERY,
                "select LOGIN_NAME from users", QueryParser.ERR_RESTRICTED_TABLE,
                "select sleep(1) from resources", QueryParser.ERR_DISALLOWED_FUNCTION,
                nested, QueryParser.ERR_NESTING_TOO_DEEP,
                "select from where", QueryParser.ERR_PARSE_ERROR);
        // assertThrows accepts any Exception subtype, so only the message tells the refusals
        // apart. The query is passed as the failure message.
        expected.forEach((query, error) -> assertEquals(error,
                assertThrows(Exception.class, () -> QueryParser.getInstance().processQuery(null, query)).getMessage(), query));
    }
}
