/*
 * Passes every request call through to the wrapped request except getServletPath, which returns
 * the string given at construction. ServletInvoker passes the last URI segment, so the target
 * servlet sees that segment as its path.
 */
package com.solrilio.serverextensions.invoker;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Request wrapper that reports a fixed servlet path.
 */
public class InvokerRequestWrapper extends HttpServletRequestWrapper {

    private String servletPath = null;


    public InvokerRequestWrapper(HttpServletRequest request, String servletPath) {
        super(request);
        this.servletPath = servletPath;
    }

    public String getServletPath() {
        return servletPath;
    }
}
