package com.adventnet.passtrix.client.util;

import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.manageengine.passtrix.framework.persistence.PasstrixliteUtil;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class MSPWebClientUtil {

    public static boolean isMatches(String regex, String uri) {
        return regex != null && uri != null && Pattern.matches(regex, uri);
    }

    /** Makes the named organization the current thread's organization. */
    public static void setMSPClientSettings(String orgName, String userName) {
        MSPUtil.setOrgIdInThreadLocal(OrganizationUtil.getOrgnID(orgName));
    }

    /** The id of the organization named in the session, or null when there is none. */
    public static String getOrganizationFromSession(HttpServletRequest request) {
        Object orgName = PasstrixliteUtil.getSessionDataTypeAttribute(request, "ORGNAME");
        Long orgId = orgName == null ? null : OrganizationUtil.getOrgnID(orgName.toString());
        return orgId == null ? null : orgId.toString();
    }
}
