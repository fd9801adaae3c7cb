/*
 * StringQueue keeps the eight most recent strings, oldest first, joined by semicolons: adding one
 * it already holds moves it to the end, and a ninth distinct one drops the oldest.
 */
package com.solrilio.serverextensions;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringQueueTest
{
	@Test
	public void keepsTheEightMostRecentInOrder()
	{
		StringQueue queue = new StringQueue();
		for (int i = 1; i <= 4; i++)
			queue.add("r" + i);
		assertEquals("r1;r2;r3;r4", queue.toString());
		queue.add("r2");
		assertEquals("r1;r3;r4;r2", queue.toString());
		for (int i = 5; i <= 10; i++)
			queue.add("r" + i);
		assertEquals("r4;r2;r5;r6;r7;r8;r9;r10", queue.toString());
		queue.add("r5");
		assertEquals("r4;r2;r6;r7;r8;r9;r10;r5", queue.toString());
	}
}
