/*
 * Guards requests whose URL contains "/servlet": paths naming WEB-INF or META-INF get a 404, paths
 * outside the configured package are forwarded through the servlet context, and package requests
 * are wrapped and checked by beginRequest and endRequest around chain.doFilter. The check ties
 * each call to an encrypted call id carried in the FRValue cookie, with its target URL and kind
 * kept in session attributes INVOKEDURL and CALLKIND suffixed by that id. A target is accepted
 * only when it matches the URL recorded for its call or its implementation class exposes
 * isAccessPoint. Session maps currentReqs and currentReqsReverse link FRRequestId values to
 * FRValue values across requests. A per-thread flag records an error response, which suppresses
 * later redirects and the start of TasksMonitor.
 */
package com.solrilio.serverextensions;

import com.genexus.util.Encryption;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public final class MainFilter implements Filter, java.io.Serializable
{
	/**
	 * Static, so it is shared by every filter instance; init adds each "bt." init parameter,
	 * overwriting equal keys.
	 */
	public static java.util.Properties props = new Properties();
	private static final long serialVersionUID = 5990263717244871989L;

	private static final String AccessDeniedURL = "accessDenied.html";
	private static final String Package = "com.solrilio.bantotal";
	private static final String ErrorPage =  "/servlet/com.solrilio.bantotal.hfrerror";
	private static final String MainPage = "index.html";

	private FilterConfig filterConfig = null;
	private String contextPath;
	/**
	 * When false, SOAP targets pass only if the request attribute "bt.ws.basicauthenticated" is
	 * "true"; otherwise they get a 403.
	 */
	private boolean allowSOAP = true;
	// se marca cuando el request de este thread ya fue respondido con un error
	private static final ThreadLocal responseSent = new ThreadLocal();

	public static String getVersion()
	{
		return "v1_0_9 - 03/03/2017";
	}

	public MainFilter()
	{
		filterConfig = null;
	}
		
	public void destroy() 
	{
		filterConfig = null;
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
		throws IOException, ServletException 
	{

		// Overwritten on every request, so getServerReloadedErrorURL reflects the context path of
		// the most recent request.
		contextPath = ((javax.servlet.http.HttpServletRequest)request).getContextPath();

		ServletContext servletContext = filterConfig.getServletContext( );

		String url = ((HttpServletRequest)request).getRequestURL().toString();
		// URLs without "/servlet" go to the chain untouched.
		int ilast = url.lastIndexOf("/servlet");
		if(ilast == -1)
		{
			chain.doFilter(request, response);
			return;
		}

		String servletPath =  url.substring(ilast+8,url.length());

		// no se sirve nada de WEB-INF ni de META-INF
		if (isProtectedPath(servletPath))
		{
			((HttpServletResponse)response).sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		// The package name may appear anywhere in the path, not only at its start.
		if (servletPath.indexOf(Package)!= -1)
		{
			// CONTROL Y VALIDACION

			HttpServletRequest lrequest = (HttpServletRequest)request;
			String ct = lrequest.getContentType();
			// Multipart bodies get the multipart wrapper unless the target class has a public
			// no-arg avoidUpload method.
			if (ct != null && ct.indexOf("multipart/form-data")!= -1 && 
				!avoidUploadValidation(lrequest))
			{
				try
				{
					HttpMultipartServletRequestWrapper wrequest = new HttpMultipartServletRequestWrapper(lrequest);
					HttpSession session = lrequest.getSession(true);

					privateDoFilter(wrequest, 
						new HttpSecurityServletResponseWrapper(
						(HttpServletResponse)response,this,wrequest), session, chain);
				}
				catch (OutOfMemoryError ex)
				{
					// Marks the error so the monitor check below is skipped for this request.
					responseSent.set(Boolean.TRUE);
					((HttpServletResponse)response).sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
				}
			}
			else
			{
				HttpServletRequestWrapperBase wrequest = new HttpServletRequestWrapperBase(lrequest);
				HttpSession session = lrequest.getSession(true);

				privateDoFilter(wrequest,
						new HttpSecurityServletResponseWrapper(
						(HttpServletResponse)response,this,wrequest), session, chain);
			}
			// The monitor starts only after a request that drew no error response and targets a
			// web panel or web service; isWebPanelOrWebService is evaluated again here against the
			// unwrapped response.
			if (!TasksMonitor.getIsRunning() && !Boolean.TRUE.equals(responseSent.get()))
			{
				if (isWebPanelOrWebService(lrequest, response))
				{
					TasksMonitor.start();
				}
			}
		}
		else
		{
			// CONTROL DE CACHE DE MAIN PAGE
			if (servletPath.indexOf(MainPage) != -1)
			{
				((HttpServletResponse)response).addHeader("Pragma","no-cache");
				// A missing User-Agent or one containing "MSIE" gets only "no-cache"; other agents
				// also get "no-store".
				String ua = ((HttpServletRequest)request).getHeader("User-Agent");
				if (ua !=null && ua.indexOf("MSIE") == -1)
					((HttpServletResponse)response).addHeader("Cache-Control","no-store, no-cache");
				else
					((HttpServletResponse)response).addHeader("Cache-Control","no-cache");

			}
  			// servletPath is relative to the context, so the leading "/servlet" is dropped before
  			// forwarding.
  			servletContext.getRequestDispatcher(servletPath).forward(request, response);
		}
	}  
	
	public void init(FilterConfig cfg) throws ServletException 
	{
		this.filterConfig = cfg;
		String error = "";

		// This local name shadows the static props field, which is why the field is written with
		// its full class name below.
		Enumeration props = filterConfig.getInitParameterNames();		
		while (props.hasMoreElements()) 
		{
			String name = (String)props.nextElement();
			if (name.startsWith("bt."))
				com.solrilio.serverextensions.MainFilter.props.setProperty(name, filterConfig.getInitParameter(name));
		}

		// Only a case-insensitive "true" enables SOAP when the key is present; an absent key
		// leaves it enabled.
		if(com.solrilio.serverextensions.MainFilter.props.containsKey("bt.allowSOAP"))
			allowSOAP = com.solrilio.serverextensions.MainFilter.props.getProperty("bt.allowSOAP").equalsIgnoreCase("true");
		else
			allowSOAP = true;
	}

	private void privateDoFilter(HttpServletRequestWrapper request, HttpSecurityServletResponseWrapper response,
		 HttpSession session, FilterChain chain) throws IOException, ServletException
	{
		// Reset first because a pooled thread may still carry TRUE from an earlier request.
		responseSent.set(Boolean.FALSE);

		String redirLocation  = this.beginRequest(request, response, session);

		// Added before the allow/deny decision, so both the chained and the redirected response
		// carry an empty FRRequestId cookie.
		response.addCookie(new javax.servlet.http.Cookie("FRRequestId",""));

		// endRequest runs only when the chain returns normally; an exception skips it.
		if (redirLocation == null)
		{
			chain.doFilter(request, response);
			this.endRequest(request, response, session);
		}
		else
		{
			// No redirect once an error such as the 403 from isWebPanelOrWebService has been sent.
			if (!Boolean.TRUE.equals(responseSent.get()))
				response.sendRedirect(redirLocation);
		}
	}

	/**
	 * Returns null to let the request through or AccessDeniedURL to redirect it; it first records
	 * the FRRequestId as in progress, then always passes web panels and web services, and turns a
	 * 403 already sent during that check into a denial.
	 */
	private String beginRequest(HttpServletRequest request, HttpSecurityServletResponseWrapper response,
		 HttpSession session)
	{
		// MODIFICO EL O LOS REQUESTS EXISTENTES
		this.modifyRequestProcessingState(request,response,session,true);
		if (this.isWebPanelOrWebService(request, response))
			return null;
		if (Boolean.TRUE.equals(responseSent.get()))
			return AccessDeniedURL;

		// SI ES UNA LLAMADA INICIADA VALIDAR QUE LA URL COINCIDA CON LA YA INVOCADA
		String callId = this.getCurrentCallId(request, response, session, true);

		if (callId != null)
		{
			// With a call id, a stored URL that matches lets the request through; a mismatch or no
			// stored URL lets it through only for access points.
			Object objOldUrl = session.getAttribute("INVOKEDURL" + callId);
			if (objOldUrl != null)
			{
				String lastInvokedUrl = objOldUrl.toString();
				if (!this.compareUrls(request.getRequestURL().toString(), lastInvokedUrl))
				{
					// SI ES UN ACCESS POINT ENTONCES LA LLAMADA ES VALIDA
					if (this.accessPointValidation(request))
						return null;

					return AccessDeniedURL;
				}
			}
			else
			{
				// SI NO HAY URL INVOCADA EN LA SESSION SOLO SE ACEPTAN ACCESS POINTS
				if (this.accessPointValidation(request))
					return null;
				return AccessDeniedURL;
			}
		}
		else if (!this.accessPointValidation(request))
			// SI NO ES UNA LLAMADA INICIADA, SOLO DEBE LLAMARSE
			// OBJETOS QUE SEAN ACCESS POINTS (VALIDATION)
			return AccessDeniedURL;
		return null;
	}

	/**
	 * After a redirect to a non-empty location, clears the popup entry and registers that location
	 * as the invoked URL of a new call; otherwise, unless redirected, it closes the request's
	 * processing state. Call attributes for this URL are then cleared unless the target has
	 * unmanagedExecution.
	 */
	private void endRequest(HttpServletRequest request, HttpSecurityServletResponseWrapper response,
		 HttpSession session) throws IOException, IllegalStateException
	{
		// En respuesta a una redirección
		if ((response.getRedirectLocation() != null) && (!response.getRedirectLocation().equals("")))
		{
			Cookie popupIdCookie = findCookie("popupId", request.getCookies());
			String popupId = (popupIdCookie != null ? popupIdCookie.getValue() : null);
			if (popupId != null && !popupId.equals(""))
			{
				session.removeAttribute("POPUP"+popupId);
				// The same cookie object is sent back with an empty value and path so the client
				// drops the popup id.
				popupIdCookie.setValue("");
				popupIdCookie.setPath("");
				response.addCookie(popupIdCookie);
			}
			// Debe dejar ruta desde donde este request subsiguiente (que debe comenzar una invocación) debe volver a llamarse.
			setRedirectInvokedUrl(request, response, session, response.getRedirectLocation());
		}
		else if (!response.isRedirected())
			modifyRequestProcessingState(request,response,session,false);

		// En caso que la llamada NO sea "desordenada" sacar las variables de control de URL
		if (!this.unmanagedExecutionValidation(request))
			this.clearPreviousRedirectAttributes(request, response, session);
	}

	/**
	 * Decodes once and uppercases, so "web-inf" or "%57EB-INF" both match; input that fails to
	 * decode, such as a bad "%" escape, counts as protected.
	 */
	private static boolean isProtectedPath(String path)
	{
		String decoded;
		try
		{
			decoded = URLDecoder.decode(path, "UTF-8");
		}
		catch (Exception ex)
		{
			return true;
		}
		// Locale.ENGLISH keeps the uppercasing independent of the server's default locale.
		decoded = decoded.toUpperCase(java.util.Locale.ENGLISH);
		return decoded.indexOf("WEB-INF") != -1 || decoded.indexOf("META-INF") != -1;
	}

	/**
	 * Returns the first cookie with exactly this name, or null when there are no cookies.
	 */
	private Cookie findCookie(String name, Cookie[] cookies)
	{
		if (cookies != null)
		{
		    for (int i=0; i < cookies.length; i++)
		    {
				if (cookies[i].getName() != null && cookies[i].getName().equals(name))
					return cookies[i];
		    }
	    }
	    return null;
	}

	private boolean isWebPanelOrWebService(HttpServletRequest request, ServletResponse response)
	{
		String url = request.getRequestURL().toString();
		int ultPnt = url.lastIndexOf('.');
		// The character after the last '.' decides: for ".../com.solrilio.bantotal.hfrerror" it is
		// 'h', so the request counts as a web panel.
		char ch = url.charAt(ultPnt+1);
		if( ch == 'h' ||ch == 'H')
			return true;
		Class cls = getTargetRequestClass(request);
		if(cls != null)
		{
			try
			{
				// A target class declaring GXSoapXMLWriter is a SOAP service; a missing field
				// throws, and that is caught and reported as false.
				Field f = cls.getDeclaredField("GXSoapXMLWriter");
				if ( f == null)
					return false;
				else
				{
					if(allowSOAP)
						return true;
					String auth = (String)request.getAttribute("bt.ws.basicauthenticated");
					if(auth == null || !auth.equalsIgnoreCase("true"))
					{
						// forbidden sets the per-thread flag that beginRequest checks right after
						// this call.
						forbidden((HttpServletResponse)response);
						return false;
					}
					return true;
				}
			}
			catch(Exception ex){}
		}
		return false;
	}

	private void forbidden(HttpServletResponse response, String msg)
		throws IOException
	{
		responseSent.set(Boolean.TRUE);
		response.sendError(HttpServletResponse.SC_FORBIDDEN,msg);
	}

	private void forbidden(HttpServletResponse response)
		throws IOException
	{
		forbidden(response,"Not supported");
	}

	/**
	 * Decrypts the FRValue cookie with the session key SESSIONENCKEY; at begin the cookie comes
	 * from the request, otherwise from the one the response wrapper has set. Returns null when the
	 * key or a non-empty cookie is absent.
	 */
	private String getCurrentCallId(HttpServletRequest request, HttpSecurityServletResponseWrapper response,
		 HttpSession session, boolean begin)
	{
		Object objCK = session.getAttribute("SESSIONENCKEY");
		Cookie frValue;
		if (begin)
			frValue = findCookie("FRValue", request.getCookies());
		else
			frValue = response.getFRValue();
    	if ((objCK != null) &&(frValue != null) && !frValue.getValue().equals(""))	
		{
			String callStr = java.net.URLDecoder.decode(frValue.getValue()); 
			return com.genexus.util.Encryption.decrypt64(callStr, objCK.toString());
		}	
		return null;
	}

	/**
	 * Strips the query (only when '?' is past index 0) and the scheme and host from both URLs.
	 * url1 must then end with url2, and a '/' must occur at or after the position just before that
	 * suffix.
	 */
	private boolean compareUrls(String url1, String url2)
	{
		int i = url1.lastIndexOf('?');
		if (i > 0)
			url1 = url1.substring(0, i);
		int j;
		if ((j = url1.indexOf("://")) != -1)
		{
			int k;
			if ((k = url1.indexOf("/",j+3)) != -1)
				url1 = url1.substring(k,url1.length());
		}

		i = url2.lastIndexOf('?');
		if (i > 0)
			url2 = url2.substring(0, i);
		if ((j = url2.indexOf("://")) != -1)
		{
			int k;
			if ((k = url2.indexOf("/",j+3)) != -1)
				url2 = url2.substring(k,url2.length());
		}

		if (url1.endsWith(url2))
		{
			if (url1.length() == url2.length())
				return true;

			// E.g. "/app/servlet/a.b" against "/servlet/a.b" finds '/' at index 4 and matches;
			// "/app/servlet/xa.b" against "a.b" searches "xa.b", finds none and fails.
			return url1.indexOf('/',url1.length() - url2.length() -1) != -1;
		}
		return false;
	}

	private boolean accessPointValidation(HttpServletRequest request)
	{
		return methodExistence(request, "isAccessPoint");

	}

	private boolean avoidUploadValidation(HttpServletRequest request)
	{
		return methodExistence(request, "avoidUpload");
	}

	private boolean unmanagedExecutionValidation(HttpServletRequest request)
	{
		return methodExistence(request, "unmanagedExecution");
	}

	/**
	 * True only when the target class resolves and has a public no-arg method of this name,
	 * inherited ones included; any lookup failure gives false.
	 */
	private boolean methodExistence(HttpServletRequest request, String methodName)
	{
		Class cls = getTargetRequestClass(request);
		if(cls != null)
		{
			try
			{
			   // A null parameter-type array is treated as empty, so only no-arg methods match.
			   Method method = cls.getMethod(methodName, null);
				if ( method == null)
					return false;
				else
				{
					return true;
				}
			}
			catch(Exception ex){}
		}
		return false;
	}

	/**
	 * For ".../servlet/com.solrilio.bantotal.hfrerror" it skips the slash, the package name and
	 * the following dot, then loads "com.solrilio.bantotal.hfrerror_impl"; any failure, such as a
	 * short URL or an absent class, yields null.
	 */
	private Class getTargetRequestClass(HttpServletRequest request)
	{
		String url = request.getRequestURL().toString();
		try{
			String targetName = url.substring(url.lastIndexOf('/')+Package.length()+2);
      	return Class.forName(Package + "." + targetName +"_impl");
		}
		catch(Exception ex){return null;} 
	}


	/**
	 * Stores callUrl under a new call id unless the call id on the response already has a
	 * non-empty invoked URL. The kind is "P" for popup calls, which also drop their POPUP entry,
	 * and "O" otherwise.
	 */
	void setRedirectInvokedUrl(HttpServletRequest request, HttpSecurityServletResponseWrapper response, HttpSession session, String callUrl)
	{
		boolean isPopUpCall = response.comesFromPopup();
		String popCall = "O";
		if (isPopUpCall)
		{
			Cookie lPopupId = findCookie("popupId", request.getCookies());
			String popupId = this.getCookieValue(lPopupId);
			if(popupId != null)
				session.removeAttribute("POPUP"+popupId);
			
			popCall = "P";
		}

		// SI YA HAY UNA URL INVOCADA PARA LA LLAMADA ACTUAL NO SE REGISTRA OTRA
		String currId;
		if ((currId = getCurrentCallId(request, response, session, false)) != null)
		{
			Object old = session.getAttribute("INVOKEDURL" + currId);
			if (old != null && !old.toString().equals(""))
			return;
		} 

		Object objCount = session.getAttribute("CALLCOUNT");
		if (objCount != null)
		{
			Object objCK = session.getAttribute("SESSIONENCKEY");
			if (objCK != null)
			{
				Cookie frCookie = null;
				// Ids need CALLCOUNT and SESSIONENCKEY in the session, e.g. CALLCOUNT "4" gives id
				// "4_" plus a new key, and CALLCOUNT becomes "5".
				int count = java.lang.Integer.valueOf(objCount.toString()).intValue();
				String callId = count + "_" + com.genexus.util.Encryption.getNewKey();
				count++;
				session.setAttribute("CALLCOUNT", new Integer(count).toString());
		
				/* SALVAR LA URL INVOCADA Y EL TIPO DE LLAMADA */
				session.setAttribute("INVOKEDURL" + callId, callUrl);
				session.setAttribute("CALLKIND" + callId, popCall);
		
				/* ADICIONAR COOKIE DE CALL */
				Cookie tmpFrCookie = findCookie("FRValue", request.getCookies());
				
				if (tmpFrCookie == null)
				{
					frCookie = new Cookie("FRValue", java.net.URLEncoder.encode(com.genexus.util.Encryption.encrypt64(callId, objCK.toString())));
					frCookie.setPath("");
				}
				else
				{
					// Cloning the request's FRValue cookie keeps its attributes and changes only
					// the encrypted, URL-encoded value; a new cookie gets an empty path instead.
					frCookie = (Cookie)tmpFrCookie.clone();
					frCookie.setValue(java.net.URLEncoder.encode(com.genexus.util.Encryption.encrypt64(callId, objCK.toString())));
				}
				
				response.addCookie(frCookie);
			}
		} 
		modifyRequestProcessingState(request,response,session,false);
	}

	/**
	 * Removes the five per-call attributes only once the request URL matches the call's stored
	 * URL; an IllegalStateException, as thrown by an invalidated session, is ignored.
	 */
	private void clearPreviousRedirectAttributes(HttpServletRequest request, HttpSecurityServletResponseWrapper response,	HttpSession session)
	{
		try
		{
			String currId;
			if ((currId = this.getCurrentCallId(request, response, session, true)) != null)
			{
				Object old = session.getAttribute("INVOKEDURL" + currId);
				if (old != null)
				{
					if (this.compareUrls(request.getRequestURL().toString(), old.toString()))
					{
						session.removeAttribute("INVOKEDURL" + currId);
						session.removeAttribute("CALLKIND" + currId);
						session.removeAttribute("PROCID" + currId);
						session.removeAttribute("STEPNUM" + currId);
						session.removeAttribute("LASTSTEP" + currId);
					}
				}
			}
		}
		catch (IllegalStateException intended) {}
	}

	/**
	 * Tracks in-progress requests per session: begin maps the FRRequestId to "" and pushes it to
	 * the recent queue. The end step binds it to the response FRValue, reached through the reverse
	 * map when only the FRValue cookie is known, or removes it when the response set no FRValue.
	 */
	private void modifyRequestProcessingState(HttpServletRequest request, HttpSecurityServletResponseWrapper response, HttpSession session, boolean begin)
	{
		if(this.unmanagedExecutionValidation(request))
			return;
		String frCookie = getCookieValue(findCookie("FRValue", request.getCookies()));
		String frResponse = getCookieValue(response.getFRValue());
		String reqFRCookie = getCookieValue(findCookie("FRRequestId", request.getCookies()));

		Hashtable currentReqs = (Hashtable)session.getAttribute("currentReqs");
		if (currentReqs == null)
			currentReqs = new Hashtable(3);
		Hashtable currentReqsReverse = (Hashtable)session.getAttribute("currentReqsReverse");
		if (currentReqsReverse == null)
			currentReqsReverse = new Hashtable(3);
		StringQueue reqsQueue = (StringQueue)session.getAttribute("recentReqs");
		if (reqsQueue == null)
			reqsQueue = new StringQueue();

		// Drops reverse entries whose request id is no longer in currentReqs, but only while the
		// reverse map is the larger one.
		if (currentReqsReverse.size() > currentReqs.size())
		{
			Iterator it = currentReqsReverse.values().iterator();
			while (it.hasNext())
			{
				if (!currentReqs.containsKey(it.next()))
					it.remove();
			}
		}

		if (begin)
		{
			if (reqFRCookie != null)
			{
				currentReqs.put(reqFRCookie,"");
				reqsQueue.add(reqFRCookie);
			}
		}
		else if (frResponse != null)
		{
			if (reqFRCookie != null)
			{
				currentReqs.put(reqFRCookie,frResponse);
				currentReqsReverse.put(frResponse,reqFRCookie);
			}
			else if (frCookie != null)
			{
				Object oldFR = currentReqsReverse.remove(frCookie);
				if (oldFR != null)
				{
					String oldFRStr = (String)oldFR;
					currentReqs.put(oldFRStr,frResponse);
					currentReqsReverse.put(frResponse,oldFRStr);
				}
			}
		}
		else
		{
			if (reqFRCookie != null)
			{
				currentReqs.remove(reqFRCookie);
			}
			else if (frCookie != null)
			{
				Object oldFR = currentReqsReverse.remove(frCookie);
				if (oldFR != null)
					currentReqs.remove(oldFR);
			}
		}
		// Written back each time so maps created above on this call are kept in the session.
		session.setAttribute("currentReqs",currentReqs);
		session.setAttribute("currentReqsReverse",currentReqsReverse);
		session.setAttribute("recentReqs",reqsQueue);
	}
	/**
	 * Trims the value and treats a blank or missing value as null.
	 */
	private String getCookieValue(Cookie cookie)
	{
		if (cookie != null && cookie.getValue() != null)
		{
			String val = cookie.getValue().trim();
			if (val.equals(""))
				return null;
			return val;
		}
		return null;
	}

	public String getServerReloadedErrorURL()
	{
		return this.contextPath + ErrorPage + "?AppReloaded";
	}
}
