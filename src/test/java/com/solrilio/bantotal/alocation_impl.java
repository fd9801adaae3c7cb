// Test object: alocation is an access point.
package com.solrilio.bantotal;

public class alocation_impl
{
	/**
	 * Always true, which marks alocation as an access point.
	 */
	public boolean isAccessPoint()
	{
		return true;
	}
}
