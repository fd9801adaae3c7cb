/*
 * Holds an uploaded file as a name plus a window into a byte array that other code may also use.
 * saveAs writes that window to disk and returns one of the three int codes instead of throwing
 * when the parent directory is missing or the target cannot be opened.
 */
package com.solrilio.serverextensions;

import java.io.FileOutputStream;
import java.io.IOException;

public class File {
	private String name;
	private byte []body;
	private int length, beginIndex;
	private String myBody;
	
	public static final int OK = 0;
	public static final int UnauthorizedAccess = 1;
	public static final int InvalidPath = 2;
	
	public File (String name, byte []body, int beginIndex, int endIndex) {
		this.name = name;
		this.body = body;
		this.beginIndex = beginIndex;
		// The end index is inclusive. For example, begin 10 and end 19 give 10 bytes, and end =
		// begin - 1 gives an empty file.
		this.length = endIndex - beginIndex + 1;
		this.myBody = null;
	}
	
	public String getName () {
		return this.name;
	}
	
	public long getLength () {
		return this.length;
	}
	
	public int saveAs (String path) throws IOException {
		java.io.File f = new java.io.File (path);
		java.io.File parent = f.getParentFile();
		if (parent != null && !parent.exists())
			return InvalidPath;
		FileOutputStream outStream;
		try {
			outStream = new FileOutputStream (f);
		} catch (Exception ex) {
			return UnauthorizedAccess;
		}
		try {
			outStream.write (body, beginIndex, length);
		} finally {
			outStream.close();
		}
		return OK;
	}
}
