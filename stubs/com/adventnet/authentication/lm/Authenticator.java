/*
 * Stand-in for the sign-in framework's session bookkeeping: per single-sign-on (SSO) id, the last
 * access time and whether a logout was triggered, kept in memory. Null when the id is unknown.
 */
package com.adventnet.authentication.lm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Authenticator {

    private static final Map<String, Long> ACCESS_TIMES = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> LOGOUT_TRIGGERED = new ConcurrentHashMap<>();

    public static Long getSessionAccessTime(String ssoId) {
        return ACCESS_TIMES.get(ssoId);
    }

    public static void setSessionAccessTime(String ssoId, Long time) {
        ACCESS_TIMES.put(ssoId, time);
    }

    public static Boolean getSessionLogoutTriggered(String ssoId) {
        return LOGOUT_TRIGGERED.get(ssoId);
    }

    public static void setSessionLogoutTriggered(String ssoId, Boolean triggered) {
        LOGOUT_TRIGGERED.put(ssoId, triggered);
    }
}
