package com.solrilio.serverextensions;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class LogListener implements ServletContextListener
{
	// destruction:
	public void contextDestroyed (ServletContextEvent contextEvent)
	{
		// Get new recorder from pool.
		LogRequestResponseRecorder recorder = LogRecorderPool.getRecorder();
		// The stop record is enqueued before the dispatcher stops and the files close.
		try
		{
			// Write web app stopped.
			recorder.setRemoteAddress ("web_app");
			recorder.setUser ("web_app");
			recorder.writeAppStopped();
		}
		catch (Exception ex)
		{
			// Even when writing fails, the finally block still enqueues the recorder.
			recorder.writeException (ex);
		}
		finally
		{
			// Enqueue.
			LogQueue.enqueue (recorder);
		}
		// Send stop signal to queue.
		LogQueueDispatcher.stop();
		// Close all user files.
		LogFilesController.closeAll();
	}
	
	// initialization:
	public void contextInitialized (ServletContextEvent contextEvent)
	{
		// Start the queue. 
		LogQueueDispatcher.start();
		// Get new recorder from pool. 
		LogRequestResponseRecorder recorder = LogRecorderPool.getRecorder();
		// The dispatcher starts before this record is enqueued.
		try
		{
			// Write web app started.
			recorder.setRemoteAddress ("web_app");
			recorder.setUser ("web_app");
			recorder.writeAppStarted();
		}
		catch (Exception ex)
		{
			recorder.writeException (ex);
		}
		finally
		{
			// Enqueue.
			LogQueue.enqueue (recorder);
		}		
	}
}
