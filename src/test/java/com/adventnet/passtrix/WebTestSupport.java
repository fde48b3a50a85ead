/*
 * Starts the application server for tests and drives it over HTTP. The constructor points db.url
 * at a named in-memory H2 database and server.dir at a fresh temporary directory. It then starts
 * the server on port 0, so a free port is chosen, and send reads that port back from the
 * connector. Cookies are carried by hand: cookies merges Set-Cookie values into one Cookie header,
 * cookie reads one value back, and session uses JSESSIONID to fetch the live HttpSession from the
 * context's session manager.
 */
package com.adventnet.passtrix;

import com.adventnet.passtrix.server.PassTrixServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/** The web server as the start runs it, on a free port with its own in-memory database. */
public final class WebTestSupport {

    public final Tomcat tomcat;
    private final HttpClient client = HttpClient.newHttpClient();

    public WebTestSupport(String dbName) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so its
        // data lasts for the whole run. A distinct dbName gives each caller its own database.
        System.setProperty("db.url", "jdbc:h2:mem:" + dbName + ";DB_CLOSE_DELAY=-1");
        System.setProperty("server.dir", Files.createTempDirectory("passtrix").toString());
        tomcat = PassTrixServer.startWebServer(0);
    }

    public HttpResponse<String> send(String method, String path, String form, String... headers) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + path))
                .method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
        if (form != null) {
            builder.header("Content-Type", "application/x-www-form-urlencoded");
        }
        if (headers.length > 0) {
            // headers holds alternating names and values, as HttpRequest.Builder.headers requires;
            // an odd count throws.
            builder.headers(headers);
        }
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The response's cookies as a Cookie header value, added to the given ones. */
    public static String cookies(String cookies, HttpResponse<?> response) {
        List<String> all = new ArrayList<>();
        if (cookies != null && !cookies.isEmpty()) {
            all.add(cookies);
        }
        for (String setCookie : response.headers().allValues("Set-Cookie")) {
            // Only the name=value part before the first semicolon is kept, dropping attributes
            // such as Path or HttpOnly. A repeated name is appended rather than replaced, so
            // cookie later returns the first occurrence.
            all.add(setCookie.split(";")[0]);
        }
        return String.join("; ", all);
    }

    public static String cookie(String cookies, String name) {
        for (String cookie : cookies.split("; ")) {
            if (cookie.startsWith(name + "=")) {
                // For "JSESSIONID=abc; X=1" and name JSESSIONID this returns abc. It returns null
                // when no entry has that name.
                return cookie.substring(name.length() + 1);
            }
        }
        return null;
    }

    /** Signs in through /j_security_check in a new session; returns the session's cookies. */
    public String signIn(String userName, String password) throws Exception {
        // The GET first obtains a session cookie, so the form post is made within that session.
        String cookies = cookies(null, send("GET", "/index.html", null));
        return cookies(cookies, send("POST", "/j_security_check", "j_username=" + userName + "&j_password=" + password, "Cookie", cookies));
    }

    public HttpSession session(String cookies) throws Exception {
        Context context = (Context) tomcat.getHost().findChildren()[0];
        // Takes the host's first child as the application context and finds the session by the
        // JSESSIONID cookie value.
        return context.getManager().findSession(cookie(cookies, "JSESSIONID")).getSession();
    }

    public void stop() throws Exception {
        // stop followed by destroy shuts the connector and releases the server's resources.
        tomcat.stop();
        tomcat.destroy();
    }
}
