// Stand-in for the generated application's runtime: the application's settings, read once from client.cfg.
package com.genexus;

import java.io.InputStream;
import java.util.Properties;

public class Preferences
{
	private static Preferences defaultPreferences;
	private static boolean loaded = false;

	private Properties properties = new Properties();

	public static synchronized Preferences getDefaultPreferences()
	{
		if (!loaded)
		{
			loaded = true;
			InputStream in = Preferences.class.getResourceAsStream("/client.cfg");
			if (in != null)
			{
				try
				{
					defaultPreferences = new Preferences();
					defaultPreferences.properties.load(in);
					in.close();
				}
				catch (java.io.IOException ex)
				{
					defaultPreferences = null;
				}
			}
		}
		return defaultPreferences;
	}

	public String getProperty(String key, String defaultValue)
	{
		return properties.getProperty(key, defaultValue);
	}
}
