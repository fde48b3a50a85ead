package com.adventnet.passtrix;

import com.adventnet.passtrix.organization.OrganizationUtil;
import com.manageengine.passtrix.framework.persistence.PasstrixliteUtil;

import java.util.Map;
import java.util.TreeMap;

/**
 * Multi-organization (MSP) mode: the organization of the current thread, the organizations' users
 * and the tables whose rows belong to one organization.
 */
public class MSPUtil {

    public static boolean isMSPEnabled = Boolean.parseBoolean(PasstrixliteUtil.getSystemProperty("msp.enabled", "false"));

    private static final MSPUtil INSTANCE = new MSPUtil();

    private static final ThreadLocal<Long> ORG_ID = new ThreadLocal<>();

    public static MSPUtil getInstance() {
        return INSTANCE;
    }

    public static boolean isValid(String value) {
        return value != null && !value.trim().isEmpty() && !"null".equalsIgnoreCase(value.trim());
    }

    public static Long getUserId(String userName, long orgId) {
        return (Long) PersistenceHandler.queryValue("SELECT USER_ID FROM USERS WHERE LOGIN_NAME = ? AND ORG_ID = ?", userName, orgId);
    }

    /** The login URL name of the default organization. */
    public static String getMSPOrgLoginUrl() {
        return OrganizationUtil.getInstance().getOrgLoginUrl(1);
    }

    public static Long getOrgIdFromThreadLocal() {
        Long orgId = ORG_ID.get();
        return orgId == null ? 1L : orgId;
    }

    public static void setOrgIdInThreadLocal(Long orgId) {
        ORG_ID.set(orgId);
    }

    /** Segregated table name (any case) to the column that holds its organization-ranged id. */
    public Map<String, String> getSegregatedTableNameVsId() {
        Map<String, String> tables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Object[] row : PersistenceHandler.queryRows("SELECT TABLE_NAME, ID_COLUMN FROM SEGREGATED_TABLES")) {
            tables.put((String) row[0], (String) row[1]);
        }
        return tables;
    }
}
