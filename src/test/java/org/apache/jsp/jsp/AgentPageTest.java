/*
 * Drives the Agent view over HTTP with one signed-in admin session. It checks the page itself, the
 * helper download when the AUTOLOGONHELPER setting is on, and the answers to PUT and OPTIONS. One
 * server and one sign-in serve every test, and the setting is turned off after each test so the
 * order of tests does not matter.
 */
package org.apache.jsp.jsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.WebTestSupport;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The helper download page through view Agent, signed in. */
class AgentPageTest {

    private static WebTestSupport web;
    /**
     * The Cookie header value returned by signIn, sent with every request so each one runs as the
     * signed-in admin.
     */
    private static String cookies;

    @BeforeAll
    static void start() throws Exception {
        web = new WebTestSupport("agent");
        cookies = web.signIn("admin", "admin");
    }

    @AfterAll
    static void stop() throws Exception {
        web.stop();
    }

    @AfterEach
    void autoLogonOff() {
        // Runs after every test, even a failing one, so the download branch cannot leak into
        // pageKeepsPersonalize. VALUE is quoted because it is a reserved word in H2.
        PersistenceHandler.update("UPDATE SETTINGS SET \"VALUE\" = 'false' WHERE NAME = 'AUTOLOGONHELPER'");
    }

    private static HttpResponse<String> agent(String method) throws Exception {
        // Each request carries PERSONALIZE=TRUE and has no body.
        return web.send(method, "/Agent.cc?PERSONALIZE=TRUE", null, "Cookie", cookies);
    }

    @Test
    void pageKeepsPersonalize() throws Exception {
        HttpResponse<String> page = agent("GET");
        assertEquals(200, page.statusCode());
        // (?s) lets .* span line breaks. The script tag must carry a nonce of at least 16
        // characters.
        assertTrue(page.body().matches("(?s).*<script type=\"text/javascript\" nonce=\"[^\"]{16,}\">\\s*loadScript\\('/javascript/ES6General.js'\\).*"),
                page.body());
        // The parameter must also end up stored in the session.
        assertEquals("TRUE", web.session(cookies).getAttribute("PERSONALIZE"));
    }

    @Test
    void helperIsDownloadedWhenAutoLogonIsOn() throws Exception {
        Path cab = Paths.get(System.getProperty("server.dir"), "webapps", "PassTrix", "PMPClient.cab");
        // Builds "0,1,...,2999": 10890 digits and 2999 commas, 13889 ASCII characters in all.
        // Since that is also its byte count, Content-Length can be compared with content.length().
        String content = IntStream.range(0, 3000).mapToObj(Integer::toString).collect(Collectors.joining(","));
        Files.createDirectories(cab.getParent());
        Files.writeString(cab, content);
        PersistenceHandler.update("UPDATE SETTINGS SET \"VALUE\" = 'true' WHERE NAME = 'AUTOLOGONHELPER'");

        HttpResponse<String> download = agent("GET");
        assertEquals(200, download.statusCode());
        // The helper is sent as an attachment under its file name rather than shown as a page.
        assertEquals("attachment; filename=PMPClient.cab", download.headers().firstValue("Content-Disposition").orElse(null));
        assertEquals(String.valueOf(content.length()), download.headers().firstValue("Content-Length").orElse(null));
        assertEquals(content, download.body());

        Files.delete(cab);
        // With the file gone, the request must end in a 5xx within 10 seconds.
        // assertTimeoutPreemptively aborts the call if it hangs longer.
        int status = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> agent("GET").statusCode());
        assertTrue(status >= 500, String.valueOf(status));
    }

    @Test
    void otherMethods() throws Exception {
        HttpResponse<String> put = agent("PUT");
        // PUT is refused with 405, and the Allow header lists the accepted methods, the same list
        // OPTIONS reports.
        assertEquals(405, put.statusCode());
        assertEquals("GET, HEAD, POST, OPTIONS", put.headers().firstValue("Allow").orElse(null));
        assertEquals("GET, HEAD, POST, OPTIONS", agent("OPTIONS").headers().firstValue("Allow").orElse(null));
    }
}
