/*
 * Wraps a request so getSession can detect that the session seen at construction has been
 * replaced. It polls the container for the existing session with growing waits. It sets a sticky
 * sessionChanged flag when the id differs or a new session must be created, and the response
 * wrapper reads that flag.
 */
package com.solrilio.serverextensions;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

public class HttpServletRequestWrapperBase extends HttpServletRequestWrapper
{
	private static final int NTries = 4;
	private static final int WaitTime = 4000;
	
	private HttpServletRequest innerRequest;
	private String sessionId;
	private boolean sessionChanged = false;
	private boolean avoidSessionCheck; 
	
	public HttpServletRequestWrapperBase (HttpServletRequest request) throws IOException
	{
		super (request);
		this.innerRequest = request;
		this.avoidSessionCheck = false;
		// Null when the request arrived with no session, which turns the check off.
		this.sessionId = request.getSession (false) != null ? request.getSession().getId() : null;
	}
	
	public void setAttribute (String name, Object o)
	{
		// This name is never stored. It only disables the session check for the rest of the
		// request.
		if (name.equals ("ManagedSessionDestruction"))
			this.avoidSessionCheck = true;
		else
			super.setAttribute (name, o);
	}
	
	public HttpSession getSession()
	{
		return this.getSession (true);
	}
	
	public HttpSession getSession (boolean create)
	{
		// Once the flag is set or the check is off, calls go straight to the container.
		if (this.avoidSessionCheck || this.sessionId == null || this.sessionChanged)
			return this.innerRequest.getSession (create);

		HttpSession result = null;
		try
		{
			// Tries four times, sleeping 50, 200, 800 and 3200 ms after each miss, so a missing
			// session costs up to 4.25 s.
			long ms = 50;
			for (int i = 0; i < NTries; i++)
			{
				result = tryGetSession (ms);
				if (result != null)
					break;
				ms *= 4;
			}
		}
		catch (Exception ex)
		{
		}
		if (result != null)
		{
			if (!result.getId().equals (this.sessionId))
				this.sessionChanged = true;
			return result;
		}
		else
		if (!create)
			return null;
		else
		{
			this.sessionChanged = true;
			return this.innerRequest.getSession (true);
		}
	}
	
	private HttpSession tryGetSession()
	{
		HttpSession result = this.innerRequest.getSession (false);
		if (result != null)
			return result;
		try
		{
			Thread.sleep (WaitTime);
		}
		catch (Exception ignore) {}
		return null; 
	}
	
	/**
	 * Returns the current session without creating one, or sleeps ms and returns null.
	 */
	private HttpSession tryGetSession (long ms)
	{
		HttpSession result = this.innerRequest.getSession (false);
		if (result != null)
			return result;
		try
		{
			Thread.sleep (ms);
		}
		catch (Exception ignore) {}
		return null; 
	}
	
	public boolean getSessionChanged()
	{
		return this.sessionChanged;
	}
}
