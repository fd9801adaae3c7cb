// Test object: a web panel whose session is gone when it asks for it; it adds its own session cookie.
package com.solrilio.bantotal;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class hlost extends HttpServlet
{
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// This drops the session and makes a fresh one, then adds a stale JSESSIONID that must not
		// reach the client.
		request.getSession().invalidate();
		request.getSession();
		response.addCookie(new Cookie("JSESSIONID", "stale"));
		response.sendRedirect("com.solrilio.bantotal.amenu");
	}
}
