/*
 * Stand-in for the web client framework's view dispatcher. /<View>.cc is looked up in
 * views.properties: a controller class gets processViewEvent, a path is forwarded to. The view's
 * ViewContext is put in request attribute VIEW_CTX. Views are for signed-in users only.
 */
package com.adventnet.client.view.web;

import com.manageengine.passtrix.framework.persistence.PasstrixliteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ViewDispatcherServlet extends HttpServlet {

    private final Properties views = new Properties();

    @Override
    public void init() throws ServletException {
        try (InputStream in = getClass().getResourceAsStream("/views.properties")) {
            views.load(in);
        } catch (IOException e) {
            throw new ServletException("Unable to read views.properties", e);
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String uri = request.getServletPath();
        String viewName = uri.substring(uri.lastIndexOf('/') + 1, uri.length() - ".cc".length());
        String target = views.getProperty(viewName);
        if (target == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        if (PasstrixliteUtil.getUserName(request) == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        ViewContext viewCtx = new ViewContext(viewName);
        request.setAttribute("VIEW_CTX", viewCtx);
        if (target.startsWith("/")) {
            request.getRequestDispatcher(target).forward(request, response);
            return;
        }
        try {
            DefaultViewController controller = (DefaultViewController) Class.forName(target).getDeclaredConstructor().newInstance();
            controller.processViewEvent(viewCtx, request, response, request.getMethod());
        } catch (IOException | ServletException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }
}
