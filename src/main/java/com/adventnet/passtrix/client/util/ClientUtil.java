/*
 * Reads server role flags from properties, normalizes client addresses, fetches the saved proxy
 * password and matches input against a regex.
 */
package com.adventnet.passtrix.client.util;

import com.adventnet.passtrix.PersistenceHandler;
import com.manageengine.passtrix.framework.persistence.PasstrixliteUtil;

import javax.servlet.http.HttpServletRequest;

public class ClientUtil {

    /**
     * These three flags are read once at class load, while isSlave rereads its property on each
     * call.
     */
    public static boolean isMSSQLSlave = Boolean.parseBoolean(PasstrixliteUtil.getSystemProperty("mssql.slave", "false"));
    public static boolean isROServer = Boolean.parseBoolean(PasstrixliteUtil.getSystemProperty("ro.server", "false"));
    public static boolean isDemo = Boolean.parseBoolean(PasstrixliteUtil.getSystemProperty("demo", "false"));

    public static boolean isSlave() {
        return Boolean.parseBoolean(PasstrixliteUtil.getSystemProperty("slave", "false"));
    }

    public static String getRemoteHost(HttpServletRequest request) {
        return getRemoteHost(request.getRemoteAddr());
    }

    /** The client address, with the IPv6 loopback given as 127.0.0.1. */
    public static String getRemoteHost(String address) {
        return "0:0:0:0:0:0:0:1".equals(address) || "::1".equals(address) ? "127.0.0.1" : address;
    }

    public static String getRemoteIPAddress(HttpServletRequest request) {
        return getRemoteHost(request);
    }

    /** The password saved with the proxy settings. */
    public static String getProxyServerPassword() {
        return PersistenceHandler.getSetting("PROXY_PASSWORD");
    }

    public static boolean validateInput(String regex, String value) {
        // matches needs the whole value to fit the regex, not just a part of it; null gives false.
        return value != null && value.matches(regex);
    }
}
