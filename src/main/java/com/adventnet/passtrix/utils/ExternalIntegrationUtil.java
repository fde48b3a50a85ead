package com.adventnet.passtrix.utils;

import com.adventnet.passtrix.PersistenceHandler;

public class ExternalIntegrationUtil {

    /** The URL of an integrated application, or "" when it is not integrated. */
    public static String getProductURLForIntegrationApps(String appName) {
        Object url = PersistenceHandler.queryValue("SELECT URL FROM INTEGRATED_APPS WHERE APP_NAME = ?", appName);
        return url == null ? "" : url.toString();
    }
}
