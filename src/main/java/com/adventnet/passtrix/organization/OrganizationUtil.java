package com.adventnet.passtrix.organization;

import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PersistenceHandler;

import java.util.HashMap;
import java.util.function.Function;

public class OrganizationUtil {

    private static final OrganizationUtil INSTANCE = new OrganizationUtil();

    public static OrganizationUtil getInstance() {
        return INSTANCE;
    }

    public String getOrgLoginUrl(long orgId) {
        return (String) PersistenceHandler.queryValue("SELECT LOGIN_URL_NAME FROM ORGANIZATION WHERE ORG_ID = ?", orgId);
    }

    /** The id of the organization with this login URL name, or null when there is none. */
    public Long getOrganizationId(String orgUrlName) {
        return (Long) PersistenceHandler.queryValue("SELECT ORG_ID FROM ORGANIZATION WHERE LOWER(LOGIN_URL_NAME) = LOWER(?)", orgUrlName);
    }

    public static boolean isValidOrgUrlName(String orgUrlName) {
        return getOrgnID(orgUrlName) != null;
    }

    public static Long getOrgnID(String orgUrlName) {
        return INSTANCE.getOrganizationId(orgUrlName);
    }

    /** Organization id to its {start, end} id range. */
    public HashMap<Long, Long[]> getOrganizationIdRange() {
        HashMap<Long, Long[]> ranges = new HashMap<>();
        for (Object[] row : PersistenceHandler.queryRows("SELECT ORG_ID, START_ID, END_ID FROM ORGANIZATION")) {
            ranges.put((Long) row[0], new Long[]{(Long) row[1], (Long) row[2]});
        }
        return ranges;
    }

    /** Runs the task with the given organization set on the thread, and restores the previous one. */
    public static <T> T doThisForGivenOrg(Function<Long, T> task, Long orgId) {
        Long previous = MSPUtil.getOrgIdFromThreadLocal();
        MSPUtil.setOrgIdInThreadLocal(orgId);
        try {
            return task.apply(orgId);
        } finally {
            MSPUtil.setOrgIdInThreadLocal(previous);
        }
    }
}
