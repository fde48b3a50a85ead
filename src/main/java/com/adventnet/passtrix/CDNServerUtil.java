package com.adventnet.passtrix;

import com.manageengine.passtrix.framework.persistence.PasstrixliteUtil;

public class CDNServerUtil {

    /** The path served from the content delivery server, or from this server when none is set. */
    public static String getFilePath(String path) {
        return PasstrixliteUtil.getSystemProperty("cdn.url", "") + path;
    }
}
