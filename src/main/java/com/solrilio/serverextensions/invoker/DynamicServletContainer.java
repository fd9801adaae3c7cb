/*
 * Keeps one servlet per class name, built by reflection on first request and initialized with a
 * configuration that has no parameters, then shuts all of them down together. Both getServlet and
 * destroy lock the container, so two first requests for the same name build and initialize only
 * one instance.
 */
package com.solrilio.serverextensions.invoker;

import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * Caches servlet instances by class name, creating and initializing them on first use.
 */
public class DynamicServletContainer {
    /**
     * Raw map from class name to servlet; an entry is added only after init succeeds.
     */
    private HashMap servlets;
    private ServletConfig emptyConfig;

    public DynamicServletContainer(ServletContext context) {
        servlets = new HashMap();
        emptyConfig = new EmptyConfig(context);
    }

    public synchronized HttpServlet getServlet(String servletName) throws ServletException {
        // Already in the map?
        HttpServlet servlet = (HttpServlet) servlets.get(servletName);
        if (servlet != null) {
            return servlet;
        }

        // Construct a new one, of a servlet class only
        try {
            // A class that does not extend HttpServlet fails in asSubclass; that error and any
            // load, construction or init failure become a ServletException and leave nothing
            // cached, so a later call tries again.
            servlet = Class.forName(servletName, false, getClass().getClassLoader()).asSubclass(HttpServlet.class).newInstance();
            servlet.init(emptyConfig);
            servlets.put(servletName, servlet);
        } catch (Exception e) {
            throw new ServletException(e);
        }

        return servlet;
    }

    public synchronized void destroy() {
        for (Iterator i = servlets.values().iterator(); i.hasNext();) {
            ((HttpServlet) i.next()).destroy();
        }
        // After clearing, getServlet builds fresh instances.
        servlets.clear();
    }
}
