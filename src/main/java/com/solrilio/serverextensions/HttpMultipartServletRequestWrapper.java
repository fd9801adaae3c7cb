/*
 * Reads a whole multipart/form-data body into memory, splits it at the boundary, and sorts each
 * part by whether its header line carries a filename. Plain fields are URL-encoded into one
 * name=value&... string. File parts become File objects that point into the same byte array and
 * are keyed by field name. Both go into a ServletInputStreamAndFileCollection, which
 * getInputStream returns. getContentLength reports the encoded string's length.
 */
package com.solrilio.serverextensions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

public class HttpMultipartServletRequestWrapper extends HttpServletRequestWrapperBase
{
	private ServletInputStream requestBody;
	private HashMap files;
	private StringBuffer adaptedData = new StringBuffer();
	
	public HttpMultipartServletRequestWrapper (HttpServletRequest request) throws IOException
	{
		super (request);
		this.files = new HashMap();
		this.requestBody = null;
		String characterEncoding = request.getCharacterEncoding();
		// Used to decode names, file names and values. ISO-8859-1 is the fallback and maps each
		// byte to one char.
		if (characterEncoding == null) characterEncoding = "ISO-8859-1";
		byte startPair[] = {' ','n','a','m','e','=','\"'};
		byte startFileName[] = {'f','i','l','e','n','a','m','e','=','\"'};
		byte endPair[] = {'\"'};
		// Starts as a bare LF. After the first part it becomes CR LF if that line ends in CR, and
		// it is then the line end for every later part.
		byte CRLF[] = {'\n'};
		ServletInputStream srvInput = request.getInputStream();
		int contentLength = getRequest().getContentLength();
		// An empty or unknown length yields a stream over an empty parameter string and no files.
		if (contentLength <= 0)
		{
			this.requestBody = new ServletInputStreamAndFileCollection (new StringReader (this.adaptedData.toString()), this.files);
			return;
		}
		ByteArrayOutputStream receivedData = new ByteArrayOutputStream (Math.min (contentLength, 8192));
		byte[] chunk = new byte[8192];
		// Reads at most contentLength bytes in 8 KiB chunks and stops early if the stream ends.
		for (int pos = 0; pos < contentLength; )
		{
			int read = srvInput.read (chunk, 0, Math.min (chunk.length, contentLength - pos));
			if (read < 0)
				break;
			receivedData.write (chunk, 0, read);
			pos += read;
		}
		byte[] requestData = receivedData.toByteArray();
		
		// get boundary
		String contentType = getRequest().getContentType();
		// Takes everything after boundary= up to the end of the header as the delimiter. The
		// search matches this token without its two leading dashes.
		byte []boundary = contentType.substring (contentType.indexOf ("boundary=") + 9).getBytes();
		int boundaryLen = boundary.length;
		// search boundary
		int curPos = byteArrayIndexOf (requestData, boundary, 0);
		int nextPos = byteArrayIndexOf (requestData, boundary, curPos + boundaryLen);
		// iterate through parts
		boolean firstPart = true;
		// Each pass handles the part between the boundary at curPos and the next one. The closing
		// --boundary-- ends the loop because no boundary follows it.
		while (nextPos >= 0)
		{
			// separate parts
			int partName = byteArrayIndexOf (requestData, startFileName, curPos);
			int partDataStart = byteArrayIndexOf (requestData, CRLF, curPos);
			if (firstPart)
			{
				if (partDataStart > 0 && requestData[partDataStart - 1] == '\r')
					CRLF = new byte[] {'\r', '\n'};
				firstPart = false;
			}
			// partDataStart marks the end of the boundary line and partValueStart marks the end of
			// the Content-Disposition line. A filename= found before partValueStart marks a file
			// part.
			int partValueStart = byteArrayIndexOf (requestData, CRLF, partDataStart + 1);
			if (partName >= 0 && partName < partValueStart)
			{
				// filename present: part is a file
				// get file name
				partName += startFileName.length;
				int partEnd = byteArrayIndexOf (requestData, endPair, partName) - 1;
				String fileName = new String (requestData, partName, partEnd - partName + 1, characterEncoding);
				// get parameter name
				partName = byteArrayIndexOf (requestData, startPair, curPos) + startPair.length;
				partEnd = byteArrayIndexOf (requestData, endPair, partName) - 1;
				String paramName = new String (requestData, partName, partEnd - partName + 1, characterEncoding);
				// separate file contents
				partValueStart = byteArrayIndexOf (requestData, CRLF, byteArrayIndexOf (requestData,
						CRLF, partValueStart + 1) + 1) + CRLF.length;
				// The start skips the Content-Type line and the blank line to reach the first
				// content byte. The inclusive end steps back over the line end and the two dashes
				// before the boundary: with CR LF, a boundary at 100 gives end 95.
				int partValueEnd = nextPos - 3 - CRLF.length;
				// create, add file
				File file = new File (fileName, requestData, partValueStart, partValueEnd);
				// A later file with the same field name replaces the earlier one.
				this.files.put (paramName, file);
			}
			else
			{
				// regular parameter
				// get parameter name
				partName = byteArrayIndexOf (requestData, startPair, curPos) + startPair.length;
				int partEnd = byteArrayIndexOf (requestData, endPair, partName) - 1;
				String paramName = new String (requestData, partName, partEnd - partName + 1, characterEncoding);
				
				// get parameter value
				partValueStart = byteArrayIndexOf (requestData, CRLF, partValueStart + 1) + CRLF.length;
				// The value begins after the blank line that follows the header and ends like a
				// file part's. An empty field therefore gives end = start - 1 and an empty string.
				int partValueEnd = nextPos - 3 - CRLF.length;
				String paramValue = new String (requestData, partValueStart, partValueEnd - partValueStart + 1, characterEncoding);
				addData (paramName, paramValue);
			}
			curPos = nextPos;
			nextPos = byteArrayIndexOf (requestData, boundary, curPos + boundary.length);
		}
		this.requestBody = new ServletInputStreamAndFileCollection (new StringReader (this.adaptedData.toString()), this.files);
	}
	
	/**
	 * Returns the first index at or after curPos where pattern occurs, or -1. A curPos past the
	 * end returns -1 at once.
	 */
	private int byteArrayIndexOf (byte[] requestData, byte[] pattern, int curPos)
	{
		int requestDataLen = requestData.length;
		if (curPos >= requestDataLen)
			return -1;
		int patternLen = pattern.length;
		int result = curPos;
		while (result < requestDataLen)
		{
			if (result + patternLen >= requestDataLen)
				return -1;
			// check pattern at result
			int i = 0;
			while (i < patternLen && requestData[result + i] == pattern[i])
			{
				if (i + 1 == patternLen)
					return result;
				i++;
			}
			result++;
		}
		return -1;
	}
	
	private void addData (String paramName, String paramValue)
	{
		if (this.adaptedData.length() != 0)
			this.adaptedData.append ('&');
		// Joins pairs as a query string, for example a=1&b=2, using the one-argument URLEncoder,
		// which encodes with the platform default charset. The output is ASCII, so its char count
		// equals its byte count.
		this.adaptedData.append (URLEncoder.encode (paramName)).append ('=').append (URLEncoder.encode (paramValue));
	}
	
	public ServletInputStream getInputStream() throws IOException
	{
		if (this.requestBody != null)
			return this.requestBody;
		else
			return super.getInputStream();
	}
	
	public int getContentLength()
	{
		// The constructor sets requestBody on every path that returns normally, so both getters
		// report the rebuilt body.
		if (this.requestBody != null)
			return this.adaptedData.length();
		else
			return super.getContentLength();
	}
}
