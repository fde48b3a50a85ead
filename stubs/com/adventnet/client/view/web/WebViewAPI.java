/*
 * Stand-in for the web client framework's response helper: answers a view event with
 * {"success": ..., "message": ...} as JSON.
 */
package com.adventnet.client.view.web;

import com.zoho.mickeyclient.action.ActionForward;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class WebViewAPI {

    public static ActionForward sendResponse(HttpServletRequest request, HttpServletResponse response, boolean success,
            String message, Object data) throws IOException {
        JSONObject json = new JSONObject().put("success", success).put("message", message);
        if (data != null) {
            json.put("data", data);
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(json.toString());
        return null;
    }
}
