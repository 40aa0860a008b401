package com.velnenor.xperiatransfer.libxt;

public class XT {
	
	static {
		System.loadLibrary("xt");
	}

	private XT()
	{
	}
	
	private final static XT mDefaultInstance;
	
	static {
		mDefaultInstance = new XT();
	}
	
	// Returns singleton.
	public static XT defaultInstance()
	{
		return mDefaultInstance;
	}

	public XTProgressHandler createProgressHandler()
	{
		Object nativeObject = nativeCreateObject(NativeTypeID.XTProgressHandler.toInt());
		if (nativeObject != null) {
			return new XTProgressHandler(this, nativeObject);
		} else {
			return null;
		}
	}
	
	// Decode a file.
    // inputFilePath specifies the path to the input file.
    // decryptionKey is the key used for decryption.
    // additionalData is the additional data used for decryption.
    // shouldDecompress specifies if the decompression should occur.
	// outputFilePath specifies the path of where the output file will be written.
	// The return value describes if the decoding was successful or not.
	public XTResult decodeFile(String inputFilePath, byte[] decryptionKey, byte[] additionalData, boolean shouldDecompress, String outputFilePath)
	{
		return XTResult.fromInt(nativeDecodeFile(inputFilePath, decryptionKey, additionalData, shouldDecompress, outputFilePath));
	}

	// Destroy a native object.
	// nativeObject specifies the object to destroy.
    // The following object types may be passed to this method:
    //  XTSession
	//  XTiOSBackupInfo
	//  XTProgressHandler
    // Use createProgressHandler() to create a XTProgressHandler object.
	public void destroyNativeObject(Object nativeObject)
	{
		nativeDestroyObject(nativeObject);
	}

	// Extracts an iOS backup to an XML file.
    // pathToBackupFolder specifies the path to the backup folder.
    // backupKey is the key for encrypted backups.
    // outputXMLPath specifies the output path for the XML file.
	// The return value describes if the extraction was successful or not.
	public XTResult extractBackup(String pathToBackupFolder, byte[] backupKey, String outputXMLPath)
	{
		return extractBackup(pathToBackupFolder, backupKey, outputXMLPath, null);
	}

	// Extracts an iOS backup to an XML file, with added possibility to track progress.
    // pathToBackupFolder specifies the path to the backup folder.
    // backupKey is the key for encrypted backups.
    // outputXMLPath specifies the output path for the XML file.
    // progressHandler is where the progress is exposed. Use createProgressHandler() to create this object. Set to null if you don't want to track progress.
	// The return value describes if the extraction was successful or not.
	public XTResult extractBackup(String pathToBackupFolder, byte[] backupKey, String outputXMLPath, XTProgressHandler progressHandler)
	{
		return XTResult.fromInt(nativeExtractBackup(pathToBackupFolder, backupKey, outputXMLPath, progressHandler != null ? progressHandler.getNativeObject() : null));
	}

	private final native Object nativeCreateObject(int nativeTypeID);
	private final native void nativeDestroyObject(Object nativeObject);

	private final native int nativeDecodeFile(String inputFilePath, byte[] decryptionKey, byte[] additionalData, boolean shouldDecompress, String outputFilePath);
	private final native int nativeExtractBackup(String pathToBackupFolder, byte[] backupKey, String outputXMLPath, Object progressHandler);

	private enum NativeTypeID {

		XTSession,
		XTiOSBackupInfo,
		XTProgressHandler;

		int toInt() 
		{
			switch (this) {
				// NativeTypeID.XTSession
			case XTSession: 
				return 1;

				// XTiOSBackupInfo
			case XTiOSBackupInfo: 
				return 6;

				// XTProgressHandler
			case XTProgressHandler: 
				return 7;

			default:
				return 0;
			}
		}
	}
}
