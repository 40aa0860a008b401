package com.velnenor.xperiatransfer.libxt.v2;

/**
 * Loading "xt" in the static block makes the native methods usable before any factory runs.
 */
public class XT2
{
	static
	{
		System.loadLibrary("xt");
	}

	/* ============================================ Callbacks =============================================== */
	static native Object xtjniXTCreateContactCallbackOutput(ContactCallback callback, StructuredContactData contact);
	
	/* ============================================ Backup info ============================================= */

	static native Object xtjniXTLoadiOSBackup(String path, byte[] password);
	static native Object xtjniXTiOSBackupCreateMergeInput(Object obj);
	
	public static final ContentSource LoadiOSBackup(String path)
	{
		return LoadiOSBackup(path, null);
	}
	
	/**
	 * Private, so the public overload always passes a null password.
	 */
	private static final ContentSource LoadiOSBackup(String path, byte[] password)
	{
		Object iOSbackup = xtjniXTLoadiOSBackup(path, password);
		if (iOSbackup==null) return null;

		Object mergeInput = xtjniXTiOSBackupCreateMergeInput(iOSbackup);
		// When merge input creation fails, the loaded backup object is dropped without being
		// wrapped.
		if (mergeInput == null) return null;

		return new ContentSource(mergeInput, iOSbackup);
	}

	/* ================================================= XML ================================================ */

	static native Object xtjniXTCreateLegacyXMLInput(String path, byte[] password, byte[] iv, int reserveFirstIndex);	
	static native Object xtjniXTCreateLegacyXMLOutput(String path, String codecConfig);

	public static final ContentSink CreateLegacyXMLOutput(String path)
	{
		return CreateLegacyXMLOutput(path, null);
	}

	public static final ContentSink CreateLegacyXMLOutput(String path, String codecConfig)
	{
		Object xmlOutput = xtjniXTCreateLegacyXMLOutput(path, codecConfig);
		if (xmlOutput==null) return null;
		return new ContentSink(xmlOutput);
	}

	public static final ContentSource CreateLegacyXMLInput(String path, byte[] password, byte[] iv, boolean reserveFirstIndex)
	{
		// The password must be null or 16, 24 or 32 bytes long, and the IV null or 16 bytes;
		// otherwise null is returned before any native call.
		if (password != null && password.length != 16 && password.length != 24 &&
				password.length != 32) return null;
		if (iv != null && iv.length != 16) return null;

		Object xmlInput = xtjniXTCreateLegacyXMLInput(path, password, iv, reserveFirstIndex? 1 : 0);
		if (xmlInput==null) return null;
		return new ContentSource(xmlInput, null);
	}

	public static final ContentSink CreateContactCallbackOutput(ContactCallback callback)
	{
		// The native side keeps this StructuredContactData and is expected to refill it for each
		// contact it reports.
		Object contactCallbackOutput = xtjniXTCreateContactCallbackOutput(callback, new StructuredContactData());
		if (contactCallbackOutput == null)
			return null;
		return new ContentSink(contactCallbackOutput);
	}
}
