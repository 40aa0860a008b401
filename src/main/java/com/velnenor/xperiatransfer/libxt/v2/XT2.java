package com.velnenor.xperiatransfer.libxt.v2;

import com.velnenor.xperiatransfer.libxt.IPhoneBackup;

import java.nio.charset.StandardCharsets;

/**
 * Factories of the engine's inputs and outputs. An iOS backup is read by
 * {@link IPhoneBackup}, which is also its merge input; the legacy XML output is
 * {@link LegacyXmlOutput}.
 */
public class XT2
{

	/* ============================================ Callbacks =============================================== */
	static native Object xtjniXTCreateContactCallbackOutput(ContactCallback callback, StructuredContactData contact);
	
	/* ============================================ Backup info ============================================= */

	/**
	 * @return the backup, or null when there is none or its key bag stays locked.
	 */
	static Object xtjniXTLoadiOSBackup(String path, byte[] password)
	{
		IPhoneBackup backup = IPhoneBackup.load(path,
				password == null ? null : new String(password, StandardCharsets.UTF_8));
		if (backup == null || backup.getKeyBagResult() == IPhoneBackup.KEYBAG_LOCKED) return null;
		return backup;
	}

	/** The backup serves its own content. */
	static Object xtjniXTiOSBackupCreateMergeInput(Object obj)
	{
		return obj;
	}
	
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
	/**
	 * @param attachmentsPath for messages, the path of the attachments archive.
	 */
	static Object xtjniXTCreateLegacyXMLOutput(String path, String attachmentsPath)
	{
		return new LegacyXmlOutput(path, attachmentsPath);
	}

	public static final ContentSink CreateLegacyXMLOutput(String path)
	{
		return CreateLegacyXMLOutput(path, null);
	}

	public static final ContentSink CreateLegacyXMLOutput(String path, String attachmentsPath)
	{
		Object xmlOutput = xtjniXTCreateLegacyXMLOutput(path, attachmentsPath);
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
