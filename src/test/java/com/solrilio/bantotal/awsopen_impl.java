// Test object: awsopen is a web service and an access point.
package com.solrilio.bantotal;

public class awsopen_impl
{
	protected Object GXSoapXMLWriter;

	/**
	 * Always true, so awsopen counts as an access point too.
	 */
	public boolean isAccessPoint()
	{
		return true;
	}
}
