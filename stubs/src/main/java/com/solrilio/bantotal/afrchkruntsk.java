// Stand-in for a generated application object: the procedure that TasksMonitor runs.
package com.solrilio.bantotal;

import com.genexus.GXProcedure;

public class afrchkruntsk extends GXProcedure
{
	public afrchkruntsk(int remoteHandle)
	{
		super(remoteHandle);
	}

	public void execute()
	{
		System.out.println("afrchkruntsk ran (handle " + getHandle() + ")");
	}
}
