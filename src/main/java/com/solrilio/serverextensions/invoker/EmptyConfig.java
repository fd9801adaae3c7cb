/*
 * Supplies a ServletConfig with no init parameters and a fixed servlet name, passing through only
 * the context given at construction; DynamicServletContainer shares one instance among every
 * servlet it initializes.
 */
package com.solrilio.serverextensions.invoker;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * Servlet configuration without any init parameters.
 */
public class EmptyConfig implements ServletConfig {
    private ServletContext context;
    /**
     * One enumeration is handed out on every call, which works because it keeps no position.
     */
    private Enumeration paramNames;

    public EmptyConfig(ServletContext context) {
        this.context = context;
        paramNames = new EmptyEnumeration();
    }

    public String getInitParameter(String name) {
        return null;
    }

    public Enumeration getInitParameterNames() {
        return paramNames;
    }

    public ServletContext getServletContext() {
        return context;
    }

    public String getServletName() {
        return "com.solrilio.serverextensions.invoker.EmptyConfig";
    }

}
