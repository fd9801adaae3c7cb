// Test object: hraw avoids the upload parsing.
package com.solrilio.bantotal;

public class hraw_impl
{
	public void avoidUpload()
	{
	}
}
