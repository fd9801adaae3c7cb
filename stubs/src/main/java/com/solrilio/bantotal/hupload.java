// Stand-in for a generated application object: a web panel that takes an upload.
package com.solrilio.bantotal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.solrilio.serverextensions.File;
import com.solrilio.serverextensions.ServletInputStreamAndFileCollection;

public class hupload extends HttpServlet
{
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		InputStream in = request.getInputStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1; c = in.read())
			data.write(c);
		ServletOutputStream out = response.getOutputStream();
		out.write(data.toByteArray());
		if (in instanceof ServletInputStreamAndFileCollection)
		{
			File file = ((ServletInputStreamAndFileCollection)in).getFile("file");
			if (file != null)
				out.print("\nfile=" + file.getName() + " length=" + file.getLength()
					+ " saved=" + file.saveAs(System.getProperty("java.io.tmpdir") + "/" + file.getName()));
		}
	}
}
