// Stand-in for a generated application object: the implementation class of alogin, which MainFilter asks whether it is an access point.
package com.solrilio.bantotal;

public class alogin_impl
{
	public boolean isAccessPoint()
	{
		return true;
	}
}
