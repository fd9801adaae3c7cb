// Test object: hraw avoids the upload parsing; it counts how often it is made.
package com.solrilio.bantotal;

public class hraw_impl
{
	/**
	 * Counts constructions. The invoker must never make one, since this class is not a servlet.
	 */
	public static int made = 0;

	public hraw_impl()
	{
		made++;
	}

	public void avoidUpload()
	{
	}
}
