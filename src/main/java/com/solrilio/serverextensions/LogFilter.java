package com.solrilio.serverextensions;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Records each request and response and queues the record for writing. Alert polls with an
 * unchanged session get only a short line.
 */
public class LogFilter implements Filter {
	// table (String userName, String sessionId)
	private static Hashtable userSessionId = new Hashtable();

	// initialize Logs Handler
	public void init (FilterConfig filterConfig) {
		// Initialize application path for log files controller
		LogFilesController.setWebAppPath (filterConfig.getServletContext().getRealPath(""));
	}

	// filtering
	public void doFilter (ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;						   
		String remoteAddr = request.getRemoteAddr();
		String remoteUser = request.getRemoteUser();
		// Anonymous requests are keyed by remote address.
		if (remoteUser == null) remoteUser = remoteAddr;
		// Alert polls without a session are logged as invalid and are not passed down the chain.
		if (checkIgnoreRequest (request, remoteAddr, remoteUser))
			return;
		// create recorder
		LogRequestResponseRecorder recorder = LogRecorderPool.getRecorder();
		recorder.setRemoteAddress (remoteAddr);
		recorder.setUser (remoteUser);
		// wrap
		LogRequestWrapper logRequest = new LogRequestWrapper (request, recorder);
		LogResponseWrapper logResponse = new LogResponseWrapper (response, recorder);
		// check error
		if (checkNeedReview (request))
			recorder.setNeedReview (true);
		// do request and write session attribute
		HttpSession session = logRequest.getSession();
		String sessionId = session.getId();
		String prevSessionId = saveSessionId (remoteUser, sessionId);
		// The first request seen for a user counts as a change, since the previous id is then
		// empty.
		boolean sessionChanged = !sessionId.equals (prevSessionId);
		recorder.writeProlog (session, request);
		if (sessionChanged) {
			recorder.writeSessionChanged (prevSessionId, sessionId);
		}
		recorder.writeRequestHeaders (request);
		boolean sessionChangedAfter = false;
		// send request, write everything
		try {
			filterChain.doFilter (logRequest, logResponse);
			// write session changed!
			HttpSession sessionAfter = logRequest.getSession (false);
			if (sessionAfter != null) {
				String sessionIdAfter = sessionAfter.getId();
				String prevSessionIdAfter = saveSessionId (remoteUser, sessionIdAfter);
				sessionChangedAfter = !sessionIdAfter.equals (prevSessionIdAfter);
				if (sessionChangedAfter)
					recorder.writeSessionChanged (prevSessionIdAfter, sessionIdAfter);
			}
		} catch (RuntimeException ex) {
			// Exceptions mark the record for review and are rethrown unchanged.
			recorder.setNeedReview (true);
			writeException (recorder, ex, logResponse);
			throw ex;
		} catch (ServletException ex) {
			recorder.setNeedReview (true);
			writeException (recorder, ex, logResponse);
			throw ex;
		} catch (IOException ex) {
			recorder.setNeedReview (true);
			writeException (recorder, ex, logResponse);
			throw ex;
		} finally {
			// Runs on success and on failure, so each request that reaches the chain hands exactly
			// one recorder to the queue.
			logResponse.checkWriteLogHeaders();
			// enqueue recorder:
			if (!checkLogRequest (request, recorder, sessionChanged || sessionChangedAfter)) {
				// not logged in full: return the recorder to the pool and enqueue short info instead
				LogRecorderPool.addRecorder (recorder);
				// The full recorder goes back to the pool, and a fresh one carries only the short
				// line.
				recorder = LogRecorderPool.getRecorder();
				recorder.setRemoteAddress (remoteAddr);
				recorder.setUser (remoteUser);
				recorder.writeShortInfo (session, request);
			} else {
				// logged in full: add review data if the request needs review
				if (recorder.getNeedReview())
					recorder.writeNeedReviewData (session);
			}
			LogQueue.enqueue (recorder);
		}
	}

	// destroy
	public void destroy() {
		// Not implemented.
	}

	// return previous value
	private String saveSessionId (String userName, String sessionId) {
		String prevId;
		// Entries are never removed, so the table holds one id for every user name seen.
		synchronized (userSessionId) {
			prevId = (String) userSessionId.get (userName);
			boolean sessionChanged;
			if (prevId == null) {
				sessionChanged = true;
				prevId = "";
			} else
				if (!prevId.equals (sessionId)) {
					sessionChanged = true;
					userSessionId.remove (userName);
				} else
					sessionChanged = false;
			if (sessionChanged) {
				userSessionId.put (userName, sessionId);
			}
		}
		return prevId;
	}

	// writes exception, checks Write Log headers
	private void writeException (LogRequestResponseRecorder recorder, Exception ex, LogResponseWrapper logResponse) {
		logResponse.checkWriteLogHeaders();
		recorder.writeException (ex);
	}

	// check logging: log if the session has changed, if it is not an alert request,
	// if the recorder reports a cookie, or if the request carries no JSESSIONID cookie
	private boolean checkLogRequest (HttpServletRequest request, LogRequestResponseRecorder recorder, boolean sessionChanged) {
		// Returns false only for an .afrgetalert request with an unchanged session, no cookie flag
		// on the recorder and a JSESSIONID cookie in the request.
		if (sessionChanged)
			return true;
		if (!request.getRequestURI().endsWith (".afrgetalert"))
			return true;
		if (recorder.getCookie())
			return true;
		String cookieHeader = request.getHeader ("cookie");
		if (cookieHeader == null)
			return true;
		return cookieHeader.indexOf ("JSESSIONID=") == -1;
	}

	// checks whether request comes from error page
	private boolean checkNeedReview (HttpServletRequest request) {
		return request.getRequestURI().endsWith (".hfrerror");
	}

	// checks .afrgetalert with invalid session
	private boolean checkIgnoreRequest (HttpServletRequest request, String remoteAddr, String remoteUser) {
		if (request.getRequestURI().endsWith (".afrgetalert") && request.getSession (false) == null) {
			LogRequestResponseRecorder recorder = LogRecorderPool.getRecorder();
			recorder.setRemoteAddress (remoteAddr);
			recorder.setUser (remoteUser);
			recorder.writeSessionInvalid (request);
			LogQueue.enqueue (recorder);
			return true;
		} else
			return false;
	}
}
