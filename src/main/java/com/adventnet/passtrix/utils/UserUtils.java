/*
 * A user counts as disabled only when DISABLED reads Boolean TRUE; null counts as enabled.
 */
package com.adventnet.passtrix.utils;

import com.adventnet.passtrix.PersistenceHandler;

public class UserUtils {

    public static boolean isDisabledUser(Long userId) {
        return Boolean.TRUE.equals(PersistenceHandler.queryValue("SELECT DISABLED FROM USERS WHERE USER_ID = ?", userId));
    }
}
