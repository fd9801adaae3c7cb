/*
 * Checks the files the log filter writes under WEB-INF/weblog of a WebApp copy: per-client request
 * and response records, application and session events, copies in to-review, and alternation
 * between two log files. Most tests share one app; the events and size tests start their own, so
 * their logs begin fresh. Each check reads through waitFor, which polls.
 */
package com.solrilio.serverextensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LogFilterTest
{
	private static final String APP = "/servlet/com.solrilio.bantotal.";
	private static final String LOG = "WEB-INF/weblog/127.0.0.1_";
	private static final String REVIEW = "WEB-INF/weblog/to-review/";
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

	@Test
	public void requestAndResponseAreLogged() throws Exception
	{
		// "body=ab\u00e9" in UTF-8, as the log is read: each byte a character
		String body = new String("body=ab\u00e9".getBytes("UTF-8"), "ISO-8859-1");
		// Sent as ISO-8859-1 so each character becomes one byte, giving exactly the UTF-8 bytes of
		// the text.
		app.request("POST", APP + "hupload?logged", body.getBytes("ISO-8859-1"), "Content-Type", "text/plain", "X-Marker", "m1");
		String log = app.waitFor(LOG + "1.log", "POST " + APP + "hupload?logged");
		String record = log.substring(log.lastIndexOf("POST " + APP + "hupload?logged"));
		String nl = System.lineSeparator();
		assertTrue(record, record.contains("X-Marker: m1" + nl));
		// Record layout: request body, 79 dashes, status line, response headers with an empty
		// FRRequestId cookie, a blank line, then the response body, which hupload echoes.
		assertTrue(record, record.contains(body + nl + new String(new char[79]).replace('\0', '-') + nl
			+ "200 OK" + nl + "Set-cookie: FRRequestId=" + nl + nl + body));
		assertEquals("Writer", app.get(APP + "hwriter").body);
		// the log file is not held open between records: one deleted is made again
		Files.delete(app.dir.resolve(LOG + "1.log"));
		app.get("/index.html?again");
		app.waitFor(LOG + "1.log", "GET /index.html?again");
	}

	@Test
	public void applicationAndSessionEventsAreLogged() throws Exception
	{
		WebApp own = new WebApp().start();
		own.waitFor("WEB-INF/weblog/webapp_1.log", "Application started");
		own.get(APP + "alogin");
		// Keeps the cookie value before the first dot, the form the session log uses.
		String session = own.cookies.get("JSESSIONID").split("\\.")[0];
		own.waitFor("WEB-INF/weblog/websession_1.log", "Session created: " + session);
		own.get(APP + "hlogout");
		own.waitFor("WEB-INF/weblog/websession_1.log", "Session destroyed: " + session);
		own.stop();
		own.waitFor("WEB-INF/weblog/webapp_1.log", "Application stopped");
	}

	@Test
	public void errorPageAndExceptionsAreCopiedForReview() throws Exception
	{
		String[] before = app.dir.resolve(REVIEW).toFile().list();
		// Review copies are named number_lognumber.log; with two files already in to-review, the
		// error page's copy is 3_1.log and the exception's 4_1.log, and with no folder numbering
		// starts at 1.
		int n = before == null ? 1 : before.length + 1;
		app.get(APP + "hfrerror?review");
		assertTrue(app.waitFor(REVIEW + n + "_1.log", "hfrerror?review").contains("Previous request/response pair was market to review."));
		// No class hmissing exists, so the request fails with 500 and its exception becomes the
		// next review copy.
		assertEquals(500, app.get(APP + "hmissing").status);
		app.waitFor(REVIEW + (n + 1) + "_1.log", "ClassNotFoundException: com.solrilio.bantotal.hmissing");
	}

	@Test
	public void alertWithoutSessionIsRefused() throws Exception
	{
		app.cookies.clear();
		WebApp.Response r = app.get("/x.afrgetalert?nosession");
		assertEquals(200, r.status);
		assertEquals("", r.body);
		String log = app.waitFor(LOG + "1.log", "GET /x.afrgetalert?nosession");
		assertTrue(log.substring(log.indexOf("GET /x.afrgetalert?nosession")).contains("Invalid Session cookie!"));
	}

	@Test
	public void alertWithUnchangedSessionIsLoggedAsOneShortLineOnly() throws Exception
	{
		app.get("/index.html?before");
		app.get("/x.afrgetalert?short");
		for (int i = 1; i <= 20; i++)
			app.get("/index.html?after" + i);
		String log = app.waitFor(LOG + "1.log", "GET /index.html?after20");
		assertTrue(log.contains(" - GET /x.afrgetalert?short (SessesionId="));
		// indexOf equal to lastIndexOf means the alert URL occurs once, so no full record follows
		// the short line.
		assertEquals(log.indexOf("/x.afrgetalert?short"), log.lastIndexOf("/x.afrgetalert?short"));
	}

	@Test
	public void logSwitchesFilesPastTwoMillionBytes() throws Exception
	{
		WebApp own = new WebApp().start();
		byte[] big = new byte[1000001];
		Arrays.fill(big, (byte) 'x');
		// 1,000,001 bytes are logged twice, as request body and as echoed response, so this record
		// alone takes log 1 past 2,000,000 bytes.
		own.request("POST", APP + "hupload?big1", big, "Content-Type", "application/octet-stream");
		own.get(APP + "hfrerror?second");
		own.waitFor(LOG + "2.log", "hfrerror?second");
		Path first = own.dir.resolve(LOG + "1.log");
		assertTrue(Files.size(first) > 2000000);
		own.waitFor(REVIEW + "1_2.log", "hfrerror?second");
		assertEquals(Files.size(first), Files.size(own.dir.resolve(REVIEW + "1_1.log")));
		own.request("POST", APP + "hupload?big2", big, "Content-Type", "application/octet-stream");
		own.get("/index.html?third");
		own.waitFor(LOG + "1.log", "index.html?third");
		// Once 2.log passes the limit too, logging returns to 1.log and starts it over.
		assertTrue(Files.size(first) < 10000);
		assertTrue(Files.size(own.dir.resolve(LOG + "2.log")) > 2000000);
		own.stop();
	}
}
