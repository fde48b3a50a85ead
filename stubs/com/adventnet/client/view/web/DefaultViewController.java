/*
 * Stand-in for the web client framework's base view controller. The view dispatcher stand-in
 * calls processViewEvent for the view's controller.
 */
package com.adventnet.client.view.web;

import com.zoho.mickeyclient.action.ActionForward;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class DefaultViewController {

    public abstract ActionForward processViewEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response,
            String eventType) throws Exception;
}
