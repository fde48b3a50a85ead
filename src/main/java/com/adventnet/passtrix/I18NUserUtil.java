package com.adventnet.passtrix;

import com.adventnet.passtrix.utils.I18NUtil;

/** Messages in the user's language; this server has one bundle. */
public class I18NUserUtil {

    public static String getMsg(String key) {
        return I18NUtil.getMsg(key);
    }

    public static String getMsg(String key, Object[] args) {
        return I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(), key, args);
    }
}
