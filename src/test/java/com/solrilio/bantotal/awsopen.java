// Test object: a web service that is also an access point; it counts the calls that reach it.
package com.solrilio.bantotal;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class awsopen extends awsecho
{
	public static int calls = 0;

	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// The call is counted before delegating, so a refused request leaves calls at 0.
		calls++;
		super.service(request, response);
	}
}
