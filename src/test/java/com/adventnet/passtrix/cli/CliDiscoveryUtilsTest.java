/*
 * Checks the JSON that CliDiscoveryUtils.collectDetailsForDiscovery builds for running a command
 * over a CLI session. One test reads connection, login and elevation details from the database and
 * shows that USERSYNCMODE switches the elevation between su and sudo. The other sets edition to
 * RAM and shows that the given Properties replace the stored details. It also shows that protocol
 * rdp yields null and that a login name starting with a dash is rejected. Both tests rely on
 * db.url pointing at the in-memory database named cli before any query.
 */
package com.adventnet.passtrix.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.passtrix.PersistenceHandler;

import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CliDiscoveryUtilsTest {

    @BeforeAll
    static void useTestDatabase() {
        // Set once before any test, so every persistence call in this class uses the cli database,
        // where the assertions expect rows for resources 1 and 2.
        System.setProperty("db.url", "jdbc:h2:mem:cli;DB_CLOSE_DELAY=-1");
    }

    private static JSONObject discover(long resourceId, Properties props) throws Exception {
        // Every call discovers the same command as admin from loopback; only the resource id and
        // the properties vary.
        return CliDiscoveryUtils.collectDetailsForDiscovery(resourceId, "cat /etc/passwd", props, "admin", "127.0.0.1", true, null);
    }

    @Test
    void detailsComeFromTheDatabase() throws Exception {
        JSONObject su = discover(1, null);
        assertEquals("linux-web.example.test", su.getString("hostAddr"));
        assertFalse(su.getBoolean("isTelnet"));
        JSONObject session = su.getJSONObject("cliSession");
        assertEquals(22, session.getInt("port"));
        assertEquals("webadmin", session.getString("loginName"));
        assertEquals("W3b-Admin!2", session.getString("password"));
        assertEquals("$", su.getJSONArray("promptString").getString(7));
        // For resource 1, command1 to command3 form the sequence: su to root, then the root
        // password, then the discovery command itself.
        assertEquals("su - root", su.getString("command1"));
        assertEquals("R00t-Pass!1", su.getString("command2"));
        assertEquals("cat /etc/passwd", su.getString("command3"));

        JSONObject sameAccount = discover(2, null);
        // Resource 2 gets no elevation commands, and its root prompt and Mac flag come from its
        // own row.
        assertFalse(sameAccount.has("command1"));
        assertEquals("#", sameAccount.getString("rootUserPrompt"));
        assertTrue(sameAccount.getBoolean("isMac"));

        // Mode 600 switches to sudo with the command inline and the login password as command2.
        // The finally block restores 400, so later discoveries see su again.
        PersistenceHandler.update("UPDATE REMOTE_SYNC SET USERSYNCMODE = '600' WHERE RESOURCE_ID = 1");
        try {
            JSONObject sudo = discover(1, null);
            assertEquals("sudo cat /etc/passwd", sudo.getString("command1"));
            assertEquals("W3b-Admin!2", sudo.getString("command2"));
        } finally {
            PersistenceHandler.update("UPDATE REMOTE_SYNC SET USERSYNCMODE = '400' WHERE RESOURCE_ID = 1");
        }
    }

    @Test
    void ramOnlyEditionTakesTheGivenProperties() throws Exception {
        Properties props = new Properties();
        props.setProperty("IPADDRESS", "given-host.example.test");
        props.setProperty("PROTOCOL", "telnet");
        props.setProperty("suLOGINNAME", "operator");
        props.setProperty("LOGINNAME", "webadmin");
        props.setProperty("userPrompt", ">");
        // edition is a JVM-wide property, so it is cleared in finally to keep other tests on the
        // database path.
        System.setProperty("edition", "RAM");
        try {
            JSONObject details = discover(1, props);
            assertEquals("given-host.example.test", details.getString("hostAddr"));
            assertTrue(details.getBoolean("isTelnet"));
            // Index 7 of promptString carries the user prompt, here the given > instead of the
            // stored $.
            assertEquals(">", details.getJSONArray("promptString").getString(7));
            assertEquals("su - operator", details.getString("command1"));

            props.setProperty("PROTOCOL", "rdp");
            // With protocol rdp no details are built, and null comes back.
            assertNull(discover(1, props));
            props.setProperty("suLOGINNAME", "-operator");
            // A su login name starting with - throws IllegalArgumentException instead of producing
            // "su - -operator".
            assertThrows(IllegalArgumentException.class, () -> discover(1, props));
        } finally {
            System.clearProperty("edition");
        }
    }
}
