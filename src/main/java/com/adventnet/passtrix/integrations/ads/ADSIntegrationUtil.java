package com.adventnet.passtrix.integrations.ads;

import com.adventnet.passtrix.PersistenceHandler;

import java.util.List;

public class ADSIntegrationUtil {

    /** The URL of the integrated suite product with this tag, or "" when there is none. */
    public static String getProductURLFromADSF(String tagName) {
        List<Object[]> rows = PersistenceHandler.queryRows("SELECT PROTOCOL, HOST, PORT FROM ADSPRODUCTS WHERE TAG_NAME = ? AND IS_INTEGRATED = TRUE", tagName);
        if (rows.isEmpty()) {
            return "";
        }
        Object[] row = rows.get(0);
        return ADSFConnector.meoneAccess.constructURL((String) row[0], (String) row[1], (Integer) row[2]);
    }
}
