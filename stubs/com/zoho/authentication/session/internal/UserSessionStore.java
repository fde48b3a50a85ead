/*
 * Stand-in for the sign-in framework's store of live single-sign-on (SSO) ids. The sign-in
 * stand-in registers an id at each sign-in; invalidate ends it.
 */
package com.zoho.authentication.session.internal;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UserSessionStore {

    private static final UserSessionStore INSTANCE = new UserSessionStore();

    private final Set<String> liveIds = ConcurrentHashMap.newKeySet();

    public static UserSessionStore getInstance() {
        return INSTANCE;
    }

    public void register(String ssoId) {
        liveIds.add(ssoId);
    }

    public boolean isValid(String ssoId) {
        return liveIds.contains(ssoId);
    }

    public void invalidate(String ssoId) {
        liveIds.remove(ssoId);
    }
}
