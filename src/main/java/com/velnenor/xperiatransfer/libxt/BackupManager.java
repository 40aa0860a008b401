package com.velnenor.xperiatransfer.libxt;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Manages the backup of content from a device.
 */
public class BackupManager
{
	/**
	 * Enum for various supported encryption types.
	 */
	public enum EncryptionType
	{
		/**
		 * validateEncryption requires a 16-byte key for any value other than NoEncryption.
		 */
		NoEncryption,	// No encryption
		AESEncryption	// AES encryption
	}

	/**
	 * Enum for various supported content types.
	 */
	public enum ContentType
	{
		Contacts,	// Contacts data
		CallLog,	// Call log
		Bookmarks,	// Internet bookmarks
		Messages,	// Messages
		Calendar,	// Calendar entries
		Notes,	// Note entries
		Other;	// Other content

		/**
		 * String description of the content type.
		 */
		public String TypeString;

		// Define string descriptions for the content types
		static 
		{
			Contacts.TypeString = "Contacts";
			CallLog.TypeString = "CallLog";
			Messages.TypeString = "Messages";
			Calendar.TypeString = "Calendar";
			Notes.TypeString = "Notes";
			Bookmarks.TypeString = "Bookmarks";
		}
	}

	/**
	 * Class for returning backup extraction results.
	 */
	public class Result
	{
		/**
		 * Contains the extraction result, one of the definitions in this class.
		 */
		public int result = UNKNOWN;

		/**
		 * Defines the result code for unknown errors.
		 */
		public static final int UNKNOWN = 0;

		/**
		 * Defines the result code for general errors.
		 */
		public static final int ERROR = 1;

		/**
		 * Defines the result code for incorrect setup errors.
		 */
		public static final int ERROR_SETUP_INCOMPLETE = 2;

		/**
		 * Defines the result code for the case when there was no content to extract.
		 */
		public static final int NO_DATA = 3;

		/**
		 * Defines the result code for the case when the extraction was canceled.
		 */
		public static final int CANCELED = 4;

		/**
		 * Defines the result code for a successful extraction.
		 */
		public static final int SUCCESS = 5;

		/**
		 * Defines the result code for a partially successful extraction.
		 */
		public static final int PARTIAL_SUCCESS = 6;

		/**
		 * List of generated backup database files, if successful.
		 */
		public ArrayList<String> outputFiles = new ArrayList<String>();

		/**
		 * List of generated filtered backup database files, if successful.
		 */
		public ArrayList<String> filteredFiles = new ArrayList<String>();
	}

	// Load the libxt native library
	static
	{
		// Loaded statically so the native xti* methods are bound before any instance is used.
		System.loadLibrary("xt");
	}

	// Private class used for keeping track of the content sources for various
	// content types
	private static class ContentSource
	{
		/**
		 * A selection of null means all rows of the URI are queried. selectionArgs fill the "?"
		 * placeholders in the selection.
		 */
		public Uri contentURI = null;
		public String rowName = null;
		public String selection = null;
		public String[] selectionArgs = null;
	}

	/**
	 * This is the native incremental session. It is created lazily in extractContent and set back
	 * to null by close().
	 */
	private Object mSessionObject = null;
	/**
	 * mProgress and mCanceled are read and written only through the synchronized accessors, so
	 * cancel() and getProgress() can be called from another thread during extraction.
	 */
	private double mProgress;
	private boolean mCanceled;
	private String mOutputDirPath;
	private EncryptionType mEncryptionType;
	private byte[] mEncryptionKey;
	private byte[] mEncryptionIV;
	private int mCompressionType;
	private String mFilterManifestFilePath;
	private EncryptionType mFilterEncryptionType;
	private byte[] mFilterKey;
	private byte[] mFilterIV;
	private int mFilterCompressionType;

	private ContentType mContentType;
	private String mXTContentType;
	private Uri mContentURI;
	private String mRowName;
	private String mRawContactsSelection;
	private String[] mRawContactsSelectionArgs;
	private ArrayList<ContentSource> mContentSources = new ArrayList<ContentSource>();

	/**
	 * Creates a backup manager for raw content extraction.
	 * 
	 * @param contentURI A valid content URI from which to extract content
	 * @param rowName A label of the rows extracted from the content URI
	 * @return a backup manager ready for extracting content from the specified URI
	 */
	public static BackupManager createRawExtractor(Uri contentURI,
		String rowName)
	{
		BackupManager extractor = new BackupManager(ContentType.Other);
		// For raw extraction, the URI string itself serves as the libxt content type label.
		extractor.mXTContentType = contentURI.toString();

		ContentSource source = new ContentSource();
		source.contentURI = contentURI;
		source.rowName = rowName;
		extractor.mContentSources.add(source);
		return extractor;
	}

	/**
	 * Creates a backup manager for contacts backup.
	 * 
	 * @param rawContactsSelection optional contacts selection string for selecting only rows that match this selection
	 * @param rawContactsSelectionArgs optional selection arguments for the contacts
	 * @return a backup manager ready for backing up contacts data
	 */
	public static BackupManager createContactsBackup(String rawContactsSelection, String[] rawContactsSelectionArgs)
	{
		BackupManager extractor = new BackupManager(ContentType.Contacts);
		extractor.mRawContactsSelection = rawContactsSelection;
		extractor.mRawContactsSelectionArgs = rawContactsSelectionArgs;

		return extractor;
	}

	/**
	 * Creates a backup manager for calendar backup.
	 * 
	 * @param selection optional selection string for selecting only rows that match this selection
	 * @param selectionArgs optional selection arguments for the calendar data
	 * @return a backup manager ready for backing up calendar data
	 */
	public static BackupManager createCalendarBackup(String selection, String[] selectionArgs)
	{
		BackupManager extractor = new BackupManager(ContentType.Calendar);

		// The constructor has already filled mContentSources with the event, attendee and reminder
		// sources. Only the first two receive the selection, so every reminder is always exported.
		Iterator<ContentSource> itr = extractor.mContentSources.iterator();

		while (itr.hasNext())
		{
			ContentSource source = itr.next();
			if (source.rowName.equals("AndroidCalendarEvent") ||	// Events table
				source.rowName.equals("AndroidCalendarAttendee"))	// Attendees table
			{
				// Set the selection arguments for these
				source.selection = selection;
				source.selectionArgs = selectionArgs;
			}
		}

		return extractor;
	}

	/**
	 * Creates a backup manager for the specified content type.
	 * 
	 * @param contentType the type of content to back up
	 */
	public BackupManager(ContentType contentType)
	{
		mEncryptionType = EncryptionType.NoEncryption;
		mEncryptionKey = null;
		mEncryptionIV = null;
		mFilterEncryptionType = EncryptionType.NoEncryption;
		mFilterKey = null;
		mFilterIV = null;
		mCompressionType = 0;
		mFilterCompressionType = 0;

		// Create the content sources for the different
		// content types
		switch (contentType)
		{
			case Contacts:
				mContentURI = ContactsContract.Contacts.CONTENT_URI;
				mRowName = "AndroidContact";
				mXTContentType = ContentType.Contacts.TypeString;
				// By default only non-deleted contacts of the given local phone account are
				// selected. The two arguments match the two "?" placeholders in order.
				mRawContactsSelection = "deleted = 0 AND (account_type = ? AND account_name = ?)";
				mRawContactsSelectionArgs = new String[] {"com.sonyericsson.localcontacts", "Phone contacts"};
				break;
			case CallLog:
				ContentSource callLogSource = new ContentSource();
				callLogSource.contentURI = CallLog.Calls.CONTENT_URI;
				callLogSource.rowName = "AndroidCallLogRow";
				mContentSources.add(callLogSource);
				mXTContentType = ContentType.CallLog.TypeString;
				break;
			case Bookmarks:
				ContentSource bookmarkSource = new ContentSource();
				bookmarkSource.contentURI = Uri.parse("content://com.android.browser/bookmarks");
				bookmarkSource.rowName = "AndroidBookmark";
				// This keeps only bookmark rows and excludes history entries from the same
				// provider.
				bookmarkSource.selection = "bookmark = 1";
				mContentSources.add(bookmarkSource);
				mXTContentType = ContentType.Bookmarks.TypeString;
				break;
			case Messages:
				// The sources are processed in list order, so threads and addresses are written
				// before SMS, MMS and the MMS parts.
				ContentSource threadSource = new ContentSource();
				threadSource.contentURI = Uri.parse("content://mms-sms/conversations?simple=true");
				threadSource.rowName = "AndroidThread";
				mContentSources.add(threadSource);

				ContentSource addressSource = new ContentSource();
				addressSource.contentURI = Uri.parse("content://mms-sms/canonical-addresses");
				addressSource.rowName = "AndroidAddress";
				mContentSources.add(addressSource);

				ContentSource smsSource = new ContentSource();
				smsSource.contentURI = Uri.parse("content://sms");
				smsSource.rowName = "AndroidSMS";
				mContentSources.add(smsSource);

				ContentSource mmsSource = new ContentSource();
				mmsSource.contentURI = Uri.parse("content://mms");
				mmsSource.rowName = "AndroidMMS";
				mContentSources.add(mmsSource);

				// Also extract the MMS parts
				ContentSource mmsPartSource = new ContentSource();
				// Parts get extra handling in extractContent: the file data of each part row is
				// copied out as a binary entry.
				mmsPartSource.contentURI = Uri.parse("content://mms/part");
				mmsPartSource.rowName = "AndroidMMSPart";
				mContentSources.add(mmsPartSource);
				mXTContentType = ContentType.Messages.TypeString;
				break;
			case Calendar:
				ContentSource eventSource = new ContentSource();
				eventSource.contentURI = CalendarContract.Events.CONTENT_URI;
				eventSource.rowName = "AndroidCalendarEvent";
				mContentSources.add(eventSource);

				ContentSource attendeeSource = new ContentSource();
				attendeeSource.contentURI = CalendarContract.Attendees.CONTENT_URI;
				attendeeSource.rowName = "AndroidCalendarAttendee";
				mContentSources.add(attendeeSource);

				ContentSource reminderSource = new ContentSource();
				reminderSource.contentURI = CalendarContract.Reminders.CONTENT_URI;
				reminderSource.rowName = "AndroidCalendarReminder";
				mContentSources.add(reminderSource);
				mXTContentType = ContentType.Calendar.TypeString;
				break;
			case Notes:
				ContentSource noteSource = new ContentSource();
				noteSource.contentURI = Uri.parse("content://com.sonyericsson.notes.provider.Note/notes");
				noteSource.rowName = "AndroidNote";
				mContentSources.add(noteSource);
				mXTContentType = ContentType.Notes.TypeString;
				break;
			default:
				mXTContentType = "Other";
				break;
		}

		mContentType = contentType;
		mProgress = 0.0;
		mCanceled = false;
		mOutputDirPath = null;
		mFilterManifestFilePath = null;
	}

	/**
	 * Progress is written by the extraction thread and read by callers through getProgress(), so
	 * access is synchronized.
	 */
	private synchronized void setProgressSync(double progress)
	{
		mProgress = progress;
	}

	private synchronized double getProgressSync()
	{
		return mProgress;
	}

	private synchronized void cancelSync()
	{
		mCanceled = true;
	}

	private synchronized boolean extractionCanceledSync()
	{
		return mCanceled;
	}

	// Validates the provided encryption parameters
	private boolean validateEncryption(EncryptionType type,
		byte[] key,
		byte[] iv)
	{
		if (type != EncryptionType.NoEncryption)
		{
			// Encryption desired, check that encryption parameters are OK
			if (key == null)
			{
				Log.i("libxt", "No encryption key provided for encryption");
				return false;
			}
			else if (key.length != 16)
			{
				Log.i("libxt", "Invalid encryption key provided for encryption");
				return false;
			}

			if (iv != null)
			{
				// An IV has been provided, make sure that it is 16 bytes
				if (iv.length > 0 && iv.length != 16)
				{
					Log.i("libxt", "Invalid encryption IV provided for encryption");
					return false;
				}
			}
		}
		else
		{
			// No encryption desired, should not have key
			if (key != null)
			{
				Log.i("libxt", "Encryption key provided without encryption type, aborting");
				return false;
			}
		}

		return true;
	}

	// Create an incremental libxt session
	private native static Object xtiCreateSession();

	// Destroy an incremental libxt session
	private native static void xtiDestroySession(Object sessionObject);

	// Begin the backup of a content type
	private native static void xtiBeginBackup(Object sessionObject,
		String contentType);

	// Start a new row in a group of database rows
	private native static void xtiBeginRow(Object sessionObject,
		String rowName);

	// Write a NULL column data
	private native static void xtiNullColumn(Object sessionObject,
		String columnName);

	// Write a long column data
	private native static void xtiLongColumn(Object sessionObject,
		String columnName,
		long longValue);

	// Write a double column data (floating point)
	private native static void xtiDoubleColumn(Object sessionObject,
		String columnName,
		double doubleValue);

	// Write a string column data
	private native static void xtiStringColumn(Object sessionObject,
		String columnName,
		String stringValue);

	// Write a BLOB column data
	private native static void xtiBlobColumn(Object sessionObject,
		String columnName,
		byte[] blobValue);

	// End a row
	private native static void xtiEndRow(Object sessionObject);

	// Start writing binary data
	// (takes just the file name, not the path)
	private native static int xtiBeginBinary(Object sessionObject,
		String binaryPath);

	// Write binary data
	private native static void xtiWriteBinaryData(Object sessionObject,
		byte[] binaryData,
		int count);

	// End writing binary data
	private native static void xtiEndBinary(Object sessionObject);

	// End the backup of the content type
	private native static void xtiEndBackup(Object sessionObject);

	// Set the output path for the incremental session
	private native static int xtiSetOutputPath(Object sessionObject,
		String outputPath,
		byte[] encryptionKey,
		byte[] encryptionIV,
		int compressionType);

	// Prepare the session
	private native static int xtiSessionPrepare(Object sessionObject);

	// Finish the session
	private native static int xtiSessionFinish(Object sessionObject);

	// Obtain a list of the generated output files
	private native static String[] xtiSessionGetOutputFiles(Object sessionObject);

	// Get the list of generated filtered files (if filter manifest is set up)
	private native static String[] xtiSessionGetFilteredFiles(Object sessionObject);

	// Specify a filter manifest
	private native static int xtiSetFilterManifestPath(Object sessionObject,
		String filterManifestPath,
		byte[] encryptionKey,
		byte[] encryptionIV,
		int compressionType);

	/**
	 * The input* wrappers do nothing when no session exists. The column variants also skip null
	 * column names, so the native code never receives a null session or null name.
	 */
	private void inputBeginBackup(String contentType)
	{
		if (mSessionObject != null)
		{
			xtiBeginBackup(mSessionObject, contentType);
		}
	}

	private void inputBeginRow(String rowName)
	{
		if (mSessionObject != null)
		{
			xtiBeginRow(mSessionObject, rowName);
		}
	}

	private void inputNullColumn(String columnName)
	{
		if (mSessionObject != null && columnName != null)
		{
			xtiNullColumn(mSessionObject, columnName);
		}
	}

	private void inputLongColumn(String columnName,
		long longValue)
	{
		if (mSessionObject != null && columnName != null)
		{
			xtiLongColumn(mSessionObject, columnName, longValue);
		}
	}

	private void inputDoubleColumn(String columnName,
		double doubleValue)
	{
		if (mSessionObject != null && columnName != null)
		{
			xtiDoubleColumn(mSessionObject, columnName, doubleValue);
		}
	}

	private void inputStringColumn(String columnName,
		String stringValue)
	{
		if (mSessionObject != null && columnName != null)
		{
			xtiStringColumn(mSessionObject, columnName, stringValue);
		}
	}

	private void inputBlobColumn(String columnName,
		byte[] blobValue)
	{
		if (mSessionObject != null && columnName != null)
		{
			xtiBlobColumn(mSessionObject, columnName, blobValue);
		}
	}

	private void inputEndRow()
	{
		if (mSessionObject != null)
		{
			xtiEndRow(mSessionObject);
		}
	}

	/**
	 * Returns false when there is no session or when the native code reports a non-zero status.
	 * The caller then skips the binary data for that part.
	 */
	private boolean inputBeginBinary(String binaryPath)
	{
		if (mSessionObject == null)
		{
			return false;
		}
		if (xtiBeginBinary(mSessionObject, binaryPath) != 0)
		{
			// Failed to begin binary output
			return false;
		}
		return true;
	}

	private void inputWriteData(byte[] binaryData,
		int count)
	{
		if (mSessionObject != null)
		{
			xtiWriteBinaryData(mSessionObject, binaryData, count);
		}
	}

	private void inputEndBinary()
	{
		if (mSessionObject != null)
		{
			xtiEndBinary(mSessionObject);
		}
	}

	private void inputEndBackup()
	{
		if (mSessionObject != null)
		{
			xtiEndBackup(mSessionObject);
		}
	}

	/**
	 * Closes the backup session.
	 */
	public void close()
	{
		// The null check allows repeated close() calls, including the one from finalize().
		if (mSessionObject != null)
		{
			xtiDestroySession(mSessionObject);
			mSessionObject = null;
		}
	}

	@Override
	protected void finalize()
	{
		close();
	}

	/**
	 * Cancels the content extraction operation.
	 */
	public void cancel()
	{
		// This only sets a flag. The extraction loop checks it before each row, so a cancel takes
		// effect at the next row.
		cancelSync();
	}

	/**
	 * Returns the current extraction progress (0.0 - 1.0).
	 * 
	 * @return the current progress of this extraction
	 */
	public double getProgress()
	{
		return getProgressSync();
	}

	/**
	 * Sets the backup path and parameters.
	 * 
	 * @param backupPath the full path of the backup folder to which the content
	 *        should be extracted
	 * @param encryptionType the type of encryption to use for any generated backup files
	 * @param encryptionKey optional encryption key (16 byte AES key when using AES encryption)
	 * @param encryptionIV optional encryption initialization vector (16 byte IV when using AES encryption)
	 * @param compress true if the output files should be compressed, false otherwise
	 */
	public void setBackupPath(String backupPath,
		EncryptionType encryptionType,
		byte[] encryptionKey,
		byte[] encryptionIV,
		boolean compress)
	{
		// This is an alias for setOutputPath.
		setOutputPath(backupPath, encryptionType, encryptionKey, encryptionIV, compress);
	}

	/**
	 * Sets the filter manifest file path and parameters.
	 * 
	 * @param filterManifestPath the full path of the filter manifest file
	 * @param encryptionType the type of encryption to use for the filter manifest file
	 * @param encryptionKey optional encryption key (16 byte AES key when using AES encryption)
	 * @param encryptionIV optional encryption initialization vector (16 byte IV when using AES encryption)
	 * @param compress true if the filter manifest file should be compressed, false otherwise
	 */
	public void setFilterManifest(String filterManifestPath,
		EncryptionType encryptionType,
		byte[] encryptionKey,
		byte[] encryptionIV,
		boolean compress)
	{
		mFilterManifestFilePath = filterManifestPath;
		mFilterEncryptionType = encryptionType;
		mFilterKey = encryptionKey;
		mFilterIV = encryptionIV;

		// Filter compression uses the same codes as the output: 1 means compressed and 0 means
		// uncompressed.
		if (compress)
		{
			mFilterCompressionType = 1;
		}
		else
		{
			mFilterCompressionType = 0;
		}
	}

	/**
	 * Sets the path and parameters for the backup file (or directory).
	 * 
	 * @param filePath the full path of the backup directory to which the content
	 *        should be extracted
	 * @param encryptionType the type of encryption to use
	 * @param encryptionKey optional encryption key (16 byte AES key)
	 * @param encryptionIV optional encryption initialization vector (16 byte IV)
	 * @param compress true if the output file should be compressed, false otherwise
	 */
	public void setOutputPath(String filePath,
		EncryptionType encryptionType,
		byte[] encryptionKey,
		byte[] encryptionIV,
		boolean compress)
	{
		mOutputDirPath = filePath;
		mEncryptionType = encryptionType;
		mEncryptionKey = encryptionKey;
		mEncryptionIV = encryptionIV;

		if (compress)
		{
			mCompressionType = 1;
		}
		else
		{
			mCompressionType = 0;
		}
	}

	/**
	 * Extracts the content to database files, if possible. 
	 * <p>
	 * Please note that the backup manager is closed when the extraction is finished.
	 * 
	 * @param context the application/activity context of the current process, needed to access content providers
	 * 
	 * @return the result of the extraction, see {@link Result}
	 */
	public Result extractContent(Context context)
	{
		// The setup checks below return before any session is created, so those errors leave the
		// manager reusable.
		Result result = new Result();
		if (context == null)
		{
			// No context provided, abort
			Log.i("libxt", "No context provided for content extraction");
			result.result = Result.ERROR_SETUP_INCOMPLETE;
			return result;
		}

		if (mOutputDirPath == null)
		{
			// No output directory provided, abort
			Log.i("libxt", "No output directory provided for content extraction");
			result.result = Result.ERROR_SETUP_INCOMPLETE;
			return result;
		}

		if (!validateEncryption(mEncryptionType, mEncryptionKey, mEncryptionIV))
		{
			Log.i("libxt", "Output encryption invalid");
			result.result = Result.ERROR_SETUP_INCOMPLETE;
			return result;
		}

		// The filter settings are validated even when no manifest path is set. With the defaults
		// (no encryption and a null key) this check passes.
		if (!validateEncryption(mFilterEncryptionType, mFilterKey, mFilterIV))
		{
			Log.i("libxt", "Filter manifest encryption invalid");
			result.result = Result.ERROR_SETUP_INCOMPLETE;
			return result;
		}

		// Use ContentResolver to do the actual content extraction
		ContentResolver cr = context.getContentResolver();
		if (cr == null)
		{
			Log.i("libxt", "Failed to get content resolver");
			result.result = Result.ERROR;
			return result;
		}

		// Create an incremental libxt session
		if (mSessionObject == null)
		{
			mSessionObject = xtiCreateSession();
		}

		if (mSessionObject == null)
		{
			Log.i("libxt", "Failed to create incremental libxt session");
			result.result = Result.ERROR;
			return result;
		}

		// Set the output path
		if (xtiSetOutputPath(mSessionObject,
			mOutputDirPath,
			mEncryptionKey,
			mEncryptionIV,
			mCompressionType) != 0)
		{
			Log.i("libxt", "libxt output setup failed");
			result.result = Result.ERROR;
			return result;
		}

		// Set the filter manifest file (if any)
		if (mFilterManifestFilePath != null)
		{
			if (xtiSetFilterManifestPath(mSessionObject,
				mFilterManifestFilePath,
				mFilterKey,
				mFilterIV,
				mFilterCompressionType) != 0)
			{
				Log.i("libxt", "libxt filter manifest failed");
				result.result = Result.ERROR;
				return result;
			}
		}

		// Prepare the session
		if (xtiSessionPrepare(mSessionObject) != 0)
		{
			Log.i("libxt", "libxt prepare session failed");
			result.result = Result.ERROR;
			return result;
		}

		// Begin extraction of this content
		inputBeginBackup(mXTContentType);	// This name is like "Messages" or "Contacts"

		double contentSliceSize;
		// Each source gets an equal share of the progress range. For example, with 3 sources each
		// share is 1/3.
		if (mContentSources.size() > 1)
		{
			contentSliceSize = 1.0 / mContentSources.size();
		}
		else
		{
			contentSliceSize = 1.0;
		}

		int iterationCount = 0;
		// Loop through the content sources
		Iterator<ContentSource> itr = mContentSources.iterator();
		while (itr.hasNext())
		{
			ContentSource source = itr.next();
			// Query the input content resolver for this content source
			Cursor sourceCursor;

			try
			{
				sourceCursor = cr.query(source.contentURI,
					null,
					source.selection,
					source.selectionArgs,
					null);
			}
			catch (Exception e)
			{
				Log.i("libxt", "Exception for " + source.contentURI.getPath());
				result.result = Result.ERROR;
				close();
				return result;
			}

			if (sourceCursor == null)
			{
				// Content resolver failed
				result.result = Result.ERROR;
				close();
				return result;
			}

			try
			{
				// Get the number of rows in this content source
				int numberOfRows = sourceCursor.getCount();
				// An empty source still counts toward iterationCount, so progress for later
				// sources stays aligned with their slice.
				if (numberOfRows == 0)
				{
					// No rows in this content source, continue with the next one
					sourceCursor.close();
					++iterationCount;
					continue;
				}

				// Get the column names (field names)
				String [] columnNames = sourceCursor.getColumnNames();
				int columnCount = sourceCursor.getColumnCount();

				// Loop through the rows
				double progress = 0.0;
				byte[] mmsPartBuffer = null;

				// If this is a MMS part, create a buffer for reading the data
				if (source.rowName.equals("AndroidMMSPart"))
				{
					mmsPartBuffer = new byte[4096];
				}

				// Example: with 200 rows, each row adds 0.005 of this source's slice.
				double progressIncrement = 1.0 / ((double)numberOfRows);
				while (sourceCursor.moveToNext())
				{
					// On cancel, the rows written so far are kept and the session is still
					// finished below. The result remains CANCELED because only UNKNOWN is turned
					// into SUCCESS.
					if (extractionCanceledSync()) 
					{
						// Extraction has been canceled, just accept this for now
						result.result = Result.CANCELED;
						break;
					}

					// Write the row to the output
					inputBeginRow(source.rowName);

					// Loop through the columns
					for (int i = 0; i < columnCount; i++)
					{
						String columnName = columnNames[i];

						// A null value is checked first because getType would report it as
						// FIELD_TYPE_NULL, which the switch does not write.
						if (sourceCursor.isNull(i))
						{
							// This column has no data
							inputNullColumn(columnName);
						}
						else
						{
							// There is data for this column, find out the exact
							// data field type that this column has
							int fieldType = sourceCursor.getType(i);
							switch (fieldType) 
							{
								case Cursor.FIELD_TYPE_INTEGER:
									// Integer (long) field
									inputLongColumn(columnName,
										sourceCursor.getLong(i));
									break;
								case Cursor.FIELD_TYPE_FLOAT:
									// Floating point field (floats and doubles both handled here)
									inputDoubleColumn(columnName,
										sourceCursor.getDouble(i));
									break;
								case Cursor.FIELD_TYPE_STRING:
									// String (could be text or char field)
									inputStringColumn(columnName,
										sourceCursor.getString(i));
									break;
								case Cursor.FIELD_TYPE_BLOB:
									// Byte array, could be anything
									inputBlobColumn(columnName,
										sourceCursor.getBlob(i));
									break;
							}
						}
					}

					inputEndRow();

					// Also if this is a MMS part that contains file data, extract this data
					// so that binary is also output
					if (source.rowName.equals("AndroidMMSPart"))
					{
						Uri partURI = null;
						String mmsPartName = null;

						// Loop through the row to find the ID
						for (int pi = 0; pi < columnCount; pi++)
						{
							String columnName = columnNames[pi];
							// Both _id and _data are needed. Without either one, the part's binary
							// data is not exported.
							if (columnName.equals("_id"))
							{
								// Find out the URI for the right content
								partURI = Uri.parse("content://mms/part/" + sourceCursor.getLong(pi));
							}
							else if (columnName.equals("_data"))
							{
								// Data file name (contains temporary path)
								mmsPartName = sourceCursor.getString(pi);
							}
						}

						// Open a stream for the MMSPart data and copy it to the configured
						// output file
						if (partURI != null && mmsPartName != null)
						{

							// Replace the app directory path with the app directory path containing "r"
							int mmsPartPos = mmsPartName.indexOf("/com.android.providers.telephony/app_parts/");
							if (mmsPartPos >= 0)
							{
								// Position right after the matched directory path
								int partPathLen = mmsPartPos + 43;
								if (partPathLen < mmsPartName.length())
								{
									// Good to go, create the proper path
									mmsPartName = "apps/com.android.providers.telephony/r/app_parts/" + mmsPartName.substring(partPathLen);
								}
							}

							// Retrieve just the file name from the absolute path extracted
							String [] mmsPartNameSplit = mmsPartName.split("/");
							if (mmsPartNameSplit != null && mmsPartNameSplit.length > 0)
							{
								mmsPartName = mmsPartNameSplit[mmsPartNameSplit.length - 1];
							}

							try
							{
								AssetFileDescriptor afd = cr.openAssetFileDescriptor(partURI, "r");

								if (afd.getLength() > 0)
								{
									try
									{
										FileInputStream in = afd.createInputStream();

										// Copy the part data to the binary output
										boolean outputOpened = false;
										try
										{
											int readCount = in.read(mmsPartBuffer);
											while (readCount > 0)
											{
												// The binary entry is opened only after the first
												// successful read, so an empty stream creates no
												// entry.
												if (!outputOpened)
												{
													// Open the output stream
													outputOpened = inputBeginBinary(mmsPartName);
													if (!outputOpened)
													{
														break;
													}
												}

												// Write to output
												inputWriteData(mmsPartBuffer, readCount);

												// Read again
												readCount = in.read(mmsPartBuffer);
											}
										}
										catch (Exception e)
										{
											Log.i("libxt", "Exception on MMS part: " + partURI.getPath());
										}

										// End the binary entry only if it was opened. This keeps
										// the Begin and End calls paired even after a read error.
										if (outputOpened)
										{
											// Close output stream
											inputEndBinary();
										}

										in.close();
									}
									catch (Exception e)
									{
										Log.i("libxt", "Exception on MMS part: " + partURI.getPath());
									}
								}

								afd.close();
							}
							catch (Exception e)
							{
								// Failures on a single part are logged and skipped. The row itself
								// has already been written, and extraction continues.
								Log.i("libxt", "Exception on MMS part: " + partURI.getPath());
							}
						}
					}

					// Update progress value
					progress += progressIncrement;
					// Example: with 3 sources, halfway through the second one gives (1 + 0.5) *
					// 1/3 = 0.5.
					setProgressSync((iterationCount + progress) * contentSliceSize);
				}

				// Close the cursor for this source
				sourceCursor.close();
			}
			catch (Exception e)
			{
				// Something went wrong, return a "generic" error
				Log.i("libxt", "Exception for " + source.contentURI.getPath());
				result.result = Result.ERROR;
				close();
				return result;
			}

			if (result.result == Result.CANCELED)
			{
				// Extraction was canceled, just break one level up
				break;
			}

			++iterationCount;
		}

		// Finish up extraction of this content
		inputEndBackup();

		// The session is finished even after a cancel, so the rows written so far still produce
		// output files.
		if (xtiSessionFinish(mSessionObject) != 0)
		{
			// Failed to generate output files
			Log.i("libxt", "libxt finish session failed");
			result.result = Result.ERROR;
		}
		else if (result.result == Result.UNKNOWN)
		{
			// Success
			result.result = Result.SUCCESS;
		}

		// "manifest.bin" is listed first, and only on full success.
		if (result.result == Result.SUCCESS)
		{
			// Add the manifest name to the output files
			result.outputFiles.add("manifest.bin");
		}

		// Get the list of the output file names
		String[] outputFileArray = xtiSessionGetOutputFiles(mSessionObject);

		// Add the output file names to the result
		if (outputFileArray != null)
		{
			for (String fileName : outputFileArray)
			{
				result.outputFiles.add(fileName);
			}
		}

		// Get the list of generated filtered files (if filter manifest is set up)
		String[] filteredFileArray = xtiSessionGetFilteredFiles(mSessionObject);

		// Add the filtered file names to the result
		if (filteredFileArray != null)
		{
			for (String fileName : filteredFileArray)
			{
				result.filteredFiles.add(fileName);
			}
		}

		// The session is always closed here, so a later call to extractContent() starts a new
		// session.
		close();
		setProgressSync(1.0);
		return result;
	}
}
