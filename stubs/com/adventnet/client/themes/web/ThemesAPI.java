/*
 * Stand-in for the web client framework's themes: the theme folder of the request, taken from the
 * THEME_DIR request or session attribute, "themes/default" otherwise.
 */
package com.adventnet.client.themes.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ThemesAPI {

    public static String getThemeDirForRequest(HttpServletRequest request) {
        Object themeDir = request.getAttribute("THEME_DIR");
        HttpSession session = request.getSession(false);
        if (themeDir == null && session != null) {
            themeDir = session.getAttribute("THEME_DIR");
        }
        return themeDir == null ? "themes/default" : themeDir.toString();
    }
}
