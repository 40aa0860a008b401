package com.velnenor.xperiatransfer.libxt.v2;

import com.velnenor.xperiatransfer.libxt.IPhoneBackup;

/**
 * Holds the native merge input and, for iOS backups, the backup object it came from, keeping both
 * referenced together.
 */
public class ContentSource
{
	/** @return the number of items of the type the input holds. */
	private static long xtjniXTMergeInputGetContentDescription(Object obj, int type)
	{
		return ((IPhoneBackup) obj).getContentCount(ContentType.fromInt(type).name());
	}

	/** The backup is its own merge input, so releasing the backup releases both. */
	private static void xtjniXTDestroyMergeInput(Object obj)
	{
	}

	private static void xtjniXTDestroyiOSBackupInfo(Object obj)
	{
		((IPhoneBackup) obj).close();
	}
	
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
