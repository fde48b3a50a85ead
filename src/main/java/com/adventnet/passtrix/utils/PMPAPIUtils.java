/*
 * Stores the proxy settings as name/value rows, checks an API user's allowed host, and runs the
 * text API command GET_PASSWORD. The command is split into its name and one option string, and the
 * options are parsed into a map. The resource is then looked up in the organization set on the
 * current thread, followed by the account in that resource and the calling user. The password is
 * read only after a readonly access check on that account passes. A wrong command, a missing
 * option, resource or account, or a refused access each returns a message string instead of a
 * password.
 */
package com.adventnet.passtrix.utils;

import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.security.AuthorizationUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PMPAPIUtils {

    private static Logger log = Logger.getLogger(PMPAPIUtils.class.getName());

    private static final String USAGE = "Usage: GET_PASSWORD --resource=<resource name> --account=<account name>";

    /**
     * Matches --name=value. The value is either quoted (group 3, spaces allowed, quotes dropped)
     * or a run of non-space characters (group 4). For --resource="Web Server", group 1 is resource
     * and group 3 is Web Server.
     */
    private static final Pattern OPTION = Pattern.compile("--(\\w+)=(\"([^\"]*)\"|(\\S+))");

    public static boolean proxySettings(boolean direct, String host, Long port, String userName, String password) {
        try {
            // Each pair is merged by NAME, so an existing row is overwritten and a missing one
            // created. A null port is stored as null. A RuntimeException from any write ends the
            // loop and makes the method return false.
            String[][] values = {{"PROXY_DIRECT", String.valueOf(direct)}, {"PROXY_HOST", host},
                {"PROXY_PORT", port == null ? null : port.toString()}, {"PROXY_USERNAME", userName}, {"PROXY_PASSWORD", password}};
            for (String[] value : values) {
                PersistenceHandler.update("MERGE INTO SETTINGS (NAME, \"VALUE\") KEY (NAME) VALUES (?, ?)", value[0], value[1]);
            }
            return true;
        } catch (RuntimeException e) {
            log.log(Level.SEVERE, "Unable to save the proxy settings", e);
            return false;
        }
    }

    /** True when the user has no API host restriction or the host is the one allowed. */
    public static boolean verifyApiUserHostname(Long userId, String host) {
        String allowedHost = (String) PersistenceHandler.queryValue("SELECT API_HOST FROM USERS WHERE USER_ID = ?", userId);
        // Only the stored value is trimmed, and the comparison ignores case, so a stored " Host1 "
        // matches host1.
        return allowedHost == null || allowedHost.trim().isEmpty() || allowedHost.trim().equalsIgnoreCase(host);
    }

    /**
     * Runs one API command for the user and returns its output. GET_PASSWORD returns the password of
     * a resource's account that the user may read.
     */
    public static String executeCommand(String command, String userName, String host) {
        // A limit of 2 keeps everything after the first whitespace run as one option string, so
        // quoted values with spaces reach the matcher intact.
        String[] parts = command.trim().split("\\s+", 2);
        if (!"GET_PASSWORD".equalsIgnoreCase(parts[0])) {
            return "Unknown command " + parts[0] + ". " + USAGE;
        }
        Map<String, String> options = new HashMap<>();
        Matcher matcher = OPTION.matcher(parts.length > 1 ? parts[1] : "");
        while (matcher.find()) {
            // Option names are lowercased, so --Resource works too. A repeated option keeps its
            // last value.
            options.put(matcher.group(1).toLowerCase(), matcher.group(3) != null ? matcher.group(3) : matcher.group(4));
        }
        String resourceName = options.get("resource");
        String accountName = options.get("account");
        if (resourceName == null || accountName == null) {
            return USAGE;
        }
        // The resource name is matched only within the organization taken from the current thread.
        Long resourceId = (Long) PersistenceHandler.queryValue("SELECT RESOURCE_ID FROM RESOURCES WHERE RESOURCE_NAME = ? AND ORG_ID = ?",
                resourceName, MSPUtil.getOrgIdFromThreadLocal());
        if (resourceId == null) {
            return "Resource " + resourceName + " not found";
        }
        Long accountId = PersistenceHandler.getAccountId(resourceId, accountName);
        if (accountId == null) {
            return "Account " + accountName + " not found in resource " + resourceName;
        }
        Long userId = PersistenceHandler.getUserId(userName);
        // An unknown user and a user without readonly access to the account get the same refusal
        // text.
        if (userId == null || !AuthorizationUtil.isAccountAccessible(userId, "readonly", accountId)) {
            return "You are not allowed to view the password of account " + accountName + " in resource " + resourceName;
        }
        return PersistenceHandler.getPassword(PersistenceHandler.getPasswordId(accountId));
    }
}
