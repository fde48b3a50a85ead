/*
 * Provides thin static wrappers over JVM system properties, the request's principal and its
 * HttpSession, plus HTML attribute encoding with the OWASP encoder. Session reads and removals
 * never create a session; writes always do.
 */
package com.manageengine.passtrix.framework.persistence;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.owasp.encoder.Encode;

/**
 * Settings (JVM system properties), the signed-in user and the attributes kept in the HTTP session.
 */
public class PasstrixliteUtil {

    public static String getSystemProperty(String name) {
        return System.getProperty(name);
    }

    public static String getSystemProperty(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }

    /** The signed-in user's name, or null when nobody is signed in. */
    public static String getUserName(HttpServletRequest request) {
        Principal principal = request.getUserPrincipal();
        if (principal != null) {
            return principal.getName();
        }
        // Without a container principal, the name falls back to the session attribute principal,
        // converted with toString.
        Object name = getSessionDataTypeAttribute(request, "principal");
        return name == null ? null : name.toString();
    }

    public static Object getSessionDataTypeAttribute(HttpServletRequest request, String name) {
        // getSession(false) keeps a read from creating a session, so a request without one gets
        // null.
        HttpSession session = request.getSession(false);
        return session == null ? null : session.getAttribute(name);
    }

    public static void setSessionDataTypeAttribute(HttpServletRequest request, String name, Object value) {
        // getSession(true) creates the session when none exists, so a write always lands
        // somewhere.
        request.getSession(true).setAttribute(name, value);
    }

    public static void removeSessionDataTypeAttribute(HttpServletRequest request, String name) {
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.removeAttribute(name);
        }
    }

    public static String encodeHTMLAttribute(String value) {
        return Encode.forHtmlAttribute(value);
    }
}
