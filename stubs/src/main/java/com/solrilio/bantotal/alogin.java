// Stand-in for a generated application object: an access point that opens calls.
package com.solrilio.bantotal;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.genexus.util.Encryption;

public class alogin extends HttpServlet
{
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		HttpSession session = request.getSession();
		session.setAttribute("SESSIONENCKEY", Encryption.getNewKey());
		session.setAttribute("CALLCOUNT", "0");
		response.sendRedirect("com.solrilio.bantotal.amenu");
	}
}
