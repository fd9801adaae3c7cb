// Stand-in for a generated application object: a web service.
package com.solrilio.bantotal;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class awsecho extends HttpServlet
{
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		response.getOutputStream().print("Echo: " + request.getQueryString());
	}
}
