/*
 * Checks when TasksMonitor starts and stops in a running WebApp. System.out is captured per test
 * so ran() can find the line the afrchkruntsk stub prints; a login request leaves the monitor off,
 * the first error panel request starts it, and stopping the app stops it.
 */
package com.solrilio.serverextensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TasksMonitorTest
{
	private static final String RAN = "afrchkruntsk ran (handle -1)";
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream systemOut;

	@Before
	public void captureOutput()
	{
		systemOut = System.out;
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void restoreOutput()
	{
		System.setOut(systemOut);
	}

	private boolean ran() throws Exception
	{
		// Polls at most 50 times 100 ms, about five seconds.
		for (int i = 0; i < 50 && !out.toString().contains(RAN); i++)
			Thread.sleep(100);
		return out.toString().contains(RAN);
	}

	@Test
	public void firstWebPanelRequestStartsTheMonitorAndTheListenerStopsIt() throws Exception
	{
		WebApp app = new WebApp().start();
		// The app's class loader has its own copy of TasksMonitor with its own static state, so it
		// is reached through reflection.
		Method isRunning = app.type("com.solrilio.serverextensions.TasksMonitor").getMethod("getIsRunning");
		app.get("/servlet/com.solrilio.bantotal.alogin");
		assertEquals(false, isRunning.invoke(null));
		app.get("/servlet/com.solrilio.bantotal.hfrerror");
		assertTrue(ran());
		assertEquals(true, isRunning.invoke(null));
		app.stop();
		assertEquals(false, isRunning.invoke(null));
	}

	@Test
	public void disabledTaskRunCheckStartsNoThread() throws Exception
	{
		// Puts DISABLE_TASKRUNCHECK=1 on a line before PACKAGE in the copy's client.cfg.
		WebApp app = new WebApp().edit("WEB-INF/classes/client.cfg", "PACKAGE", "DISABLE_TASKRUNCHECK=1\nPACKAGE").start();
		app.get("/servlet/com.solrilio.bantotal.hfrerror");
		assertEquals(true, app.type("com.solrilio.serverextensions.TasksMonitor").getMethod("getIsRunning").invoke(null));
		assertFalse(ran());
		app.stop();
	}

	@Test
	public void startFailsWhenTheListenerIsNotDeclared()
	{
		try
		{
			// This TasksMonitor is the test's own copy, outside any web application.
			TasksMonitor.start();
			fail();
		}
		catch (RuntimeException ex)
		{
			assertTrue(ex.getMessage(), ex.getMessage().contains("is not declared"));
		}
	}
}
