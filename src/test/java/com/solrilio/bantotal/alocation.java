// Test object: an access point that redirects by a Location header and status 302.
package com.solrilio.bantotal;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class alocation extends HttpServlet
{
	protected void service(HttpServletRequest request, HttpServletResponse response)
	{
		response.setHeader("Location", "com.solrilio.bantotal.amenu");
		// The tests expect this header and status pair to register a call.
		response.setStatus(302);
	}
}
