/*
 * Stand-in for the sign-in service, which is not rebuilt here. POST /j_security_check with
 * j_username and j_password is checked against the USERS table (SHA-256 of the password) of the
 * session's organization. Success: session principal, JSESSIONIDSSO (session attribute and cookie,
 * registered in UserSessionStore) and isLogin = TRUE. Failure: one more failed attempt counted for
 * the client address, and isLogin = FALSE.
 */
package com.adventnet.authentication.web;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.client.util.MSPWebClientUtil;
import com.zoho.authentication.session.internal.UserSessionStore;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.digest.DigestUtils;

public class SecurityCheckServlet extends HttpServlet {

    public static boolean isValidLogin(String loginName, String password, long orgId) {
        Object hash = PersistenceHandler.queryValue("SELECT PASSWORD_HASH FROM USERS WHERE LOGIN_NAME = ? AND ORG_ID = ?", loginName, orgId);
        return hash != null && password != null && hash.equals(DigestUtils.sha256Hex(password));
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String userName = request.getParameter("j_username");
        String orgId = MSPWebClientUtil.getOrganizationFromSession(request);
        HttpSession session = request.getSession(true);
        if (!isValidLogin(userName, request.getParameter("j_password"), orgId == null ? 1L : Long.parseLong(orgId))) {
            PersistenceHandler.update("MERGE INTO FAILED_LOGINS T USING (VALUES (CAST(? AS VARCHAR))) S(IP) ON T.IP_ADDRESS = S.IP"
                    + " WHEN MATCHED THEN UPDATE SET ATTEMPTS = ATTEMPTS + 1 WHEN NOT MATCHED THEN INSERT VALUES (S.IP, 1)",
                    ClientUtil.getRemoteIPAddress(request));
            session.setAttribute("isLogin", Boolean.FALSE);
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Invalid user name or password");
            return;
        }
        String ssoId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        session.setAttribute("principal", userName);
        session.setAttribute("JSESSIONIDSSO", ssoId);
        session.setAttribute("isLogin", Boolean.TRUE);
        UserSessionStore.getInstance().register(ssoId);
        Cookie cookie = new Cookie("JSESSIONIDSSO", ssoId);
        cookie.setPath("/");
        cookie.setHttpOnly(true);
        response.addCookie(cookie);
        response.sendRedirect("/");
    }
}
