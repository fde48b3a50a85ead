/*
 * Reads the cloud system property once, at class load, with false as the default.
 */
package com.adventnet.passtrix.utils;

import com.manageengine.passtrix.framework.persistence.PasstrixliteUtil;

public class StandAloneUtils {

    public static boolean IS_CLOUD = Boolean.parseBoolean(PasstrixliteUtil.getSystemProperty("cloud", "false"));
}
