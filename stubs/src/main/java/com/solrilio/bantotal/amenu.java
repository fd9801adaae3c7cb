// Stand-in for a generated application object: a page that opens only on a call that was registered for it.
package com.solrilio.bantotal;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class amenu extends HttpServlet
{
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		response.getOutputStream().print("Menu");
	}
}
