/*
 * Stand-in for the web client framework's page-state helper: the per-request nonce that lets the
 * page's inline scripts run under a content security policy.
 */
package com.adventnet.client.view.web;

import java.security.SecureRandom;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

import org.owasp.encoder.Encode;

public class StateParserGenerator {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A random nonce, made once per request and kept as a request attribute. */
    public static String getNonceValue(HttpServletRequest request) {
        String nonce = (String) request.getAttribute("NONCE");
        if (nonce == null) {
            byte[] bytes = new byte[16];
            RANDOM.nextBytes(bytes);
            nonce = Base64.getEncoder().encodeToString(bytes);
            request.setAttribute("NONCE", nonce);
        }
        return nonce;
    }

    public static String getEncodedNonceValue(HttpServletRequest request) {
        return Encode.forHtmlAttribute(getNonceValue(request));
    }
}
