package com.adventnet.passtrix.server.util;

import com.manageengine.passtrix.framework.persistence.PasstrixliteUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServerUtil {

    /** Sends the request on to the application server; false when no application server is set. */
    public static boolean redirectToAppServer(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String appServerUrl = PasstrixliteUtil.getSystemProperty("app.server.url");
        if (appServerUrl == null || appServerUrl.trim().isEmpty()) {
            return false;
        }
        response.sendRedirect(appServerUrl.trim() + request.getRequestURI());
        return true;
    }
}
