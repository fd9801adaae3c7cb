// Stand-in for the generated application's runtime: the base of a generated procedure.
package com.genexus;

public abstract class GXProcedure
{
	protected int remoteHandle;

	public GXProcedure(int remoteHandle)
	{
		this.remoteHandle = remoteHandle;
	}

	public int getHandle()
	{
		return remoteHandle;
	}
}
