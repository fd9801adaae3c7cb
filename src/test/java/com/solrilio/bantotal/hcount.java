// Test object: a web panel that answers how often it was initialised.
package com.solrilio.bantotal;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class hcount extends HttpServlet
{
	/**
	 * The count is static, so it covers every instance; "1" on two requests means one instance was
	 * made.
	 */
	private static int inits = 0;

	public void init()
	{
		inits++;
	}

	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		response.getOutputStream().print(inits);
	}
}
