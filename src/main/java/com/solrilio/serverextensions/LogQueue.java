/*
 * A static FIFO shared between enqueue and dequeue. Recorders enter at the head and leave at the
 * tail, under the list's lock.
 */
package com.solrilio.serverextensions;

import java.util.LinkedList;

public class LogQueue {
	private static LinkedList queue = new LinkedList();

	// enqueue log
	public static final void enqueue (LogRequestResponseRecorder recorder) {
		// Recorders are dropped until the dispatcher reports it has started.
		if (!LogQueueDispatcher.getStarted() || queue == null)
			return;
		synchronized (queue) {
			queue.addFirst (recorder);
		}
	}

	// dequeue log
	public static final LogRequestResponseRecorder dequeue() {
		if (queue == null)
			return null;
		synchronized (queue) {
			// Returns null when empty instead of blocking.
			if (queue.size() <= 0)
				return null;
			return (LogRequestResponseRecorder) queue.removeLast();
		}
	}
}
