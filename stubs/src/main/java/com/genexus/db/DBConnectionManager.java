// Stand-in for the generated application's runtime: the connection manager. There is no database here,
// so a handle has no connection to close.
package com.genexus.db;

public class DBConnectionManager
{
	private static DBConnectionManager instance = new DBConnectionManager();

	public static DBConnectionManager getInstance()
	{
		return instance;
	}

	public void disconnect(int handle)
	{
	}
}
