// Stand-in for a generated application object: the implementation class of awsecho; its SOAP writer makes it a web service for MainFilter.
package com.solrilio.bantotal;

public class awsecho_impl
{
	protected Object GXSoapXMLWriter;
}
