/*
 * Stand-in for the application gateway's shared helpers: a JSON array of an iterable's items.
 */
package com.manageengine.appgateway.shared.utils;

import org.json.JSONArray;

public class CommonUtils {

    public static JSONArray getJSONArrayForIterable(Iterable<?> items) {
        JSONArray array = new JSONArray();
        for (Object item : items) {
            array.put(item);
        }
        return array;
    }
}
