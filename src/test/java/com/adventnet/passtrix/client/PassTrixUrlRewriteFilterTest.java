/*
 * Exercises the request filter through a real server with its own in-memory database named filter.
 * It covers response security headers, inactivity logout, a stray single-sign-on cookie,
 * organization resolution in MSP mode and the captcha after failed sign-ins. The tests flip static
 * switches (MSP mode, demo, read-only server and gateway port), and an AfterEach resets them so
 * one test's settings do not carry into the next. Rows a test inserts are removed in finally
 * blocks. Requests go through WebTestSupport, with cookies threaded by hand from one response into
 * the next request.
 */
package com.adventnet.passtrix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.lm.Authenticator;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.WebTestSupport;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.zoho.authentication.session.internal.UserSessionStore;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PassTrixUrlRewriteFilterTest {

    private static WebTestSupport web;

    @BeforeAll
    static void start() throws Exception {
        web = new WebTestSupport("filter");
    }

    @AfterAll
    static void stop() throws Exception {
        web.stop();
    }

    @AfterEach
    void resetSettings() {
        // These flags are static and shared by the server and the tests in this JVM. Each test
        // therefore starts with MSP off, no demo, not read-only and no gateway port.
        MSPUtil.isMSPEnabled = false;
        ClientUtil.isDemo = false;
        ClientUtil.isROServer = false;
        PersistenceHandler.sparkGatewayPort = 0;
    }

    private static String csp(HttpResponse<?> response) {
        // A missing header reads as an empty string, so contains and startsWith fail with the
        // policy text shown rather than with a NullPointerException.
        return response.headers().firstValue("Content-Security-Policy").orElse("");
    }

    @Test
    void securityHeaders() throws Exception {
        // With gateway port 8443, the page policy must list the gateway on loopback at that port
        // just before font-src and must allow media from self and blob URLs. Pages also get a
        // two-year HSTS header and Cache-Control no-store.
        PersistenceHandler.sparkGatewayPort = 8443;
        HttpResponse<String> page = web.send("GET", "/PassTrixMain.cc", null);
        assertTrue(csp(page).contains("https://127.0.0.1:8443; font-src") && csp(page).contains("media-src 'self' blob:"), csp(page));
        assertEquals("max-age=63072000; includeSubdomains", page.headers().firstValue("Strict-Transport-Security").orElse(null));
        assertEquals("no-store", page.headers().firstValue("Cache-Control").orElse(null));

        // Help pages get a separate policy that starts with default-src, self and an external help
        // site.
        assertTrue(csp(web.send("GET", "/help/index.html", null)).startsWith("default-src  'self' https://www.manageengine.com"));
        ClientUtil.isDemo = true;
        String demo = csp(web.send("GET", "/PassTrixMain.cc", null));
        // Demo mode widens the policy to a wildcard external domain and drops media-src.
        assertTrue(demo.contains("https://*.manageengine.com") && !demo.contains("media-src"), demo);
        // Static files such as stylesheets get no Cache-Control header, unlike pages, which get
        // no-store.
        assertTrue(web.send("GET", "/themes/main.css", null).headers().firstValue("Cache-Control").isEmpty());

        // Two integrated products are registered. Both origins must appear in the policy, and the
        // 9251 one must also appear in X-FRAME-OPTIONS. The rows are deleted in finally so the
        // other tests see no integration.
        PersistenceHandler.update("INSERT INTO ADSPRODUCTS VALUES (1, 'SUITE', TRUE, TRUE, 'https', 'localhost', 9251),"
                + " (2, 'OTHER', TRUE, FALSE, 'https', 'localhost', 8400)");
        try {
            HttpResponse<String> integrated = web.send("GET", "/PassTrixMain.cc", null);
            assertTrue(integrated.headers().firstValue("X-FRAME-OPTIONS").orElse("").contains("https://localhost:9251"));
            assertTrue(csp(integrated).contains("https://localhost:9251") && csp(integrated).contains(" https://localhost:8400"), csp(integrated));
        } finally {
            PersistenceHandler.update("DELETE FROM ADSPRODUCTS");
        }
    }

    @Test
    void inactiveSessionIsLoggedOut() throws Exception {
        String cookies = web.signIn("admin", "admin");
        String ssoId = WebTestSupport.cookie(cookies, "JSESSIONIDSSO");
        // A first request with the signed-in cookies, before the access time is wound back ten
        // minutes.
        web.send("GET", "/PassTrixMain.cc", null, "Cookie", cookies);
        long lastAccess = System.currentTimeMillis() - 10 * 60 * 1000;
        Authenticator.setSessionAccessTime(ssoId, lastAccess);
        // A terminal poll with INACTIVE_COUNT above zero and a DWR poll both leave the access time
        // ten minutes old. Only INACTIVE_COUNT=0 counts as activity and refreshes it.
        web.send("GET", "/terminal/t?INACTIVE_COUNT=3", null, "Cookie", cookies);
        web.send("GET", "/dwr/call/plainpoll.dwr", null, "Cookie", cookies);
        assertEquals(lastAccess, Authenticator.getSessionAccessTime(ssoId));
        web.send("GET", "/terminal/t?INACTIVE_COUNT=0", null, "Cookie", cookies);
        assertNotEquals(lastAccess, Authenticator.getSessionAccessTime(ssoId));

        // Thirty-one minutes idle, unlike the ten above, triggers logout. The next page request
        // returns 200 with an empty body, marks the SSO session for logout and records exactly one
        // INACTIVE_SESSION notification for user 1.
        Authenticator.setSessionAccessTime(ssoId, System.currentTimeMillis() - 31 * 60 * 1000);
        HttpResponse<String> cutOff = web.send("GET", "/PassTrixMain.cc", null, "Cookie", cookies);
        assertEquals(200, cutOff.statusCode());
        assertTrue(cutOff.body().isEmpty());
        assertEquals(Boolean.TRUE, Authenticator.getSessionLogoutTriggered(ssoId));
        assertEquals(1L, PersistenceHandler.queryValue("SELECT COUNT(*) FROM NOTIFICATIONS WHERE USER_ID = 1 AND TYPE = 'INACTIVE_SESSION'"));
        // Once logged out, terminal polls answer 204 No Content, and so does a request without any
        // cookies.
        assertEquals(204, web.send("GET", "/terminal/t", null, "Cookie", cookies).statusCode());
        assertEquals(204, web.send("GET", "/terminal/t", null).statusCode());
    }

    @Test
    void orphanedSsoCookieLogsOff() throws Exception {
        String ssoId = WebTestSupport.cookie(web.signIn("admin", "admin"), "JSESSIONIDSSO");
        // Only the SSO cookie is sent, without the session cookie it was issued with. The filter
        // redirects to the same page, expires the SSO cookie with Max-Age=0 and invalidates the
        // SSO session.
        HttpResponse<String> response = web.send("GET", "/PassTrixMain.cc", null, "Cookie", "JSESSIONIDSSO=" + ssoId);
        assertEquals(302, response.statusCode());
        assertTrue(response.headers().firstValue("Location").orElse("").endsWith("/PassTrixMain.cc"));
        assertTrue(response.headers().firstValue("Set-Cookie").orElse("").startsWith("JSESSIONIDSSO=; Max-Age=0"));
        assertFalse(UserSessionStore.getInstance().isValid(ssoId));
    }

    @Test
    void organizationIsResolved() throws Exception {
        MSPUtil.isMSPEnabled = true;
        // The first request picks organization acme. A later unknown name, nosuchorg, leaves the
        // session on acme.
        String cookies = WebTestSupport.cookies(null, web.send("GET", "/PassTrixMain.cc?ORGN_NAME=acme", null));
        web.send("GET", "/PassTrixMain.cc?ORGN_NAME=nosuchorg", null, "Cookie", cookies);
        assertEquals("acme", web.session(cookies).getAttribute("ORGNAME"));
        // Signing in within acme succeeds with a 302 redirect; the new cookies are merged into the
        // old ones.
        HttpResponse<String> signIn = web.send("POST", "/j_security_check", "j_username=admin&j_password=acme", "Cookie", cookies);
        assertEquals(302, signIn.statusCode());
        cookies = WebTestSupport.cookies(cookies, signIn);
        // After sign-in, a page response sets the PMP_ORG_HINT cookie to the organization name.
        String hint = WebTestSupport.cookie(WebTestSupport.cookies(null, web.send("GET", "/PassTrixMain.cc", null, "Cookie", cookies)), "PMP_ORG_HINT");
        assertEquals("acme", hint);

        // Fresh sessions are each resolved from a different source. The login page uses the hint
        // cookie, and the auth-key page uses APP_ORGNAME (Acme resolves to acme and sets
        // SETORGVALUESINCOOKIE to 2). The root path falls back to default, or uses the hint cookie
        // or ORGN_NAME when given.
        String anonymous = WebTestSupport.cookies(null, web.send("GET", "/login/login.jsp", null, "Cookie", "PMP_ORG_HINT=" + hint));
        assertEquals("acme", web.session(anonymous).getAttribute("ORGNAME"));
        String authKey = WebTestSupport.cookies(null, web.send("GET", "/login/AuthKeyLogin.jsp?APP_ORGNAME=Acme", null));
        assertEquals("acme", web.session(authKey).getAttribute("ORGNAME"));
        assertEquals("2", web.session(authKey).getAttribute("SETORGVALUESINCOOKIE"));
        String root = WebTestSupport.cookies(null, web.send("GET", "/", null));
        assertEquals("default", web.session(root).getAttribute("ORGNAME"));
        String hinted = WebTestSupport.cookies(null, web.send("GET", "/", null, "Cookie", "PMP_ORG_HINT=acme"));
        assertEquals("acme", web.session(hinted).getAttribute("ORGNAME"));
        String named = WebTestSupport.cookies(null, web.send("GET", "/?ORGN_NAME=acme", null));
        assertEquals("acme", web.session(named).getAttribute("ORGNAME"));

        // On a read-only server the login page redirects to app.server.url followed by the same
        // path. The property is cleared in finally.
        ClientUtil.isROServer = true;
        System.setProperty("app.server.url", "http://127.0.0.1:7999");
        try {
            assertEquals("http://127.0.0.1:7999/login/login.jsp", web.send("GET", "/login/login.jsp", null).headers().firstValue("Location").orElse(null));
        } finally {
            System.clearProperty("app.server.url");
        }
    }

    @Test
    void repeatedFailedSignInsLeadToCaptcha() throws Exception {
        String cookies = WebTestSupport.cookies(null, web.send("GET", "/PassTrixMain.cc", null));
        try {
            // Five wrong passwords in the same pre-sign-in session each get 401.
            for (int attempt = 1; attempt <= 5; attempt++) {
                assertEquals(401, web.send("POST", "/j_security_check", "j_username=admin&j_password=wrong", "Cookie", cookies).statusCode());
            }
            // Without a Referer the page is not redirected. With one, it redirects to /Captcha.cc,
            // compared after stripping the scheme and host.
            assertNull(web.send("GET", "/PassTrixMain.cc", null, "Cookie", cookies).headers().firstValue("Location").orElse(null));
            HttpResponse<String> page = web.send("GET", "/PassTrixMain.cc", null, "Cookie", cookies, "Referer", "http://127.0.0.1/");
            assertEquals("/Captcha.cc", page.headers().firstValue("Location").orElse("").replaceFirst("^http://[^/]+", ""));
        } finally {
            // The failed attempts are kept in FAILED_LOGINS, so they are deleted to let later
            // sign-ins start clean.
            PersistenceHandler.update("DELETE FROM FAILED_LOGINS");
        }
    }
}
