/*
 * Starts the server on the proxy database, signs admin in once, and runs a loopback socket that
 * plays an HTTP proxy. For each connection, the fake proxy reads the request head up to the blank
 * line, queues it in proxyHeads and answers 200 ok. Tests post forms to ProxySettings.cc and
 * ProxyTest.cc. They then check the JSON answer, the SETTINGS rows, the type-5
 * MAIL_AUTH_CREDENTIAL row and the Proxy-Authorization header the fake proxy saw. After each test
 * the proxy settings return to direct, port 80 and empty values, stored credentials are deleted
 * and the queue is emptied, so tests do not depend on their order.
 */
package com.adventnet.passtrix.client.action;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.WebTestSupport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Saving and testing the proxy settings through the view dispatcher, with a tiny HTTP proxy on loopback. */
class ProxyViewControllersTest {

    /**
     * Prefix of every failure message the tests expect.
     */
    private static final String UNABLE = "Unable to establish";
    /**
     * Hands request heads from the proxy thread to the test thread; poll with a timeout waits for
     * a request or shows that none came.
     */
    private static final BlockingQueue<String> proxyHeads = new LinkedBlockingQueue<>();
    private static WebTestSupport web;
    private static ServerSocket proxy;
    private static String admin;

    @BeforeAll
    static void start() throws Exception {
        web = new WebTestSupport("proxy");
        admin = web.signIn("admin", "admin");
        // Port 0 on the loopback address gives a free port reachable only from this host.
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread proxyThread = new Thread(() -> {
            while (!proxy.isClosed()) {
                try (Socket socket = proxy.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), ISO_8859_1));
                    StringBuilder head = new StringBuilder();
                    // Reading stops at the empty line that ends the HTTP headers; any body is left
                    // unread.
                    for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                        head.append(line).append('\n');
                    }
                    proxyHeads.add(head.toString());
                    // Content-Length and Connection: close let the client read the two-byte body
                    // and finish without waiting for more.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".getBytes(ISO_8859_1));
                } catch (IOException e) {
                    // closed at the end
                }
            }
        });
        // Daemon, so the thread blocked in accept never keeps the JVM alive.
        proxyThread.setDaemon(true);
        proxyThread.start();
    }

    @AfterAll
    static void stop() throws Exception {
        // Closing the socket makes accept throw, after which the loop condition ends the proxy
        // thread.
        proxy.close();
        web.stop();
    }

    @AfterEach
    void restore() {
        // One CASE statement resets all PROXY rows: PROXY_DIRECT to true, PROXY_PORT to 80, and
        // every other PROXY row, including host, user and password, to empty.
        PersistenceHandler.update("UPDATE SETTINGS SET \"VALUE\" = CASE NAME WHEN 'PROXY_DIRECT' THEN 'true' WHEN 'PROXY_PORT' THEN '80' ELSE '' END"
                + " WHERE NAME LIKE 'PROXY%'");
        PersistenceHandler.update("DELETE FROM MAIL_AUTH_CREDENTIAL");
        proxyHeads.clear();
    }

    private static JSONObject post(String cookies, String view, String form) throws Exception {
        HttpResponse<String> response = web.send("POST", "/" + view + ".cc", form, "Cookie", cookies);
        // The body is passed as the failure message, so a non-200 answer shows what the server
        // returned.
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    private static Object setting(String name) {
        return PersistenceHandler.queryValue("SELECT \"VALUE\" FROM SETTINGS WHERE NAME = ?", name);
    }

    private static Object[] proxyCredential() {
        // Returns the first type-5 row as resource id and account id, or null when none is stored.
        List<Object[]> rows = PersistenceHandler.queryRows("SELECT RESOURCE_ID, ACCOUNT_ID FROM MAIL_AUTH_CREDENTIAL WHERE CRED_TYPE = 5");
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static String testForm(int port, String password, String manualAuth) {
        // sysName and accName select resource 1, account 2. authOption true sends the typed user
        // and password; false sends that account's stored credentials.
        return "DIRECT_CONNECTION_TO_INTERNET=false&PROXY_HOST=127.0.0.1&PROXY_PORT=" + port + "&PROXY_USERNAME=proxyuser&PROXY_PASSWORD="
                + password + "&sysName=1&accName=2&authOption=" + manualAuth;
    }

    /** The Proxy-Authorization the proxy saw, after the test answered success. */
    private static String proxyAuthorization(JSONObject answer) throws Exception {
        assertTrue(answer.getBoolean("success"), answer.toString());
        // Waits up to five seconds for the proxy to log a request. The head must start with a GET
        // to an absolute URL, the form requests take through an HTTP proxy.
        String head = proxyHeads.poll(5, TimeUnit.SECONDS);
        assertTrue(head.startsWith("GET http://proxy-check.example"), head);
        return head.lines().filter(line -> line.startsWith("Proxy-Authorization: ")).findFirst().orElse(null);
    }

    private static String basic(String credentials) {
        // Builds the expected header from the base64 of user:password in ISO-8859-1; for example,
        // proxyuser:pw gives "Basic cHJveHl1c2VyOnB3".
        return "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(ISO_8859_1));
    }

    @Test
    void savesProxyWithTypedCredentials() throws Exception {
        JSONObject answer = post(admin, "ProxySettings", "DIRECT_CONNECTION_TO_INTERNET=false&PROXY_HOST=proxy.local&PROXY_PORT=3128"
                + "&PROXY_USERNAME=proxyuser&PROXY_PASSWORD=s3cret&rbutton1=true");
        // With rbutton1=true the typed host, port, user and password are stored in SETTINGS, and
        // PROXY_DIRECT becomes false.
        assertTrue(answer.getBoolean("success"));
        assertEquals("Proxy settings saved successfully", answer.getString("message"));
        assertEquals("false", setting("PROXY_DIRECT"));
        assertEquals("proxy.local:3128 proxyuser s3cret",
                setting("PROXY_HOST") + ":" + setting("PROXY_PORT") + " " + setting("PROXY_USERNAME") + " " + setting("PROXY_PASSWORD"));
    }

    @Test
    void accountCredentialIsRememberedUntilDirect() throws Exception {
        assertTrue(post(admin, "ProxySettings", "DIRECT_CONNECTION_TO_INTERNET=false&PROXY_HOST=proxy.local&PROXY_PORT=3128"
                + "&PROXY_USERNAME=typed&PROXY_PASSWORD=typed&rbutton1=false&SysName=1&accName=2").getBoolean("success"));
        // With rbutton1=false, the account reference is stored as resource 1, account 2, and the
        // typed user and password are saved as empty strings.
        assertEquals("1 2", proxyCredential()[0] + " " + proxyCredential()[1]);
        assertEquals("proxy.local", setting("PROXY_HOST"));
        assertEquals("", setting("PROXY_USERNAME") + "" + setting("PROXY_PASSWORD"));

        // Switching to direct clears the host and removes the stored account reference.
        assertTrue(post(admin, "ProxySettings", "DIRECT_CONNECTION_TO_INTERNET=true&PROXY_PORT=").getBoolean("success"));
        assertEquals("true", setting("PROXY_DIRECT"));
        assertEquals("", setting("PROXY_HOST"));
        assertNull(proxyCredential());
    }

    @Test
    void accountTheUserMayNotReadIsRefused() throws Exception {
        // guest may not read resource 1, account 2. Saving is refused with the Unable prefix, and
        // the settings and credentials stay as reset.
        String guest = web.signIn("guest", "guest");
        JSONObject saved = post(guest, "ProxySettings", "DIRECT_CONNECTION_TO_INTERNET=false&PROXY_HOST=proxy.local&PROXY_PORT=3128"
                + "&rbutton1=false&SysName=1&accName=2");
        assertFalse(saved.getBoolean("success"));
        assertTrue(saved.getString("message").startsWith(UNABLE));
        assertNull(proxyCredential());
        assertEquals("true", setting("PROXY_DIRECT"));

        JSONObject tested = post(guest, "ProxyTest", testForm(proxy.getLocalPort(), "x", "false"));
        assertFalse(tested.getBoolean("success"));
        assertTrue(tested.getString("message").startsWith(UNABLE));
        // The test connection is refused before any request reaches the proxy; one second with no
        // queued head shows that.
        assertNull(proxyHeads.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void proxyTestSendsTypedCredentials() throws Exception {
        JSONObject answer = post(admin, "ProxyTest", testForm(proxy.getLocalPort(), "s3cret", "true"));
        assertEquals(basic("proxyuser:s3cret"), proxyAuthorization(answer));
        assertEquals("Connection to the proxy server established successfully", answer.getString("message"));
    }

    @Test
    void proxyTestUsesSavedOrAccountPassword() throws Exception {
        assertTrue(post(admin, "ProxySettings", "DIRECT_CONNECTION_TO_INTERNET=false&PROXY_HOST=127.0.0.1&PROXY_PORT=" + proxy.getLocalPort()
                + "&PROXY_USERNAME=proxyuser&PROXY_PASSWORD=saved-pw&rbutton1=true").getBoolean("success"));
        // The mask ******** with the saved host and user is replaced by the saved password. On
        // another host the mask is sent as typed. authOption false uses the stored credentials of
        // resource 1, account 2.
        assertEquals(basic("proxyuser:saved-pw"), proxyAuthorization(post(admin, "ProxyTest", testForm(proxy.getLocalPort(), "********", "true"))));
        String otherHost = testForm(proxy.getLocalPort(), "********", "true").replace("127.0.0.1", "localhost");
        assertEquals(basic("proxyuser:********"), proxyAuthorization(post(admin, "ProxyTest", otherHost)));
        assertEquals(basic("webadmin:W3b-Admin!2"), proxyAuthorization(post(admin, "ProxyTest", testForm(proxy.getLocalPort(), "typed", "false"))));
    }

    @Test
    void mspUserIsResolvedInTheSessionOrganization() throws Exception {
        // MSP mode is static and the AfterEach leaves it alone, so finally turns it off.
        MSPUtil.isMSPEnabled = true;
        try {
            String cookies = WebTestSupport.cookies(null, web.send("GET", "/index.html?ORGN_NAME=acme", null));
            String acmeAdmin = WebTestSupport.cookies(cookies, web.send("POST", "/j_security_check", "j_username=admin&j_password=acme", "Cookie", cookies));
            String form = "DIRECT_CONNECTION_TO_INTERNET=false&PROXY_HOST=127.0.0.1&PROXY_PORT=" + proxy.getLocalPort() + "&authOption=false";
            // In organization acme, ids 1000001 resolve to an account of that organization. Ids 1
            // and 2 are refused, and nothing reaches the proxy.
            assertEquals(basic("dba:Dba-Acme!5"), proxyAuthorization(post(acmeAdmin, "ProxyTest", form + "&sysName=1000001&accName=1000001")));
            JSONObject refused = post(acmeAdmin, "ProxyTest", form + "&sysName=1&accName=2");
            assertFalse(refused.getBoolean("success"));
            assertNull(proxyHeads.poll(1, TimeUnit.SECONDS));
        } finally {
            MSPUtil.isMSPEnabled = false;
        }
    }

    @Test
    void unreachableProxyIsReported() throws Exception {
        int closedPort;
        // Opening and then closing a server socket leaves a port with nothing listening, so a
        // connection to it fails.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = closed.getLocalPort();
        }
        // Both a direct-connection form and a proxy on the closed port report failure with the
        // Unable prefix.
        for (String form : new String[] {"DIRECT_CONNECTION_TO_INTERNET=true", testForm(closedPort, "s3cret", "true")}) {
            JSONObject answer = post(admin, "ProxyTest", form);
            assertFalse(answer.getBoolean("success"), form);
            assertTrue(answer.getString("message").startsWith(UNABLE), form);
        }
    }
}
