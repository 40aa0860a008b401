package com.velnenor.xperiatransfer.libxt.v2;

/**
 * Wraps the output object handed over by the native layer; XTSession passes internalMergeOutput to
 * it.
 */
public class ContentSink
{
	/** Outputs write and close their files within the run, so nothing is left to release. */
	private static void xtjniXTDestroyMergeOutput(Object obj)
	{
	}
	
	public Object internalMergeOutput = null;
	
	public ContentSink(Object output)
	{
		internalMergeOutput = output;
	}
	
	protected void finalize()
	{
		if (internalMergeOutput != null)
		{
			internalMergeOutput = null;
		}
	}

}
