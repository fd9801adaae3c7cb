/*
 * Sends each request to a servlet named by the last segment of the request URL. That segment is
 * accepted only when it starts with the fixed package prefix; the servlet is fetched or created
 * through a DynamicServletContainer, and the request is wrapped so its servlet path is the last
 * URI segment. init must run before service because it creates the container, and destroy shuts
 * down every cached servlet.
 */
package com.solrilio.serverextensions.invoker;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Treats the last segment of the request URL as a servlet class name and forwards the request to it.
 */
public class ServletInvoker extends HttpServlet {

    private DynamicServletContainer mapping;

    // only the application's objects are invoked
    private static String ServletNamePrefix="com.solrilio.bantotal.";


    public void service(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        HttpServlet targetServlet;
        // The name is worked out twice, once for this check and once for the lookup; both calls
        // read the same URL, so they agree.
        if (getTargetRequestClassName(req) == null) {
            throw new ServletException("Cannot find target resource: " + req.getRequestURL());
        } else {
            targetServlet = mapping.getServlet(getTargetRequestClassName(req));
        }

        // Example: URI /app/com.solrilio.bantotal.Foo gives servlet path
        // com.solrilio.bantotal.Foo; a URI with no slash is kept whole.
        String servletPath = req.getRequestURI();
        int slash = servletPath.lastIndexOf('/');
        if (slash >= 0) {
            servletPath = servletPath.substring(slash + 1);
        }

        InvokerRequestWrapper wrappedReq = new InvokerRequestWrapper(req, servletPath);

        targetServlet.service(wrappedReq, resp);
    }

    public void init() throws ServletException {
        this.mapping = new DynamicServletContainer(getServletContext());
    }

    public void destroy() {
        mapping.destroy();
    }

    private String getTargetRequestClassName(HttpServletRequest req) {
        String servletName = req.getRequestURL().toString();
        // lastIndexOf gives -1 when there is no slash, so adding 1 keeps the whole string; a URL
        // ending in a slash gives an empty name, which fails the prefix check and returns null.
        servletName = servletName.substring(servletName.lastIndexOf('/') + 1);

        if (servletName.startsWith(ServletNamePrefix)) {
            return servletName;
        } else {
            return null;
        }
    }
}
