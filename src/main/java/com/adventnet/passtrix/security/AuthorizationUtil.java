package com.adventnet.passtrix.security;

import com.adventnet.passtrix.PersistenceHandler;

public class AuthorizationUtil {

    /** True when the user owns the account or the account is shared with the user. */
    public static boolean isAccountAccessible(Long userId, String permission, Long accountId) {
        return PersistenceHandler.queryValue("SELECT 1 FROM ACCOUNTS A WHERE A.ACCOUNT_ID = ? AND (A.OWNER_ID = ?"
                + " OR EXISTS (SELECT 1 FROM SHARED_ACCOUNTS S WHERE S.ACCOUNT_ID = A.ACCOUNT_ID AND S.USER_ID = ?))",
                accountId, userId, userId) != null;
    }
}
