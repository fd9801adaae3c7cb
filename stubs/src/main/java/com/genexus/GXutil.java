// Stand-in for the generated application's runtime: GXutil, with the member that TasksMonitor calls.
package com.genexus;

public class GXutil
{
	// The class of an application object: the PACKAGE setting of client.cfg, a dot, and the name.
	public static String getClassName(String name)
	{
		return Preferences.getDefaultPreferences().getProperty("PACKAGE", "") + "." + name;
	}
}
