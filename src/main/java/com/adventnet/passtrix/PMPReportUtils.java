package com.adventnet.passtrix;

/** The resource accounts whose credentials a mail or proxy server is reached with, by credential type. */
public class PMPReportUtils {

    public static void setMailAuthCredential(Long credentialType, Long resourceId, Long accountId) {
        PersistenceHandler.update("MERGE INTO MAIL_AUTH_CREDENTIAL (CRED_TYPE, RESOURCE_ID, ACCOUNT_ID) KEY (CRED_TYPE) VALUES (?, ?, ?)",
                credentialType, resourceId, accountId);
    }

    public static void deleteMailAuthCredential(Long credentialType) {
        PersistenceHandler.update("DELETE FROM MAIL_AUTH_CREDENTIAL WHERE CRED_TYPE = ?", credentialType);
    }
}
