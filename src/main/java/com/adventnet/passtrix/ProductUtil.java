package com.adventnet.passtrix;

import com.manageengine.passtrix.framework.persistence.PasstrixliteUtil;

public class ProductUtil {

    /** The product's folder under the server's webapps folder. */
    public static String getHomeDirectory() {
        return PasstrixliteUtil.getSystemProperty("home.dir", "PassTrix");
    }
}
