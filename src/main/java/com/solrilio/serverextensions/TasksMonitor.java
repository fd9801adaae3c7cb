/*
 * Runs one low-priority daemon thread that repeatedly builds the procedure class resolved from
 * "afrchkruntsk" with argument -1, calls its execute method, disconnects its database handle and
 * sleeps 30 seconds. start is cheap to call per request: it returns early when running is set or
 * the class was found missing, then under syncObj checks for a live thread, for default
 * Preferences and for MainListener having initialized. running becomes true even when
 * DISABLE_TASKRUNCHECK is "1", in which case no thread starts. stop flags the runnable and
 * interrupts the thread, waking it from its sleep; the thread clears running when it ends.
 */
package com.solrilio.serverextensions;

import com.genexus.GXProcedure;
import com.genexus.GXutil;
import com.genexus.Preferences;
import com.genexus.db.DBConnectionManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class TasksMonitor 
{
	private static Thread	monitorThread;
	private static Object syncObj = new Object();
	private static MonitorThreadMain threadMain;
	/**
	 * Set once by the thread when the class cannot be loaded; start then never tries again.
	 */
	private static boolean monitorClassNotFound = false;
	/**
	 * Volatile because start reads it without holding syncObj.
	 */
	private static volatile boolean running = false;

	public static final boolean getIsRunning()
	{
		return running;
	}

	public static final void start()
	{
		if (running)	// Si es true el thread ya esta andando
		{
			return;
		}
		if (monitorClassNotFound)
		{
			return;
		}
		synchronized(syncObj)
		{
			if ((monitorThread!= null) && (monitorThread.isAlive()))
			{
				return;
			}
			if(com.genexus.Preferences.getDefaultPreferences() == null)
			{
				return;
			}

			if (!MainListener.initialized)
			{
				// Thrown to start's caller, the filter's doFilter, when the listener never ran.
				throw new RuntimeException("Listener 'com.solrilio.serverextensions.MainListener' is not declared.");
			}

			running = true;
			if(!com.genexus.Preferences.getDefaultPreferences().getProperty("DISABLE_TASKRUNCHECK", "").equals("1"))
			{
				threadMain = new MonitorThreadMain();
				monitorThread = new Thread(threadMain);
				monitorThread.setPriority(Thread.MIN_PRIORITY);
				monitorThread.setDaemon(true);
				monitorThread.start();
			}
		}
	}

	public static final void stop()
	{
		synchronized(syncObj)
		{
			if ((monitorThread!= null) && (monitorThread.isAlive()))
			{
				threadMain.stop();
				monitorThread.interrupt();
				monitorThread = null;
			}
			running = false;
		}
	}

	public static class MonitorThreadMain implements Runnable
	{
		private boolean stop = false;

		private MonitorThreadMain()
		{
		   super();
		}

		public void stop()
		{
			stop = true;
		}

		public void run()
		{
			String className = null;
			try 
			{
				className =GXutil.getClassName("afrchkruntsk");
			}
			catch (Exception e)
			{
				running = false;
				return;
			}

			try 
			{
				Class cls;
				try
				{
					cls = Class.forName(className);
				}
				catch(ClassNotFoundException e)
				{
					monitorClassNotFound = true;
					cls = null;
				}
				if( cls != null )
				{
					Constructor c = cls.getConstructor( new Class[] { Integer.TYPE });
					while( ! stop )
					{
						GXProcedure obj = null;
						try
						{
							Object[] args = new Object[] { new Integer( -1) };
							obj = (GXProcedure) c.newInstance( args );
							Method m = cls.getMethod("execute", null);
							m.invoke( obj, null);
						}
						catch(Throwable ex)
						{
							// Thread death and interruption leave the loop; any other error is
							// printed and the loop continues.
							if (ex instanceof ThreadDeath || ex instanceof InterruptedException)
								throw ex;
							ex.printStackTrace();
						}
						finally
						{
							try
							{
								if (obj != null)
									DBConnectionManager.getInstance().disconnect(obj.getHandle());
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
						}
						// Sleep 30 secs.
						Thread.sleep(30000);
					}
				}
			}
			catch(Throwable ex)
			{
				if (ex instanceof ThreadDeath || ex instanceof InterruptedException)
					;// No hace nada
				else
					ex.printStackTrace();
			}
			finally
			{
				running = false;
			}
		}
	}
}
