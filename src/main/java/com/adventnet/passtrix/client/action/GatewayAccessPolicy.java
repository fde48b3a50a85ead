/*
 * Decides which gateway names a request may use for its transport, and detects parameters a
 * request must not carry. extractName pulls the name from the first path segment, and isAllowed
 * checks it against the HTTPS set or the WebSocket set. hasRestrictedParam flags maps carrying
 * hypervisor, vmid or CACHEID, and auditRestrictedParamDenied records such a denial.
 */
package com.adventnet.passtrix.client.action;

import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.utils.I18NUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Allowed gateway names per transport, and the parameters a request
 * must not carry.
 */
public final class GatewayAccessPolicy {
    private static final Logger LOGGER = Logger.getLogger(GatewayAccessPolicy.class.getName());

    /**
     * Matching uses exact, case-sensitive set lookup, so "clip" is not allowed where "CLIP" is.
     */
    private static final Set<String> ALLOWED_HTTPS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("CLIP", "DOWNLOAD")));
    private static final Set<String> ALLOWED_WSS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("RDP", "PLAY", "VNC", "SSH", "JOIN")));

    private static final String[] RESTRICTED_PARAMS =
            {"hypervisor", "vmid", "CACHEID"};

    private GatewayAccessPolicy() {
    }

    /** First path segment, ignoring leading slashes and any query or fragment. */
    public static String extractName(String requestOrProxyURL) {
        int start = 0;
        // Example: "//RDP/abc?x=1" skips two slashes to start at 2, stops at the "/" at index 5,
        // and returns "RDP"; "/?q" or "///" give "" because start reaches end.
        while (start < requestOrProxyURL.length() && requestOrProxyURL.charAt(start) == '/') {
            start++;
        }
        int end = requestOrProxyURL.length();
        for (int i = start; i < requestOrProxyURL.length(); i++) {
            char c = requestOrProxyURL.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                end = i;
                break;
            }
        }
        return start >= end ? "" : requestOrProxyURL.substring(start, end);
    }

    /** True when {@code name} is sanctioned for the given transport. */
    public static boolean isAllowed(String name, boolean webSocket) {
        // An empty or unknown name is in neither set, so it is refused.
        return (webSocket ? ALLOWED_WSS : ALLOWED_HTTPS).contains(name);
    }

    /** True when the map carries any restricted parameter. */
    public static boolean hasRestrictedParam(Map<String, String> values) {
        for (String param : RESTRICTED_PARAMS) {
            // A key mapped to null counts as absent; any non-null value, even an empty string,
            // counts as restricted.
            if (values.get(param) != null) {
                return true;
            }
        }
        return false;
    }

    /** Writes an audit entry for a request denied because of restricted parameters. */
    public static void auditRestrictedParamDenied(String server, String resourceName, String accountName) {
        // Audit failures are logged and swallowed, so the denial path never fails because its
        // audit entry could not be written.
        try {
            String pwdRetReason = I18NUtil.getMsg(
                    I18NUtil.getDefaultResourceBundle(),
                    "java.AuditConstants.unAuthorizedAccessRDPConnect", new String[]{server});
            PersistenceHandler.resourceAudit(resourceName, accountName,
                    I18NUtil.getMsg("java.AddAccountAction.NA"),
                    I18NUtil.getMsg("java.AddAccountAction.NA"),
                    AuditConstants.autologonDenied, pwdRetReason);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while adding audit", e);
        }
    }
}
