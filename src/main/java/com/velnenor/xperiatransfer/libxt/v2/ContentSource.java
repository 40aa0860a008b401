package com.velnenor.xperiatransfer.libxt.v2;

/**
 * Holds the native merge input and, for iOS backups, the backup object it came from, keeping both
 * referenced together.
 */
public class ContentSource
{
	private static native long xtjniXTMergeInputGetContentDescription(Object obj, int type);
	private static native void xtjniXTDestroyMergeInput(Object obj);
	private static native void xtjniXTDestroyiOSBackupInfo(Object obj);
	
	public Object internalMergeInput = null;
	private Object miOSBackup = null;
	
	public ContentSource(Object input, Object iOSBackup)
	{
		internalMergeInput = input;
		miOSBackup = iOSBackup;
	}
	
	protected void finalize()
	{
		if (internalMergeInput != null)
		{
			internalMergeInput = null;
		}
		if (miOSBackup != null)
		{
			miOSBackup = null;
		}
	}
	
	/**
	 * The native long result is cast to int, so values above Integer.MAX_VALUE wrap.
	 */
	public int getContentCount(ContentType type)
	{
		return (int)xtjniXTMergeInputGetContentDescription(internalMergeInput, ContentType.toInt(type));
	}
}
