package com.solrilio.serverextensions.invoker;

import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * Caches servlet instances by class name, creating and initializing them on first use.
 */
public class DynamicServletContainer {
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

        // Construct a new one
        try {
            servlet = (HttpServlet) Class.forName(servletName).newInstance();
            servlet.init(emptyConfig);
            servlets.put(servletName, servlet);
        } catch (Exception e) {
            throw new ServletException(e);
        }

        return servlet;
    }
}
