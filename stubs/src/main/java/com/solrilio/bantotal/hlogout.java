// Stand-in for a generated application object: a web panel that logs out.
package com.solrilio.bantotal;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class hlogout extends HttpServlet
{
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		request.setAttribute("ManagedSessionDestruction", "true");
		request.getSession().invalidate();
		response.sendRedirect("index.html");
	}
}
