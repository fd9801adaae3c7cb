/*
 * Wraps a response to watch redirects made either by sendRedirect or by a Location header followed
 * by a 302 status. When the request wrapper reports a changed session, the redirect goes to the
 * filter's server-reloaded error URL and the JSESSIONID cookie is held back. Otherwise the target
 * is passed to the filter's setRedirectInvokedUrl. It also swallows a fromPopup cookie, keeps the
 * FRValue cookie, and exposes these findings through its getters.
 */
package com.solrilio.serverextensions;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

public class HttpSecurityServletResponseWrapper extends HttpServletResponseWrapper
{
	private MainFilter filter;
	private HttpServletRequestWrapperBase request;
	private String redirectLocation;
	private boolean fromPopup;
	private Cookie frValue;
	private boolean redirected;
	private boolean pdfResponse;

	public HttpSecurityServletResponseWrapper (HttpServletResponse srvResponse, MainFilter filter, HttpServletRequestWrapperBase request) throws IOException
	{
		super (srvResponse);
		this.filter = filter;
		this.request = request;
		this.frValue = null;
		this.redirectLocation = null;
		this.fromPopup = false;
		this.redirected = false;
	}

	public void sendRedirect (String loc) throws IOException, IllegalStateException
	{
		// Fetching or creating the session first lets the request wrapper update its
		// changed-session flag before that flag is read below.
		HttpSession session = this.request.getSession (true);
		this.redirected = true;
		if (this.request.getSessionChanged())
			super.sendRedirect (this.filter.getServerReloadedErrorURL());
		else
		{
			this.filter.setRedirectInvokedUrl (this.request, this, session, loc);
			super.sendRedirect (loc);
		}
	}

	public void setHeader (String headerName, String headerValue)
	{
		// The name match ignores case. The value is kept until a 302 status consumes it.
		if (headerName.toUpperCase().equals ("LOCATION"))
			this.redirectLocation = headerValue;
		super.setHeader (headerName, headerValue);
	}
	
	public void setStatus (int sc)
	{
		// Only a 302 with a non-empty captured Location counts. Other codes pass straight through.
		if (sc == HttpServletResponse.SC_MOVED_TEMPORARILY && this.redirectLocation != null && !this.redirectLocation.equals(""))
		{
			this.redirected = true;
			if (this.request.getSessionChanged())
			{
				try
				{
					super.sendRedirect (this.filter.getServerReloadedErrorURL());
					return;
				}
				catch (IOException ex)
				{
					// If the error redirect throws, the header and status are set by hand. The
					// code then falls through and records the original location.
					super.setHeader ("Location", this.filter.getServerReloadedErrorURL());
					super.setStatus (HttpServletResponse.SC_MOVED_TEMPORARILY);
				}
			}
			HttpSession session = this.request.getSession (true);
			this.filter.setRedirectInvokedUrl (this.request, this, session, this.redirectLocation);
			// Cleared so a later status call does not record the same redirect again.
			// getRedirectLocation returns null from then on.
			this.redirectLocation = null;
		}
		super.setStatus (sc);
	}
	
	public void addHeader (String headerName, String headerValue)
	{
		if (headerName.toUpperCase().equals ("LOCATION"))
			this.redirectLocation = headerValue;
		super.addHeader (headerName, headerValue);
	}
	
	public void addCookie (Cookie cookie)
	{
		// The cookie name is trimmed and compared without case.
		if (this.request.getSessionChanged() && cookie.getName().trim().toUpperCase().equals ("JSESSIONID"))
			return;
		if (cookie.getName().equals ("fromPopup"))
		{
			// This cookie is never sent to the client; only the flag remains.
			this.fromPopup = true;
			return;
		}
		else
			if (cookie.getName().equals ("FRValue"))
				this.frValue = cookie;
		super.addCookie (cookie);
	}
	
	public String getRedirectLocation()
	{
		return this.redirectLocation;
	}
	
	public boolean comesFromPopup()
	{
		return this.fromPopup;
	}
	
	public Cookie getFRValue()
	{
		return this.frValue;
	}
	
	public boolean isRedirected()
	{
		return this.redirected;
	}
}
