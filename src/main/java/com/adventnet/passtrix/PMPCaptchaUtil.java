package com.adventnet.passtrix;

public class PMPCaptchaUtil {

    /** Failed sign-ins from this address, or null when there were none. */
    public static Long getNoOfAttempt(String ipAddress) {
        return (Long) PersistenceHandler.queryValue("SELECT ATTEMPTS FROM FAILED_LOGINS WHERE IP_ADDRESS = ?", ipAddress);
    }
}
