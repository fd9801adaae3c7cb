/*
 * Sets a static flag on context start, which TasksMonitor.start requires before launching its
 * thread, and stops TasksMonitor on context shutdown.
 */
package com.solrilio.serverextensions;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class MainListener implements javax.servlet.ServletContextListener
{
	public static boolean initialized;

	public MainListener()
	{
	}
	
	public void contextInitialized(javax.servlet.ServletContextEvent e)
	{
		initialized = true;
	}
	
	public void contextDestroyed(javax.servlet.ServletContextEvent e)
	{
		com.solrilio.serverextensions.TasksMonitor.stop();
	}
}
