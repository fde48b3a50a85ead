/*
 * Packs the details for opening a CLI session to a resource into a JSON object, one key per
 * parameter, with the removeEnter flag taken from the sync properties.
 */
package com.adventnet.passtrix.cli;

import java.util.Properties;

import org.json.JSONObject;

public class CliSessionUtil {

    /** The values a CLI session to the resource is opened with. */
    public static JSONObject buildOpenCliSessionJSON(String hostAddr, String credName, String loginName, String password,
            String suLoginName, String suPassword, int port, String prompts, boolean isTelnet, Properties syncProps,
            String operation, Long resourceId, Long accountId, Long nAccountId) {
        JSONObject session = new JSONObject();
        session.put("hostAddr", hostAddr);
        session.put("credName", credName);
        session.put("loginName", loginName);
        session.put("password", password);
        session.put("suLoginName", suLoginName);
        session.put("suPassword", suPassword);
        session.put("port", port);
        session.put("prompts", prompts);
        session.put("isTelnet", isTelnet);
        // Boolean.valueOf gives false when REMOVEENTER is absent or anything but "true" in any
        // case, e.g. "yes" becomes false.
        session.put("removeEnter", Boolean.valueOf(syncProps.getProperty("REMOVEENTER")));
        session.put("operation", operation);
        session.put("resourceId", resourceId);
        session.put("accountId", accountId);
        session.put("nAccountId", nAccountId);
        return session;
    }
}
