/*
 * Reads on/off settings, the session timeout of the thread's current organization and account
 * login names, all through PersistenceHandler queries.
 */
package com.adventnet.passtrix;

public class PMPUtils {

    public static boolean isSettingEnabled(String name) {
        return "true".equalsIgnoreCase(PersistenceHandler.getSetting(name));
    }

    /** The current organization's session timeout in minutes; 0 means none. */
    public static long getSessionTimeOut() {
        Object timeOut = PersistenceHandler.queryValue("SELECT SESSION_TIMEOUT FROM ORGANIZATION WHERE ORG_ID = ?", MSPUtil.getOrgIdFromThreadLocal());
        // Cast to Number rather than Long so any numeric column type converts; a missing
        // organization row gives 0.
        return timeOut == null ? 0 : ((Number) timeOut).longValue();
    }

    public static String getAccountName(Long accountId) {
        return (String) PersistenceHandler.queryValue("SELECT LOGIN_NAME FROM ACCOUNTS WHERE ACCOUNT_ID = ?", accountId);
    }
}
