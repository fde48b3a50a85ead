/*
 * Looks up localized text in the ApplicationResources bundle, either as a plain string or as a
 * MessageFormat pattern filled with the given arguments.
 */
package com.adventnet.passtrix.utils;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class I18NUtil {

    public static ResourceBundle getDefaultResourceBundle() {
        return ResourceBundle.getBundle("ApplicationResources");
    }

    public static String getMsg(String key) {
        return getDefaultResourceBundle().getString(key);
    }

    public static String getMsg(ResourceBundle bundle, String key, Object[] args) {
        return MessageFormat.format(bundle.getString(key), args);
    }
}
