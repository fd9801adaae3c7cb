/*
 * Copies the web application into a temporary folder; edit changes files of that copy, start runs
 * it in an embedded Jetty on a free port, and request sends HTTP calls, keeping every Set-Cookie
 * for the next call. Calls follow that order, as request and stop use the server that start makes.
 */
package com.solrilio.serverextensions;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application as web.xml joins it: a temporary copy of src/main/webapp (without the logs of a
 * run by hand), with target/classes as WEB-INF/classes, in an embedded Jetty on a free port; and a client that keeps its cookies.
 */
public class WebApp
{
	public final Path dir;
	public final WebAppContext context;
	/**
	 * Insertion order fixes the order of the Cookie header; a cookie set again keeps its place and
	 * takes the new value.
	 */
	public final Map<String, String> cookies = new LinkedHashMap<String, String>();
	private Server server;

	public WebApp() throws Exception
	{
		dir = Files.createTempDirectory("webapp");
		copy(Paths.get("src/main/webapp"), dir);
		copy(Paths.get("target/classes"), dir.resolve("WEB-INF/classes"));
		context = new WebAppContext(dir.toString(), "/");
	}

	/** Edits a file of the copy before the start. */
	public WebApp edit(String file, String from, String to) throws Exception
	{
		Path path = dir.resolve(file);
		String text = new String(Files.readAllBytes(path), "UTF-8");
		Files.write(path, text.replace(from, to).getBytes("UTF-8"));
		return this;
	}

	public WebApp start() throws Exception
	{
		// Port 0 lets the system pick a free port, read back through getURI when a request is
		// built.
		server = new Server(0);
		server.setHandler(context);
		server.start();
		return this;
	}

	public void stop() throws Exception
	{
		server.stop();
	}

	/** The web application's own copy of a class. */
	public Class<?> type(String className) throws Exception
	{
		return context.getClassLoader().loadClass(className);
	}

	/** Waits, bounded, until a file of the copy holds a text; returns the file. */
	public String waitFor(String file, String text) throws Exception
	{
		Path path = dir.resolve(file);
		String content = "";
		// Polls at most 100 times 200 ms, about twenty seconds; a file not yet made counts as
		// empty, and ISO-8859-1 maps each byte to one character.
		for (int i = 0; i < 100 && !content.contains(text); i++)
		{
			Thread.sleep(200);
			content = Files.exists(path) ? new String(Files.readAllBytes(path), "ISO-8859-1") : "";
		}
		if (!content.contains(text))
			throw new AssertionError(file + " does not hold " + text + ":\n" + content);
		return content;
	}

	public Response get(String path, String... headers) throws Exception
	{
		return request("GET", path, null, headers);
	}

	/** headers: name, value, name, value... */
	public Response request(String method, String path, byte[] body, String... headers) throws Exception
	{
		URL url = new URL("http://127.0.0.1:" + server.getURI().getPort() + path);
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		// Redirects are not followed, so tests see the 302 and its Location.
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(method);
		StringBuilder cookie = new StringBuilder();
		for (Map.Entry<String, String> e : cookies.entrySet())
			cookie.append(cookie.length() == 0 ? "" : "; ").append(e.getKey()).append('=').append(e.getValue());
		if (cookie.length() > 0)
			c.setRequestProperty("Cookie", cookie.toString());
		for (int i = 0; i < headers.length; i += 2)
			c.setRequestProperty(headers[i], headers[i + 1]);
		if (body != null)
		{
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream())
			{
				out.write(body);
			}
		}
		Response r = new Response();
		r.status = c.getResponseCode();
		// Header index 0 is the status line, whose key is null, so names start at 1; the loop ends
		// at the first index without a key.
		for (int i = 1; c.getHeaderFieldKey(i) != null; i++)
		{
			String name = c.getHeaderFieldKey(i).toLowerCase();
			if (!r.headers.containsKey(name))
				r.headers.put(name, new ArrayList<String>());
			r.headers.get(name).add(c.getHeaderField(i));
			if (name.equals("set-cookie"))
			{
				// Only name=value before the first semicolon is kept, so attributes such as Path
				// are dropped and FRRequestId= is stored as an empty value.
				String pair = c.getHeaderField(i).split(";")[0];
				cookies.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			}
		}
		// HttpURLConnection throws from getInputStream for statuses from 400 up, so those bodies
		// come from getErrorStream, which is null when there is no body; the body is then empty.
		InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (int b = in == null ? -1 : in.read(); b != -1; b = in.read())
			data.write(b);
		r.body = data.toString("ISO-8859-1");
		return r;
	}

	public static class Response
	{
		public int status;
		public String body;
		public Map<String, List<String>> headers = new HashMap<String, List<String>>();

		public String header(String name)
		{
			List<String> values = headers.get(name.toLowerCase());
			return values == null ? null : values.get(0);
		}

		public String cookies()
		{
			List<String> values = headers.get("set-cookie");
			// Several Set-Cookie values come back as one list text, for messages and contains
			// checks.
			return values == null ? "" : values.toString();
		}
	}

	private static void copy(Path from, Path to) throws Exception
	{
		try (Stream<Path> files = Files.walk(from))
		{
			for (Path f : (Iterable<Path>) files::iterator)
			{
				// Logs left by earlier runs are skipped, so each copy's logs start empty and
				// numbered from 1.
				if (f.startsWith(from.resolve("WEB-INF/weblog")))
					continue;
				Path target = to.resolve(from.relativize(f).toString());
				if (Files.isDirectory(f))
					Files.createDirectories(target);
				else
					Files.copy(f, target);
			}
		}
	}
}
