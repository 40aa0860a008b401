package com.velnenor.xperiatransfer.libxt;

import com.velnenor.libxtadditionals.Encryption;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.zip.InflaterInputStream;

/**
 * Entry point to the engine; operations return int codes that are mapped through XTResult.fromInt.
 */
public class XT {

	private XT()
	{
	}
	
	/**
	 * Created once when the class loads; defaultInstance always returns this same object.
	 */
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
		// Only the progress-handler type yields an object here, so this is never null in practice.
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

	// Extracts a backup file into a folder.
    // backupFilePath specifies the path to the backup file.
    // backupKey is the key for encrypted backups.
    // outputDirPath specifies the folder the backup's files are unpacked into.
	// The return value describes if the extraction was successful or not.
	public XTResult extractBackup(String backupFilePath, byte[] backupKey, String outputDirPath)
	{
		return extractBackup(backupFilePath, backupKey, outputDirPath, null);
	}

	// Extracts a backup file into a folder, with added possibility to track progress.
    // backupFilePath specifies the path to the backup file.
    // backupKey is the key for encrypted backups.
    // outputDirPath specifies the folder the backup's files are unpacked into.
    // progressHandler is where the progress is exposed. Use createProgressHandler() to create this object. Set to null if you don't want to track progress.
	// The return value describes if the extraction was successful or not.
	public XTResult extractBackup(String backupFilePath, byte[] backupKey, String outputDirPath, XTProgressHandler progressHandler)
	{
		// A null handler is passed as null, so the extraction runs with no cancel checks and no
		// progress updates.
		return XTResult.fromInt(nativeExtractBackup(backupFilePath, backupKey, outputDirPath, progressHandler != null ? progressHandler.getNativeObject() : null));
	}

	/**
	 * The engine's progress of one operation, shared with an {@link XTProgressHandler}: a
	 * fraction from 0 to 1, and whether the operation is to stop.
	 */
	static final class Progress {
		/**
		 * These are volatile so that a cancel or poll on another thread is seen by the extraction
		 * loop.
		 */
		volatile double value;
		volatile boolean canceled;
	}

	/** @return a new object of the type, or null for a type this engine does not make alone */
	private final Object nativeCreateObject(int nativeTypeID) {
		return nativeTypeID == NativeTypeID.XTProgressHandler.toInt() ? new Progress() : null;
	}

	/** The engine's objects hold no resources beyond the Java heap. */
	private final void nativeDestroyObject(Object nativeObject) {
	}

	/**
	 * Decodes a file of the engine: decrypts it with the key (the IV is the additional data, or
	 * stored at the file's start) and inflates it when asked.
	 */
	private final int nativeDecodeFile(String inputFilePath, byte[] decryptionKey, byte[] additionalData, boolean shouldDecompress, String outputFilePath) {
		try (InputStream file = new BufferedInputStream(new FileInputStream(inputFilePath), 65536)) {
			InputStream in = Encryption.openCipherInputStream(file, decryptionKey, additionalData);
			if (shouldDecompress) {
				in = new InflaterInputStream(in);
			}
			try (OutputStream out = new FileOutputStream(outputFilePath)) {
				IOUtils.copy(in, out);
			}
			// Codes: 0 Success, -2 FileNotFound, -16 DecryptionFailed, -15 FileInputError.
			return 0;
		} catch (FileNotFoundException e) {
			// FileOutputStream also throws this when the output file cannot be created, so that
			// case is reported as FileNotFound as well.
			return -2;
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return -16;
		} catch (IOException e) {
			return -15;
		}
	}

	/**
	 * Unpacks a full backup of the platform (see {@link AndroidBackupFile}): each file of its
	 * packages goes into the output folder under its path below the package's domain folder
	 * (apps/PACKAGE/db/home.db becomes home.db), the manifests are left out.
	 */
	private final int nativeExtractBackup(String backupFilePath, byte[] backupKey, String outputDirPath, Object progressHandler) {
		Progress progress = progressHandler instanceof Progress ? (Progress) progressHandler : null;
		// A missing input file is checked first so it reports FileNotFound instead of
		// UnrecognizedData.
		if (!new File(backupFilePath).isFile()) {
			return -2;
		}
		try (TarArchiveInputStream tar = AndroidBackupFile.open(backupFilePath, backupKey)) {
			for (TarArchiveEntry entry = tar.getNextEntry(); entry != null; entry = tar.getNextEntry()) {
				// Cancel is checked only between entries, so a large entry is copied in full
				// first; a canceled run never sets the value to 1.
				if (progress != null && progress.canceled) {
					return -6;
				}
				String path = AndroidBackupFile.packagePath(entry.getName());
				// Directories, entries outside any package, and package paths with no '/' are left
				// out.
				if (!entry.isFile() || path == null || !path.contains("/")) {
					continue;
				}
				// Only the first segment is dropped, so files with the same remaining path in
				// different packages or domains land on the same output file, and the last one
				// written wins.
				File out = new File(outputDirPath, path.substring(path.indexOf('/') + 1));
				out.getParentFile().mkdirs();
				try (OutputStream file = new FileOutputStream(out)) {
					// The tar stream yields only the current entry's bytes, so this copy stops at
					// the end of the entry.
					IOUtils.copy(tar, file);
				} catch (IOException e) {
					return -3;
				}
			}
		} catch (GeneralSecurityException e) {
			return -16;
		} catch (IOException | RuntimeException e) {
			return -17;
		}
		// Progress is never set in between; it goes straight from its earlier value to 1.0 on
		// success.
		if (progress != null) {
			progress.value = 1.0;
		}
		return 0;
	}

	private enum NativeTypeID {

		XTSession,
		XTiOSBackupInfo,
		XTProgressHandler;

		/**
		 * nativeCreateObject compares against these numbers, so they must not change.
		 */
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
