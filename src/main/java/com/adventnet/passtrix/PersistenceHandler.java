/*
 * Opens JDBC connections to an H2 database, whose URL comes from db.url or defaults to a file
 * under server.dir/data, and creates the schema and seed data the first time a URL is opened in
 * this run. Every query helper opens a fresh connection through getConnection, binds its
 * parameters by position and closes everything before returning, turning SQLException into
 * IllegalStateException. The resource, account, password, setting and audit lookups are thin
 * wrappers over queryRows, queryValue and update, and the user lookups depend on the organization
 * held in MSPUtil's thread-local.
 */
package com.adventnet.passtrix;

import com.adventnet.passtrix.client.util.MSPWebClientUtil;
import com.manageengine.passtrix.framework.persistence.PasstrixliteUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * JDBC access to the product database (H2). The database is created from schema.sql and data.sql
 * on first use, so the public calls work with or without the server running.
 */
public class PersistenceHandler {

    /**
     * Read once at class load; a missing gateway.port gives 0, and a non-numeric value makes class
     * initialization fail.
     */
    public static int sparkGatewayPort = Integer.parseInt(PasstrixliteUtil.getSystemProperty("gateway.port", "0"));

    /** The database URLs whose schema and seed data were checked in this run. */
    private static final Set<String> initialized = ConcurrentHashMap.newKeySet();

    static {
        // Registers the driver with DriverManager also when started from an isolated class loader
        org.h2.Driver.load();
    }

    /**
     * Each call returns a new connection that the caller must close. The set is checked under the
     * class lock so two threads opening a new URL don't both run the scripts. A database is seeded
     * only when its PUBLIC schema lacks an ORGANIZATION table, so an existing database is left as
     * it is and only recorded as checked.
     */
    public static Connection getConnection() throws SQLException {
        String url = PasstrixliteUtil.getSystemProperty("db.url");
        if (url == null) {
            String dir = PasstrixliteUtil.getSystemProperty("server.dir", System.getProperty("user.dir"));
            url = "jdbc:h2:file:" + new File(dir, "data" + File.separator + "passtrix").getAbsolutePath();
        }
        Connection con = DriverManager.getConnection(url, "sa", "");
        synchronized (PersistenceHandler.class) {
            if (!initialized.contains(url)) {
                try (ResultSet rs = con.getMetaData().getTables(null, "PUBLIC", "ORGANIZATION", null)) {
                    if (!rs.next()) {
                        // schema.sql runs before data.sql because the seed rows need the tables to
                        // exist.
                        runScript(con, "/schema.sql");
                        runScript(con, "/data.sql");
                    }
                }
                // Recorded only after the check, so if a script throws the URL stays unrecorded
                // and the next call checks again.
                initialized.add(url);
            }
        }
        return con;
    }

    /**
     * Splits the resource on a semicolon that ends a line, so a semicolon inside a line, e.g.
     * within a string literal, does not split a statement; the pieces run in file order on the
     * caller's connection.
     */
    private static void runScript(Connection con, String resource) throws SQLException {
        try (InputStream in = PersistenceHandler.class.getResourceAsStream(resource)) {
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";\\s*\\n")) {
                // Skips the blank piece left after the last statement's semicolon.
                if (!sql.isBlank()) {
                    try (PreparedStatement ps = con.prepareStatement(sql)) {
                        ps.execute();
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new SQLException("Unable to read " + resource, e);
        }
    }

    /** Runs a query with the given parameters and returns every row as an array of its columns. */
    public static List<Object[]> queryRows(String sql, Object... params) {
        List<Object[]> rows = new ArrayList<>();
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            // JDBC parameters are 1-based, so params[0] binds the first '?'; a count that does not
            // match the placeholders makes the driver throw, which surfaces as
            // IllegalStateException.
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                // Column count is read once so every row array has the same length; an empty
                // result gives an empty list, never null.
                int count = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] row = new Object[count];
                    for (int i = 0; i < count; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Database query failed: " + sql, e);
        }
        return rows;
    }

    /** First column of the first row, or null when there is no row. */
    public static Object queryValue(String sql, Object... params) {
        List<Object[]> rows = queryRows(sql, params);
        // Extra rows and columns are ignored; a first column that is SQL NULL also gives null, so
        // callers can't tell it from no row.
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    /** The value of a settings row, or null when there is no such row. */
    public static String getSetting(String name) {
        // VALUE is quoted so the column name is not read as an SQL keyword.
        return (String) queryValue("SELECT \"VALUE\" FROM SETTINGS WHERE NAME = ?", name);
    }

    public static int update(String sql, Object... params) {
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Database update failed: " + sql, e);
        }
    }

    /**
     * Returns an empty Properties when the resource has no REMOTE_SYNC row. Otherwise the first
     * row fills the keys below, skipping SQL NULLs, so an account without a PASSWORDS row simply
     * lacks suPASSWORD or PASSWORD.
     */
    public static Properties getRemoteSyncDetails(Long resourceId) {
        Properties props = new Properties();
        List<Object[]> rows = queryRows("SELECT R.IPADDRESS, R.PROTOCOL, S.PROMPTS, S.USERSYNCMODE, S.REMOVEENTER, SA.LOGIN_NAME, SP.PASSWORD,"
                + " A.LOGIN_NAME, P.PASSWORD, A.ACCOUNT_ID FROM REMOTE_SYNC S JOIN RESOURCES R ON R.RESOURCE_ID = S.RESOURCE_ID"
                + " JOIN ACCOUNTS SA ON SA.ACCOUNT_ID = S.SU_ACCOUNT_ID LEFT JOIN PASSWORDS SP ON SP.ACCOUNT_ID = SA.ACCOUNT_ID"
                + " JOIN ACCOUNTS A ON A.ACCOUNT_ID = S.ACCOUNT_ID LEFT JOIN PASSWORDS P ON P.ACCOUNT_ID = A.ACCOUNT_ID"
                + " WHERE S.RESOURCE_ID = ?", resourceId);
        if (rows.isEmpty()) {
            return props;
        }
        // names[i] pairs with select column i; the tenth column, ACCOUNT_ID, is handled separately
        // below.
        String[] names = {"IPADDRESS", "PROTOCOL", "PROMPTS", "USERSYNCMODE", "REMOVEENTER", "suLOGINNAME", "suPASSWORD", "LOGINNAME", "PASSWORD"};
        Object[] row = rows.get(0);
        for (int i = 0; i < names.length; i++) {
            if (row[i] != null) {
                props.setProperty(names[i], row[i].toString());
            }
        }
        // put rather than setProperty keeps the id as its object, so getProperty("N_ACCID")
        // returns null because the value is not a String.
        props.put("N_ACCID", row[9]);
        return props;
    }

    public static String getResourceName(Long resourceId) {
        return (String) queryValue("SELECT RESOURCE_NAME FROM RESOURCES WHERE RESOURCE_ID = ?", resourceId);
    }

    public static String getOSType(Long resourceId) {
        return (String) queryValue("SELECT OS_TYPE FROM RESOURCES WHERE RESOURCE_ID = ?", resourceId);
    }

    public static int getSSHTelnetPort(String resourceId) {
        Object port = queryValue("SELECT PORT FROM RESOURCES WHERE RESOURCE_ID = ?", Long.valueOf(resourceId));
        // No resource row gives the SSH default 22; the cast expects PORT to come back as Integer.
        return port == null ? 22 : (Integer) port;
    }

    /** The prompt the resource shows to a normal user ("user") or to root ("root"). */
    public static String getUserPrompt(String resourceId, String userType) {
        // Any userType other than "root", including null, selects USER_PROMPT; only these two
        // fixed column names are spliced into the SQL.
        String column = "root".equals(userType) ? "ROOT_PROMPT" : "USER_PROMPT";
        return (String) queryValue("SELECT " + column + " FROM RESOURCES WHERE RESOURCE_ID = ?", Long.valueOf(resourceId));
    }

    public static Long getAccountId(Long resourceId, String accountName) {
        return (Long) queryValue("SELECT ACCOUNT_ID FROM ACCOUNTS WHERE RESOURCE_ID = ? AND LOGIN_NAME = ?", resourceId, accountName);
    }

    public static List getAccountId(long resourceId) {
        List<Long> ids = new ArrayList<>();
        for (Object[] row : queryRows("SELECT ACCOUNT_ID FROM ACCOUNTS WHERE RESOURCE_ID = ? ORDER BY ACCOUNT_ID", resourceId)) {
            ids.add((Long) row[0]);
        }
        return ids;
    }

    /** The id of the named user in the organization of the current thread. */
    public static Long getUserId(String userName) {
        return MSPUtil.getUserId(userName, MSPUtil.getOrgIdFromThreadLocal());
    }

    /** The signed-in user; in MSP mode, in the organization of the session (organization 1 when there is none). */
    public static Long getUserId(HttpServletRequest request) {
        String userName = PasstrixliteUtil.getUserName(request);
        if (userName == null) {
            return null;
        }
        if (!MSPUtil.isMSPEnabled) {
            return getUserId(userName);
        }
        String orgId = MSPWebClientUtil.getOrganizationFromSession(request);
        // Example: a session ORGNAME that resolves to id 5 looks the user up in organization 5; no
        // ORGNAME, or an unknown one, gives organization 1.
        return MSPUtil.getUserId(userName, orgId == null ? 1L : Long.parseLong(orgId));
    }

    public static Long getPasswordId(Long accountId) {
        return (Long) queryValue("SELECT PASSWORD_ID FROM PASSWORDS WHERE ACCOUNT_ID = ?", accountId);
    }

    public static String getPassword(Long passwordId) {
        return (String) queryValue("SELECT PASSWORD FROM PASSWORDS WHERE PASSWORD_ID = ?", passwordId);
    }

    public static void resourceAudit(String resourceName, String accountName, String operatedBy, String ipAddress,
            String operation, String reason) {
        update("INSERT INTO AUDIT (RESOURCE_NAME, ACCOUNT_NAME, OPERATED_BY, IP_ADDRESS, OPERATION, REASON, AUDIT_TIME)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?)", resourceName, accountName, operatedBy, ipAddress, operation, reason,
                new Timestamp(System.currentTimeMillis()));
    }

    public static String getAccessURL() {
        return PasstrixliteUtil.getSystemProperty("access.url", "");
    }
}
