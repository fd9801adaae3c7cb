/*
 * Drives MainFilter through a shared WebApp, with a second app for the SOAP setting. Each test
 * begins with the cookie jar cleared, so it starts as a new client with neither session nor
 * FRValue call cookie. Access points such as alogin and alocation register a call for amenu that
 * one request spends; other tests cover lost sessions, logout, uploads, hidden folders, cache
 * headers, web service authentication and ServletInvoker.
 */
package com.solrilio.serverextensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.servlet.FilterHolder;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.genexus.util.Encryption;
import com.solrilio.bantotal.awsopen;
import com.solrilio.bantotal.hraw_impl;
import com.solrilio.serverextensions.invoker.ServletInvoker;

public class MainFilterTest
{
	private static final String APP = "/servlet/com.solrilio.bantotal.";
	private static WebApp app;

	@BeforeClass
	public static void start() throws Exception
	{
		app = new WebApp().start();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		app.stop();
	}

	@Before
	public void newClient()
	{
		app.cookies.clear();
	}

	/**
	 * Only the end of Location is compared, since the header may be an absolute URL.
	 */
	private static void assertRedirect(String location, WebApp.Response r)
	{
		assertEquals(302, r.status);
		assertTrue(r.header("Location"), r.header("Location").endsWith(location));
	}

	@Test
	public void accessPointOpensACallThatAnswersOnce() throws Exception
	{
		assertRedirect(APP + "amenu", app.get(APP + "alogin"));
		assertTrue(app.cookies.containsKey("FRValue"));
		assertEquals("Menu", app.get(APP + "amenu").body);
		// The call alogin registered was spent by the previous request, so a second one is denied.
		assertRedirect("/servlet/accessDenied.html", app.get(APP + "amenu"));
		assertTrue(app.get("/servlet/accessDenied.html").body.contains("Access denied"));
	}

	@Test
	public void noCallOrAForeignCallIsDenied() throws Exception
	{
		assertRedirect("/servlet/accessDenied.html", app.get(APP + "amenu"));
		app.get(APP + "alogin");
		// An FRValue encrypted under a fresh key cannot match the key alogin stored in this
		// session.
		app.cookies.put("FRValue", java.net.URLEncoder.encode(Encryption.encrypt64("0_1", Encryption.getNewKey())));
		assertRedirect("/servlet/accessDenied.html", app.get(APP + "amenu"));
	}

	@Test
	public void locationHeaderWithStatus302RegistersACall() throws Exception
	{
		app.get(APP + "alogin");
		app.get(APP + "amenu");
		// alocation sets Location and status 302 itself instead of calling sendRedirect; the
		// filter must still register a call for amenu.
		WebApp.Response r = app.get(APP + "alocation");
		assertEquals(302, r.status);
		assertEquals("Menu", app.get(APP + "amenu").body);
	}

	@Test
	public void lostSessionRedirectsToTheErrorPageAndDropsTheObjectsSessionCookie() throws Exception
	{
		WebApp.Response r = app.get(APP + "hlost");
		assertRedirect(APP + "hfrerror?AppReloaded", r);
		assertFalse(r.cookies(), r.cookies().contains("JSESSIONID=stale"));
		assertEquals("Error: AppReloaded", app.get(APP + "hfrerror?AppReloaded").body);
	}

	@Test
	public void logoutRedirectsToTheMainPage() throws Exception
	{
		app.get(APP + "alogin");
		String session = app.cookies.get("JSESSIONID");
		assertRedirect("/servlet/index.html", app.get(APP + "hlogout"));
		assertFalse(session.equals(app.cookies.get("JSESSIONID")));
	}

	/**
	 * Builds a body with boundary XyZ and line ends eol: a field named a b&é holding one two, a
	 * field b with an empty value, and the file; ISO-8859-1 keeps é and ÿ single bytes.
	 */
	private static byte[] multipart(String eol, String fileName, String data) throws Exception
	{
		String part = "--XyZ" + eol + "Content-Disposition: form-data; name=\"";
		return (part + "a b&\u00e9\"" + eol + eol + "one two" + eol
			+ part + "b\"" + eol + eol + eol
			+ part + "file\"; filename=\"" + fileName + "\"" + eol + "Content-Type: application/octet-stream" + eol + eol
			+ data + eol + "--XyZ--" + eol).getBytes("ISO-8859-1");
	}

	private static WebApp.Response upload(String object, byte[] body) throws Exception
	{
		return app.request("POST", APP + object, body, "Content-Type", "multipart/form-data; boundary=XyZ");
	}

	@Test
	public void uploadReachesThePanelAsFormDataAndAFile() throws Exception
	{
		for (String eol : new String[] { "\r\n", "\n" })
		{
			String name = "upload-" + System.nanoTime() + ".bin";
			String data = "x\r\ny\n\u00ff";
			// Fields come back URL-encoded as name=value joined by &; length 6 counts x, CR, LF,
			// y, LF and ÿ, one byte each.
			assertEquals(java.net.URLEncoder.encode("a b&\u00e9") + "=one+two&b=\nfile=" + name + " length=6 saved=" + File.OK, upload("hupload", multipart(eol, name, data)).body);
			java.nio.file.Path saved = Paths.get(System.getProperty("java.io.tmpdir"), name);
			// The saved file must match byte for byte, including the CR LF inside the data, which
			// is not taken as a part end.
			assertEquals(data, new String(Files.readAllBytes(saved), "ISO-8859-1"));
			Files.delete(saved);
		}
		// The file name holds a folder that does not exist under the temporary folder, so saveAs
		// gives File.InvalidPath.
		assertTrue(upload("hupload", multipart("\r\n", "no-such-folder/f.bin", "z")).body.endsWith("saved=" + File.InvalidPath));
	}

	@Test
	public void avoidUploadGetsTheBodyUntouched() throws Exception
	{
		byte[] body = multipart("\r\n", "f.bin", "z");
		// hraw_impl declares avoidUpload, so hraw reads the raw multipart body and echoes it
		// unchanged.
		assertEquals(new String(body, "ISO-8859-1"), upload("hraw", body).body);
	}

	@Test
	public void webInfAndMetaInfAreNotServed() throws Exception
	{
		assertEquals(404, app.get("/servlet/WEB-INF/web.xml").status);
		// %57 is an encoded W, so the refusal must hold after URL decoding.
		assertEquals(404, app.get("/servlet/%57EB-INF/web.xml").status);
		// A real file is written so the 404 comes from refusing META-INF, not from a missing file.
		Files.createDirectories(app.dir.resolve("META-INF"));
		Files.write(app.dir.resolve("META-INF/x.txt"), "x".getBytes());
		assertEquals(404, app.get("/servlet/META-INF/x.txt").status);
	}

	@Test
	public void mainPageIsForwardedWithCacheHeaders() throws Exception
	{
		WebApp.Response r = app.get("/servlet/index.html");
		assertTrue(r.body.contains("alogin"));
		assertEquals("no-cache", r.header("Pragma"));
		assertEquals("no-store, no-cache", r.header("Cache-Control"));
		// For an MSIE 6 user agent Cache-Control drops no-store and is only no-cache.
		r = app.get("/servlet/index.html", "User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0)");
		assertEquals("no-cache", r.header("Cache-Control"));
	}

	@Test
	public void urlWithoutServletPassesUntouched() throws Exception
	{
		WebApp.Response r = app.get("/index.html");
		assertEquals(200, r.status);
		assertNull(r.header("Pragma"));
	}

	@Test
	public void webServiceNeedsBasicAuthenticationWhenSoapIsNotAllowed() throws Exception
	{
		// Adds the init-param bt.allowSOAP=false to MainFilter in the copy's web.xml; this must
		// happen before start.
		WebApp ws = new WebApp().edit("WEB-INF/web.xml", "MainFilter</filter-class>",
			"MainFilter</filter-class><init-param><param-name>bt.allowSOAP</param-name><param-value>false</param-value></init-param>");
		ws.context.addFilter(new FilterHolder(new Filter()
		{
			public void init(FilterConfig config)
			{
			}

			public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
			{
				// Copies the X-Authenticated header into the attribute bt.ws.basicauthenticated,
				// in place of a container's basic authentication.
				request.setAttribute("bt.ws.basicauthenticated", ((HttpServletRequest) request).getHeader("X-Authenticated"));
				chain.doFilter(request, response);
			}

			public void destroy()
			{
			}
		}), "/*", EnumSet.of(DispatcherType.REQUEST));
		ws.start();
		try
		{
			assertEquals(403, ws.get(APP + "awsecho?x=1").status);
			assertEquals(403, ws.get(APP + "awsecho?x=1", "X-Authenticated", "false").status);
			assertEquals("Echo: x=1", ws.get(APP + "awsecho?x=1", "X-Authenticated", "true").body);
			// awsopen is an access point as well as a web service, yet is still refused; calls
			// staying 0 shows its service never ran.
			assertEquals(403, ws.get(APP + "awsopen").status);
			assertEquals(0, awsopen.calls);
		}
		finally
		{
			ws.stop();
		}
	}

	@Test
	public void webServiceAnswersWhenSoapIsAllowed() throws Exception
	{
		assertEquals("Echo: x=1", app.get(APP + "awsecho?x=1").body);
	}

	@Test
	public void invokerMakesATargetOnce() throws Exception
	{
		// Both answers are 1, so init ran once across the two requests.
		assertEquals("1", app.get(APP + "hcount").body);
		assertEquals("1", app.get(APP + "hcount").body);
	}

	@Test
	public void invokerRunsOnlyTheApplicationsServlets() throws Exception
	{
		String url = "http://localhost/servlet/com.solrilio.serverextensions.invoker.ServletInvoker";
		// Every method of this request answers the invoker's own URL, as getRequestURL would, so
		// the invoker is asked to run itself.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] { HttpServletRequest.class }, (proxy, method, args) -> new StringBuffer(url));
		try
		{
			new ServletInvoker().service(request, null);
			fail();
		}
		catch (ServletException ex)
		{
			assertEquals("Cannot find target resource: " + url, ex.getMessage());
		}
		// hraw_impl is not a servlet; the request fails with 500 and made stays 0.
		assertEquals(500, app.get(APP + "hraw_impl").status);
		assertEquals(0, hraw_impl.made);
	}
}
