// Test object: a web panel that answers through the response's writer.
package com.solrilio.bantotal;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class hwriter extends HttpServlet
{
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// Answers through the writer rather than the output stream the other panels use.
		response.getWriter().print("Writer");
	}
}
