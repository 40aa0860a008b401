package com.velnenor.xperiatransfer.libxt.v2;

/**
 * Wraps the output object handed over by the native layer; XTSession passes internalMergeOutput to
 * it.
 */
public class ContentSink
{
	private static native void xtjniXTDestroyMergeOutput(Object obj);
	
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
