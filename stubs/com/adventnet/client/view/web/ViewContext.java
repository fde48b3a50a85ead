/*
 * Stand-in for the web client framework's view context: the view a request is for, as the view
 * dispatcher stand-in found it in views.properties. The reference id is the view name there.
 */
package com.adventnet.client.view.web;

public class ViewContext {

    private static long lastId = 0;

    private final String viewName;
    private final String uniqueId;

    public ViewContext(String viewName) {
        synchronized (ViewContext.class) {
            this.uniqueId = viewName + "_" + (++lastId);
        }
        this.viewName = viewName;
    }

    public ViewContext getModel() {
        return this;
    }

    public String getViewName() {
        return viewName;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getReferenceId() {
        return viewName;
    }
}
