/*
 * Input stream that reads characters from a StringReader and carries a map of File objects looked
 * up by name; readLine stops after a '\n' or len bytes and returns -1 at end of input.
 */
package com.solrilio.serverextensions;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import javax.servlet.ServletInputStream;

public class ServletInputStreamAndFileCollection extends ServletInputStream 
{

	StringReader iReader;
	HashMap files;

	public ServletInputStreamAndFileCollection(StringReader iReader, HashMap files)
	{
		this.iReader = iReader;
		this.files = files;
	}

	public int readLine(byte[] b, int off, int len) throws IOException 
	{
		if (len <= 0) 
		{
	    	return 0;
		}
		int count = 0, c;
		while ((c = iReader.read()) != -1) 
		{
	   		// The cast keeps only the low 8 bits of each character.
	   		b[off++] = (byte)c;
	   		count++;
	   		if (c == '\n' || count == len) 
	   			break;
		}
		return count > 0 ? count : -1;
	}

	public int read() throws IOException
	{
		return iReader.read();
	}

	public File getFile(String fileName)
	{
		if (files == null)
			return null;
		Object f = files.get(fileName);
		if (f != null)
			return (File)f;
		else 
			return null;	
	}
}
