/*
 * Reads one kind of device content from Android content providers and streams it, row by row and
 * column by column, into a writer session that produces an XML output file and, for messages, an
 * attachments archive. The constructor and the factory methods choose the provider URIs, the row
 * names and the output file name for a ContentType, and setOutputPath then fixes the destination
 * and the encryption settings. extractContent checks those settings, opens a session through
 * xtCreateSession and hands off to the contacts path, the settings or Wi-Fi backup helpers, the
 * synthetic message generator, or the generic source loop. It then reads the checksum and size
 * from the session, closes it, and returns a Result with counts, estimated sizes and output files.
 * peekContent runs the same queries only to count rows and estimate bytes. Progress and the cancel
 * flag sit behind synchronized accessors, so another thread can poll getProgress and call cancel
 * while an extraction runs.
 */
package com.velnenor.xperiatransfer.libxt;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Contacts.Entity;
import android.provider.ContactsContract.RawContacts;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * Holds the settings for one extraction, set through setters before extractContent is called. Only
 * mProgress and mCanceled are guarded for use across threads; every other field is read and
 * written by whichever thread runs the extraction. mExtractedData is consumed while contacts are
 * exported, so a second run needs it supplied again.
 */
public class ContentExtractor {

    /**
     * Each case either fills mContentSources, in the order the sources are later queried and
     * written, or, for Contacts, sets mContentURI and mRowName, which extractContactsContent
     * reads. Contacts, WifiNetworks, Settings and the default case add no source, so these types
     * rely on their own paths in extractContent or, for Other, on a factory method to add one.
     */
    public ContentExtractor(ContentType contentType) {
        ContentSource contentSrc;

        // Only the Messages case sets this name. It is copied into mAttachmentsFileName below, so
        // setOutputPath builds an attachments path for that type alone and every other type gets a
        // session with no archive.
        String tmpAttachmentsFileName = null;

        mXTContentType = null;
        mXMLFileName = null;

        mContentURI = null;
        mRowName = null;
        mRawContactsSelection = null;
        mRawContactsSelectionArgs = null;

        switch (contentType) {
            case Contacts: {
                mContentURI = ContactsContract.Contacts.CONTENT_URI;
                mRowName = "contact";
                mXTContentType = "Contacts";
                mXMLFileName = "contacts.xml";

                // Use only these contacts by default (Phone contacts)
                mRawContactsSelection = RawContacts.DELETED + " = 0 AND (" + RawContacts.ACCOUNT_TYPE + " = ? AND " + RawContacts.ACCOUNT_NAME + " = ?)";
                // The two values are bound in order to the two placeholders in the selection
                // above: the first to the account type, the second to the account name.
                // createContactsExtractor and createContactsExtractorWithBlockedNumbers replace
                // both the selection and these arguments.
                mRawContactsSelectionArgs = new String[]{"com.sonyericsson.localcontacts", "Phone contacts"};
                break;
            }
            case CallLog: {
                contentSrc = new ContentSource();
                // A primary source counts toward primaryRowCount. When no primary source yields a
                // row, extractContent and peekContent report NO_DATA and zero every count, even if
                // secondary sources had rows.
                contentSrc.isPrimary = true;
                contentSrc.sizeEstimatePerRow = 111;
                contentSrc.contentURI = CallLog.Calls.CONTENT_URI;
                contentSrc.rowName = "AndroidCallLogRow";
                mContentSources.add(contentSrc);

                mXTContentType = "CallLog";
                mXMLFileName = "call_log.xml";
                break;
            }
            case BookmarksChrome: {
                contentSrc = new ContentSource();
                contentSrc.isPrimary = true;
                contentSrc.sizeEstimatePerRow = 145;
                contentSrc.contentURI = Uri.parse("content://com.android.chrome.browser/bookmarks");
                contentSrc.rowName = "ChromeBookmark";
                // Keeps only rows whose bookmark column is 1. The selection goes to the provider
                // unchanged in both extractContent and peekContent.
                contentSrc.selection = "bookmark = 1";
                mContentSources.add(contentSrc);

                mXTContentType = "Bookmarks";
                mXMLFileName = "bookmarks.xml";
                break;
            }
            case Bookmarks: {
                contentSrc = new ContentSource();
                contentSrc.isPrimary = true;
                contentSrc.sizeEstimatePerRow = 145;
                contentSrc.contentURI = Uri.parse("content://com.android.browser/bookmarks");
                contentSrc.rowName = "AndroidBookmark";
                contentSrc.selection = "bookmark = 1";
                mContentSources.add(contentSrc);

                mXTContentType = "Bookmarks";
                mXMLFileName = "bookmarks.xml";
                break;
            }
            case Messages: {
                contentSrc = new ContentSource();
                contentSrc.isPrimary = true;
                // Only the thread source is primary for messages. A device whose thread query
                // returns no rows therefore reports NO_DATA, even when the address, SMS or MMS
                // sources return rows. The five sources are queried in this order, and each gets
                // an equal share of the progress range.
                contentSrc.contentURI = Uri.parse("content://mms-sms/conversations?simple=true");
                contentSrc.rowName = "AndroidThread";
                mContentSources.add(contentSrc);

                contentSrc = new ContentSource();
                contentSrc.contentURI = Uri.parse("content://mms-sms/canonical-addresses");
                contentSrc.rowName = "AndroidAddress";
                mContentSources.add(contentSrc);

                contentSrc = new ContentSource();
                contentSrc.sizeEstimatePerRow = 255;
                contentSrc.contentURI = Uri.parse("content://sms");
                contentSrc.rowName = "AndroidSMS";
                // contentInfoType makes Result keep a separate count for this source through
                // addContentInfoCount. That lets callers tell SMS rows from MMS rows, although
                // both are also summed into rowCount.
                contentSrc.contentInfoType = ContentInfo.ContentInfoType.SMSMessages;
                mContentSources.add(contentSrc);

                contentSrc = new ContentSource();
                contentSrc.contentURI = Uri.parse("content://mms");
                contentSrc.rowName = "AndroidMMS";
                contentSrc.contentInfoType = ContentInfo.ContentInfoType.MMSMessages;
                mContentSources.add(contentSrc);

                contentSrc = new ContentSource();
                contentSrc.sizeEstimatePerRow = 32005;
                // Rows from this source also trigger copying each part's file into the attachments
                // archive, because both extractContent and peekContent test for the row name
                // AndroidMMSPart.
                contentSrc.contentURI = Uri.parse("content://mms/part");
                contentSrc.rowName = "AndroidMMSPart";
                mContentSources.add(contentSrc);

                mXTContentType = "Messages";
                mXMLFileName = "messages.xml";
                // The attachments archive name is set only here, which is why only message
                // extraction can list a second output file.
                tmpAttachmentsFileName = "attachments.tar";
                break;
            }
            case Calendar: {
                contentSrc = new ContentSource();
                contentSrc.isPrimary = true;
                contentSrc.sizeEstimatePerRow = 455;
                // Events is the single primary source of the three. createCalendarExtractor
                // narrows events and attendees by their row names but leaves reminders unfiltered.
                contentSrc.contentURI = CalendarContract.Events.CONTENT_URI;
                contentSrc.rowName = "AndroidCalendarEvent";
                mContentSources.add(contentSrc);

                contentSrc = new ContentSource();
                contentSrc.sizeEstimatePerRow = 128;
                contentSrc.contentURI = CalendarContract.Attendees.CONTENT_URI;
                contentSrc.rowName = "AndroidCalendarAttendee";
                mContentSources.add(contentSrc);

                contentSrc = new ContentSource();
                contentSrc.sizeEstimatePerRow = 128;
                contentSrc.contentURI = CalendarContract.Reminders.CONTENT_URI;
                contentSrc.rowName = "AndroidCalendarReminder";
                mContentSources.add(contentSrc);

                mXTContentType = "Calendar";
                mXMLFileName = "calendar.xml";
                break;
            }
            case Notes: {
                contentSrc = new ContentSource();
                contentSrc.isPrimary = true;
                contentSrc.sizeEstimatePerRow = 515;
                contentSrc.contentURI = Uri.parse("content://com.sonyericsson.notes.provider.Note/notes");
                contentSrc.rowName = "AndroidNote";
                mContentSources.add(contentSrc);

                mXTContentType = "Notes";
                mXMLFileName = "notes.xml";
                break;
            }
            case WifiNetworks: {
                // No source is added. extractContent handles this type through BackupExtractor,
                // which needs setBackupSource to have been called first.
                mXTContentType = "Wifi";
                mXMLFileName = "wifi.xml";
                break;
            }
            case SamsungNotes: {
                contentSrc = new ContentSource();
                // Both note providers are primary, so rows from either one are enough to avoid
                // NO_DATA. Both write to notes.xml under the content type name Notes, the same as
                // the Notes case.
                contentSrc.isPrimary = true;
                contentSrc.sizeEstimatePerRow = 515;
                contentSrc.contentURI = Uri.parse("content://com.sec.android.widgetapp.postit/postit");
                contentSrc.rowName = "PostitNote";
                mContentSources.add(contentSrc);

                contentSrc = new ContentSource();
                contentSrc.isPrimary = true;
                contentSrc.sizeEstimatePerRow = 515;
                contentSrc.contentURI = Uri.parse("content://com.samsung.sec.android/memo/all");
                contentSrc.rowName = "MemoNote";
                mContentSources.add(contentSrc);

                mXTContentType = "Notes";
                mXMLFileName = "notes.xml";
                break;
            }
            case Settings: {
                mXTContentType = "Settings";
                mXMLFileName = "settings.xml";
                // mSettingsExtractor is created only for this type. extractContent hands the whole
                // job to it, and getSettingsExtractor returns null for every other type.
                mSettingsExtractor = new SettingsExtractor();
                break;
            }
            case BlockedNumbers: {
                contentSrc = new ContentSource();
                contentSrc.isPrimary = true;
                contentSrc.sizeEstimatePerRow = 111;
                contentSrc.contentURI = Uri.parse("content://com.android.blockednumber/blocked");
                contentSrc.rowName = "AndroidBlockedNumber";
                mContentSources.add(contentSrc);

                mXTContentType = "BlockedNumbers";
                mXMLFileName = "blocked_numbers.xml";
                break;
            }
            default: {
                // No source is added here. An Other extractor built with this constructor alone
                // therefore ends the generic loop at once with NO_DATA. createRawExtractor adds
                // its own source after calling this constructor.
                mXTContentType = "Other";
                mXMLFileName = "extracted.xml";
                break;
            }
        }

        if (tmpAttachmentsFileName != null) {
            mAttachmentsFileName = tmpAttachmentsFileName;
        }

        // Output paths stay null until setOutputPath is called. extractContent returns
        // ERROR_SETUP_INCOMPLETE while mOutputXMLFilePath is still null.
        mContentType = contentType;
        mOutputXMLFilePath = null;
        mOutputAttachmentsFilePath = null;
        mProgress = 0.0;
        mCanceled = false;
    }

    // Creates an Extractor instance that allows you to extract only part of the Calendar data.
    // - You have to construct a SQL selection query for the Calendar data that is only applied to the Events and Attendees ContentSources.
    //    (NOTE: Value and column names used in the query that are derived from actual user input must be sanitized to avoid exposures to specially crafted strings)
    public static ContentExtractor createCalendarExtractor(String selection, String[] selectionArgs) {
        // The selection and its arguments are set on every source whose row name is one of the two
        // names below, replacing any selection those sources had. Renaming those row names in the
        // constructor would silently stop this filter from being applied.
        ContentExtractor tmpExtractor = new ContentExtractor(ContentType.Calendar);

        // Add the selection parameters to sources that need them
        for (Iterator<ContentSource> it = tmpExtractor.mContentSources.iterator(); it.hasNext(); ) {
            ContentSource source = it.next();
            // The reminders source is left out of this match, so all reminder rows are still
            // exported whatever the selection says.
            if (source.rowName.equals("AndroidCalendarEvent") || source.rowName.equals("AndroidCalendarAttendee")) {
                source.selection = selection;
                source.selectionArgs = selectionArgs;
            }
        }

        return tmpExtractor;
    }

    // Creates an Extractor instance that allows you to extract only part of the contacts.
    // - You have to construct a SQL selection query for the RawContacts table.
    //    (NOTE: Value and column names used in the query that are derived from actual user input must be sanitized to avoid exposures to specially crafted strings)
    public static ContentExtractor createContactsExtractor(String rawContactsSelection, String[] rawContactsSelectionArgs) {
        ContentExtractor tmpExtractor = new ContentExtractor(ContentType.Contacts);
        // This replaces the default selection for local phone-account contacts. A null selection
        // drops both the DELETED test and the account test from the RawContacts queries in
        // getValidContactIdsArray, getValidContactIds and peekContent.
        tmpExtractor.mRawContactsSelection = rawContactsSelection;
        tmpExtractor.mRawContactsSelectionArgs = rawContactsSelectionArgs;

        return tmpExtractor;
    }

    // Same as createContactsExtractor but with the extra Content Source added by setIncludeBlockedNumbersInContacts()
    public static ContentExtractor createContactsExtractorWithBlockedNumbers(String rawContactsSelection, String[] rawContactsSelectionArgs) {
        ContentExtractor tmpExtractor = new ContentExtractor(ContentType.Contacts);
        tmpExtractor.mRawContactsSelection = rawContactsSelection;
        tmpExtractor.mRawContactsSelectionArgs = rawContactsSelectionArgs;
        // This adds the blocked-number source and sets the flag that makes extractContactsContent
        // export it after the contacts and keep the last tenth of the progress range for it.
        tmpExtractor.setIncludeBlockedNumbersInContacts();

        return tmpExtractor;
    }

    // Creates an Extractor instance that allows you to extract raw content from an arbitrary URI.
    public static ContentExtractor createRawExtractor(Uri contentURI, String rowName) {
        ContentExtractor tmpExtractor = new ContentExtractor(ContentType.Other);
        // The URI text becomes the session's content type name, and the row name also sets the XML
        // file name, so "foo" produces foo.xml under the directory given to setOutputPath.
        tmpExtractor.mXTContentType = contentURI.toString();
        tmpExtractor.mXMLFileName = rowName + ".xml";
        ContentSource contentSrc = new ContentSource();
        contentSrc.contentURI = contentURI;
        contentSrc.rowName = rowName;
        tmpExtractor.mContentSources.add(contentSrc);
        return tmpExtractor;
    }

    /**
     * Writes the raw-contact view of one contact in two passes over the contact's entity
     * directory. Pass 0 reads the account type, account name and starred flag of the first entity
     * row, applies skipContactByFilter, opens an AndroidRawContact row and a nested ContactRawData
     * row, and writes those columns. Pass 1 reads the mime type and the fifteen data columns and
     * writes one ContactEntityRow per entity row. The contact photo is then added as a
     * DisplayPhoto column, and the outer row is closed. Returns true only when pass 0 opened the
     * outer row.
     */
    private boolean extractContactByLookup(ContentResolver contentResolver, long contactId, String lookup, Result out_result) {
        // Try to look up the contact by matching it from the lookup key and _id
        boolean anyDataFound = false;
        boolean skipContact = false;

        // The lookup URI carries both the id and the lookup key, so the contacts provider can
        // still find the contact if one of the two no longer matches.
        Uri tKeyLookupUri = ContactsContract.Contacts.getLookupUri(contactId, lookup);
        Uri tEntityLookupUri = Uri.withAppendedPath(tKeyLookupUri, ContactsContract.Contacts.Entity.CONTENT_DIRECTORY);

        debugLog("Will attempt to query contact data from URI " + tEntityLookupUri.toString());

        // The two iterations are not retries: the pass index only selects the projection and
        // whether the row is the outer raw-contact row. A failed or null query moves on to the
        // next pass rather than dropping the contact.
        for (int tQueryAttempt = 0; tQueryAttempt < 2; ++tQueryAttempt) {
            // skipContact is set only in pass 0. Once it is set, pass 1 never runs, nothing for
            // the contact is written, and the method returns false.
            if (skipContact) {
                break;
            }

            // These columns form the pass-1 projection and, in pass 0, a list of names that are
            // not written into the ContactRawData row. Pass 0 only asks for three account columns,
            // so the check matters only if the provider returns more columns than it was asked
            // for.
            String[] tRequiredColumns = new String[]{Entity.MIMETYPE, Entity.DATA1, Entity.DATA2, Entity.DATA3,
                    Entity.DATA4, Entity.DATA5, Entity.DATA6, Entity.DATA7, Entity.DATA8, Entity.DATA9, Entity.DATA10,
                    Entity.DATA11, Entity.DATA12, Entity.DATA13, Entity.DATA14, Entity.DATA15};

            String[] tProjection;
            if (tQueryAttempt == 0) {
                tProjection = new String[]{Entity.ACCOUNT_TYPE, Entity.ACCOUNT_NAME, Entity.STARRED};
            } else {
                tProjection = tRequiredColumns;
            }

            Cursor tCursor = null;

            try {
                tCursor = contentResolver.query(tEntityLookupUri, tProjection, null, null, null);
            } catch (Exception tDataEx) {
                Log.i("libxt", "Exception for " + tEntityLookupUri.toString());
                Log.i("libxt", "", tDataEx);
                continue;
            }

            if (tCursor == null) {
                debugLog("Null cursor for " + tEntityLookupUri.toString());
                continue;
            }

            debugLog("Cursor ready");

            try {
                int tRowCount = tCursor.getCount();
                if (tRowCount > 0) {
                    debugLog(tRowCount + " rows in cursor");

                    // Names and count are read once per cursor. The column loop indexes
                    // tColumnNames by position, which matches the cursor's column order.
                    String[] tColumnNames = tCursor.getColumnNames();
                    int tColumnCount = tCursor.getColumnCount();
                    int tColumnIndex;

                    while (tCursor.moveToNext()) {
                        if (tQueryAttempt == 0) {
                            // The filter decides from the first row's account columns. A skipped
                            // contact leaves this loop before any row has been begun, so no
                            // inputEndRow is needed for it.
                            skipContact = skipContactByFilter(tCursor);
                            if (skipContact) {
                                break;
                            }

                            // Pass 0 begins two rows but ends only one, at the inputEndRow below.
                            // The inputEndRow after the photo read ends the other, so the
                            // DisplayPhoto column and the pass-1 entity rows fall inside the
                            // AndroidRawContact row.
                            inputBeginRow("AndroidRawContact");
                            // Once the outer row is open, anyDataFound must be true, because the
                            // photo block and its closing inputEndRow run only when it is set.
                            anyDataFound = true;
                            inputBeginDictionaryRow("ContactRawData");
                            anyDataFound = true;
                        } else {
                            inputBeginDictionaryRow("ContactEntityRow");
                        }

                        try {
                            for (tColumnIndex = 0; tColumnIndex < tColumnCount; ++tColumnIndex) {
                                String tColumn = tColumnNames[tColumnIndex];

                                boolean tAlreadyAdded = false;
                                if (tQueryAttempt == 0) {
                                    for (int tIndex = 0, tIndexCnt = tRequiredColumns.length; tIndex < tIndexCnt; ++tIndex) {
                                        if (tColumn.equals(tRequiredColumns[tIndex])) {
                                            tAlreadyAdded = true;
                                            break;
                                        }
                                    }
                                }
                                if (tAlreadyAdded) {
                                    continue;
                                }

                                // Null columns are left out of raw-contact rows, unlike the
                                // generic source loop, which writes them as null columns.
                                if (tCursor.isNull(tColumnIndex)) {
                                    continue;
                                }

                                // A null value was handled above, so the four branches cover all
                                // remaining cursor types. A type outside them would be skipped
                                // silently.
                                int tColumnType = tCursor.getType(tColumnIndex);
                                if (tColumnType == Cursor.FIELD_TYPE_STRING) {
                                    inputStringColumn(tColumn, tCursor.getString(tColumnIndex), out_result);
                                } else if (tColumnType == Cursor.FIELD_TYPE_BLOB) {
                                    inputBlobColumn(tColumn, tCursor.getBlob(tColumnIndex), out_result);
                                } else if (tColumnType == Cursor.FIELD_TYPE_FLOAT) {
                                    inputDoubleColumn(tColumn, tCursor.getDouble(tColumnIndex), out_result);
                                } else if (tColumnType == Cursor.FIELD_TYPE_INTEGER) {
                                    inputLongColumn(tColumn, tCursor.getLong(tColumnIndex), out_result);
                                }
                            }
                        } catch (Exception tColumnEx) {
                            // A column that cannot be read ends the row early
                        }

                        // This still runs after a column read fails, so every row begun above is
                        // ended and the session's row nesting stays balanced.
                        inputEndRow();

                        // Only the first row carries the raw contact data
                        if (tQueryAttempt == 0) {
                            break;
                        }
                    }
                } else {
                    debugLog("No content available, row count = " + tRowCount);
                }
            } catch (Exception tCursorLoopEx) {
                debugLog("Exception during cursor iteration");
            }

            debugLog("Will close cursor");

            // The close sits in its own try, so a failure here does not stop the second pass or
            // the photo step.
            try {
                tCursor.close();
            } catch (Exception tClosingException) {
            }
        }

        // The photo and the closing inputEndRow belong to the outer row opened in pass 0, so both
        // are tied to anyDataFound.
        if (anyDataFound) {
            byte[] tPhotoData = null;
            try {
                // With the last argument true, the provider returns the full-size display photo if
                // one exists and otherwise the thumbnail. It returns null when the contact has no
                // photo, which skips the column.
                InputStream tPhotoStream = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, tKeyLookupUri, true);
                if (tPhotoStream != null) {
                    ByteArrayOutputStream tOutStream = new ByteArrayOutputStream();
                    byte[] tPhotoBuffer = new byte[4096];

                    // Copies the stream in 4096-byte chunks until read returns -1 at end of
                    // stream, gathering the whole photo in memory before it becomes one blob
                    // column.
                    int tReadBytes = tPhotoStream.read(tPhotoBuffer);
                    while (tReadBytes > 0) {
                        tOutStream.write(tPhotoBuffer, 0, tReadBytes);
                        tReadBytes = tPhotoStream.read(tPhotoBuffer);
                    }
                    tPhotoStream.close();

                    tOutStream.flush();
                    if (tOutStream.size() > 0) {
                        tPhotoData = tOutStream.toByteArray();

                        if (tPhotoData != null && tPhotoData.length > 0) {
                            inputBlobColumn("DisplayPhoto", tPhotoData, out_result);
                        }
                    }
                }
            } catch (Exception tPhotoException) {
            }

            // This is outside the photo try block, so the outer row is closed even when reading
            // the photo throws.
            inputEndRow();
        }

        return anyDataFound;
    }

    /**
     * Exports each contact in the Contacts provider as a vCard row named by mRowName with a single
     * vcard column. The vCard is read through the provider's vCard URI, may be swapped for a vCard
     * supplied by setExtractedData, and may have its photo replaced by the high-resolution contact
     * photo. When enabled, raw-contact rows from extractContactByLookup and blocked-number rows
     * follow. The checks come first, in this order: context, output path, encryption settings,
     * session, resolver. A failure in any of them returns before anything is written.
     */
    private Result extractContactsContent(Context context) {
        Result tmpResult = new Result();

        // Without a context there is nothing to query
        if (context == null) {
            tmpResult.result = Result.ERROR_SETUP_INCOMPLETE;
            return tmpResult;
        }

        // If mOutputXMLPath is null, path setup is incomplete
        if (mOutputXMLFilePath == null) {
            tmpResult.result = Result.ERROR_SETUP_INCOMPLETE;
            return tmpResult;
        }

        // Check encryption settings
        if (mEncryptionType != EncryptionType.NoEncryption) {
            // The key must be a valid AES length. For example, a 20-byte key returns
            // ERROR_BAD_ENCRYPTION before any session is created.
            if (mEncryptionKey == null) {
                tmpResult.result = Result.ERROR_BAD_ENCRYPTION;
                return tmpResult;
            } else if (mEncryptionKey.length != 16 && mEncryptionKey.length != 24 && mEncryptionKey.length != 32) {
                tmpResult.result = Result.ERROR_BAD_ENCRYPTION;
                return tmpResult;
            }

            // The IV is optional. When it is given, it must be one 16-byte block.
            if (mEncryptionIV != null && mEncryptionIV.length != 16) {
                tmpResult.result = Result.ERROR_BAD_ENCRYPTION;
                return tmpResult;
            }
        } else {
            // With NoEncryption, any key or IV that was given is treated as a setup error rather
            // than being ignored.
            if (mEncryptionKey != null || mEncryptionIV != null) {
                tmpResult.result = Result.ERROR_BAD_ENCRYPTION;
                return tmpResult;
            }
        }

        // If the session destination wasn't set before calling extractContent, it is created here
        // with the default path and encryption settings.
        if (mSessionObject == null) {
            // The attachments path is passed as null, so a contacts session never writes an
            // attachments archive, whatever setOutputPath computed.
            mSessionObject = xtCreateSession(mXTContentType, mOutputXMLFilePath, null, mEncryptionKey, mEncryptionIV, mCompressionType);
        }

        if (mSessionObject == null) {
            tmpResult.result = Result.ERROR;
            return tmpResult;
        }

        // Query loop from installed content provider and send as vCard data to
        // libxt for archive saving
        ContentResolver contentResolver = context.getContentResolver();

        if (contentResolver == null) {
            tmpResult.result = Result.ERROR;
            return tmpResult;
        }
        // A null list means one of two things: the RawContacts query failed, or it matched no
        // rows. In both cases the validity check below accepts contacts only when composed vCards
        // were supplied.
        ArrayList<Integer> validIdsList = getValidContactIdsArray(contentResolver);

        Cursor tCursor = null;
        try {
            // Column 0 is the lookup key and column 1 the contact id. The row loop and the photo
            // read depend on this order through getString(0) and getLong(1).
            tCursor = contentResolver.query(mContentURI, new String[]{Contacts.LOOKUP_KEY, Contacts.Entity._ID}, null, null, null);
        } catch (Exception tDataEx) {
            Log.i("libxt", "Exception for " + mContentURI.getPath());

            // The content provider could not be queried
            tmpResult.result = Result.ERROR;
            // Even when the provider cannot be queried, the output file is still reported with
            // whatever checksum and size the session returns at this point.
            long checksum = xtGetValue(mSessionObject, 0, 0);
            long size = xtGetValue(mSessionObject, 0, 1);
            tmpResult.addOutputFile(mOutputXMLFilePath, checksum, size);
            return tmpResult;
        }

        if (tCursor == null) {
            // The content provider could not be queried
            tmpResult.result = Result.ERROR;
            long checksum = xtGetValue(mSessionObject, 0, 0);
            long size = xtGetValue(mSessionObject, 0, 1);
            tmpResult.addOutputFile(mOutputXMLFilePath, checksum, size);
            return tmpResult;
        }

        try {
            int tRowCount = tCursor.getCount();

            // With zero contacts the result is NO_DATA, but the blocked-number block further down
            // still runs, because it sits outside this if-else.
            if (tRowCount == 0) {
                // No contacts, let's skip
                tmpResult.result = Result.NO_DATA;
            } else {
                double tProgress = 0.0;
                // Each contact advances the progress by an equal step. With blocked numbers
                // included, the contacts fill only 90 percent. For example, 200 contacts give
                // steps of 0.0045, reaching 0.9 after the loop. The final setProgressSync(1.0)
                // covers the rest.
                double tStep = 1.0 / tRowCount;
                if (mEnableBlockedNumbersInContacts) {
                    tStep = 0.9 / tRowCount;
                }
                // One buffer is shared by all contacts. It grows to fit the largest vCard seen so
                // far and is kept at that size for later contacts.
                byte[] tReadBuffer = new byte[1024];
                int tExportedCount = 0;

                while (tCursor.moveToNext()) {
                    // Cancellation is checked once per contact. The CANCELED status survives the
                    // status block after the loop and stops the blocked-number loop as well.
                    if (extractionCanceledSync()) {
                        tmpResult.result = Result.CANCELED;
                        break;
                    }

                    String tLookupKey = null;
                    long tContactId = 0;
                    boolean bExportedContact = false;
                    boolean validContact = true;

                    try {
                        tLookupKey = tCursor.getString(0);
                        tContactId = tCursor.getLong(1);

                        // Without a valid id list, contacts are only exported when extracted data has been supplied.
                        // Otherwise only contacts whose id is in the list are exported.
                        if (validIdsList == null) {
                            if (mExtractedData == null || mExtractedData.isEmpty()) {
                                validContact = false;
                            }
                        } else {
                            validContact = false;
                            // A linear scan over every listed id for each contact. Several raw
                            // contacts can share one contact id, so the list may hold duplicates;
                            // they do not change the membership result.
                            for (int i = 0; i < validIdsList.size(); i++) {
                                long checkId = validIdsList.get(i);
                                if (checkId == tContactId) {
                                    validContact = true;
                                    break;
                                }
                            }
                        }
                    } catch (Exception tRowEx) {
                        // A row whose key or id cannot be read is not exported, but it still
                        // consumes one composed vCard below, so the later vCards stay aligned with
                        // their rows.
                        tLookupKey = null;
                        validContact = false;
                    }

                    // The composed vCards come one per contact in the order of this cursor, so
                    // every row takes its own, whether or not the contact is exported.
                    String tComposedVCard = null;
                    if (mExtractedData != null && !mExtractedData.isEmpty()) {
                        // The split takes a regular expression for CR LF LF and limit 2, so only
                        // the first vCard is cut off. For example, "A\r\n\nB\r\n\nC" yields
                        // tComposedVCard "A", and "B\r\n\nC" is stored back for the next row. When
                        // no separator is left, the rest becomes "" and later rows get no composed
                        // vCard.
                        String[] totalVcardData = mExtractedData.split("\\r\\n\\n", 2);
                        tComposedVCard = totalVcardData[0];
                        mExtractedData = totalVcardData.length > 1 ? totalVcardData[1] : "";
                    }

                    // Only rows with a readable key that passed the validity check get a vCard
                    // row. The raw-contact step further down does not look at validContact.
                    if (tLookupKey != null && validContact) {
                        // Appending the lookup key to CONTENT_VCARD_URI addresses a single
                        // contact's vCard, which the provider serves as a file descriptor.
                        Uri tLookupUri = Uri.withAppendedPath(Contacts.CONTENT_VCARD_URI, tLookupKey);

                        try {
                            AssetFileDescriptor tFD = null;

                            // Up to seven opens, with sleeps of 50, 200, 350 and so on up to 950
                            // ms after each failure. That is 3.5 seconds in all when every attempt
                            // fails. An interrupted sleep throws into the outermost catch, which
                            // skips the contact.
                            for (int tAttempt = 0; tAttempt < 7; ++tAttempt) {
                                try {
                                    tFD = contentResolver.openAssetFileDescriptor(tLookupUri, "r");
                                    if (tFD != null) {
                                        break;
                                    }
                                    Log.i("libxt", "openAssetFileDescriptor returned null for " + tLookupUri.getPath() + " on attempt " + tAttempt);
                                } catch (Exception tFDError) {
                                    Log.i("libxt", "openAssetFileDescriptor failed for " + tLookupUri.getPath() + " on attempt " + tAttempt);
                                }

                                Thread.sleep(50 + 150 * tAttempt);
                            }

                            if (tFD == null) {
                                Log.i("libxt", "Failed to open contact vCard asset file descriptor");
                                // The throw lands in the outermost catch, which logs the failure
                                // and moves to the next contact. tFD.close is skipped because no
                                // descriptor is open.
                                throw new Exception("Failed to open contact vCard asset file descriptor");
                            }

                            // getDeclaredLength gives -1 when the provider does not declare a
                            // length. That case leads to the growing-buffer read below instead of
                            // a single read of known size.
                            int tContactDataSizeEstimate = (int) tFD.getDeclaredLength();
                            FileInputStream tInputStream = null;

                            try {
                                // Up to five attempts to open the stream. After each failure the
                                // thread sleeps 50, 250, 450, 650 or 850 ms, then the descriptor
                                // is reopened with up to five tries 200 ms apart. If every reopen
                                // fails, the loop ends with no stream, and the exception below
                                // skips the contact.
                                for (int tStreamOpenAttempt = 0; tStreamOpenAttempt < 5; ++tStreamOpenAttempt) {
                                    try {
                                        tInputStream = tFD.createInputStream();
                                        if (tInputStream != null) {
                                            break;
                                        }
                                        Log.i("libxt", "createInputStream returned null for " + tLookupUri.getPath() + " on attempt " + tStreamOpenAttempt);
                                    } catch (Exception tStreamError) {
                                        Log.i("libxt", "createInputStream failed for " + tLookupUri.getPath() + " on attempt " + tStreamOpenAttempt);
                                    }

                                    Thread.sleep(50 + 200 * tStreamOpenAttempt);

                                    // Reopen the descriptor before the next stream attempt
                                    tFD = null;
                                    for (int tFDOpenAttempt = 0; tFDOpenAttempt < 5; ++tFDOpenAttempt) {
                                        try {
                                            tFD = contentResolver.openAssetFileDescriptor(tLookupUri, "r");
                                            if (tFD != null) {
                                                break;
                                            }
                                            Log.i("libxt", "openAssetFileDescriptor retry returned null for " + tLookupUri.getPath() + " on attempt " + tFDOpenAttempt);
                                        } catch (Exception tFDError) {
                                            Log.i("libxt", "openAssetFileDescriptor retry failed for " + tLookupUri.getPath() + " on attempt " + tFDOpenAttempt);
                                        }

                                        Thread.sleep(200);
                                    }

                                    if (tFD == null) {
                                        break;
                                    }

                                    // The declared length is read again from the reopened
                                    // descriptor, because it sizes the buffer for the read that
                                    // follows.
                                    tContactDataSizeEstimate = (int) tFD.getDeclaredLength();
                                }

                                if (tInputStream == null) {
                                    Log.i("libxt", "Failed to open contact vCard stream");
                                    throw new Exception("Failed to open contact vCard stream");
                                }

                                // With a known length, the buffer is grown to that size, so a
                                // single read can take the whole vCard. For example, a declared
                                // 3000 bytes replaces a 1024-byte buffer with a 3000-byte one.
                                if (tContactDataSizeEstimate > tReadBuffer.length) {
                                    tReadBuffer = new byte[tContactDataSizeEstimate];
                                }

                                int tDataSize = 0;

                                try {
                                    int tReadCount = tInputStream.read(tReadBuffer);
                                    // Unknown length: the first read sizes the first estimate, and
                                    // the rest of the stream is gathered in 4096-byte chunks. For
                                    // example, a first read of 1024 bytes gives a 2048-byte
                                    // buffer. A following 4096-byte chunk makes the total 5120,
                                    // which does not fit, so a 10240-byte buffer is made and both
                                    // parts are copied into it.
                                    if (tReadCount > 0 && tContactDataSizeEstimate <= 0) {
                                        // Unknown length: keep reading and grow the buffer as needed
                                        tContactDataSizeEstimate = tReadCount * 2;
                                        byte[] newBuffer = tReadBuffer;
                                        // If the buffer kept from an earlier contact is already
                                        // larger than the estimate, it is reused as it is.
                                        if (tContactDataSizeEstimate >= tReadBuffer.length) {
                                            newBuffer = new byte[tContactDataSizeEstimate];
                                            System.arraycopy(tReadBuffer, 0, newBuffer, 0, tReadCount);
                                        }

                                        byte[] tBuffer2 = new byte[4096];
                                        int tReadCount2 = tInputStream.read(tBuffer2);

                                        while (tReadCount2 > 0) {
                                            int tTotalDataSize = tReadCount + tReadCount2;
                                            if (tTotalDataSize > newBuffer.length) {
                                                // Growing to twice the new total keeps the number of
                                                // copies small as the stream gets longer.
                                                byte[] newBuffer2 = new byte[tTotalDataSize * 2];
                                                System.arraycopy(newBuffer, 0, newBuffer2, 0, tReadCount);
                                                System.arraycopy(tBuffer2, 0, newBuffer2, tReadCount, tReadCount2);
                                                newBuffer = newBuffer2;
                                            } else {
                                                System.arraycopy(tBuffer2, 0, newBuffer, tReadCount, tReadCount2);
                                            }

                                            tReadCount = tTotalDataSize;
                                            tReadCount2 = tInputStream.read(tBuffer2);
                                        }

                                        tReadBuffer = newBuffer;
                                    }

                                    // tReadCount now holds the total number of bytes gathered.
                                    // Zero or less means no vCard row is written for this contact.
                                    tDataSize = tReadCount;

                                    if (tDataSize > 0) {
                                        try {
                                            // This decodes with the platform default charset,
                                            // which is UTF-8 on Android.
                                            String tVCardData = new String(tReadBuffer, 0, tDataSize);

                                            // A composed vCard replaces the provider's text
                                            // completely. The provider still has to return data,
                                            // because this block runs only when tDataSize is
                                            // positive.
                                            if (tComposedVCard != null) {
                                                // Use this contact's composed vCard and re-encode its Shift-JIS values
                                                String[] lines = tComposedVCard.split("\r\n");
                                                StringBuilder encodedVCard = new StringBuilder();
                                                for (String line : lines) {
                                                    // Only the first marker on a line is rewritten. For
                                                    // example, "N;CHARSET=SHIFT_JIS:xyz" becomes
                                                    // "N;CHARSET=SHIFT_JIS;ENCODING=QUOTED-PRINTABLE:"
                                                    // followed by QuotedPrintableCodec.encode of "xyz"
                                                    // with the Shift-JIS charset name. The lines are
                                                    // joined again with CR LF, so the result always ends
                                                    // with CR LF.
                                                    int k = line.indexOf("SHIFT_JIS:");
                                                    if (k >= 0) {
                                                        line = line.substring(0, k) + "SHIFT_JIS;ENCODING=QUOTED-PRINTABLE:" + QuotedPrintableCodec.encode(line.substring((k + "SHIFT_JIS:".length())), "Shift-JIS");
                                                    }
                                                    encodedVCard.append(line);
                                                    encodedVCard.append("\r\n");
                                                }
                                                tVCardData = encodedVCard.toString();
                                            }

                                            // Replace the photo embedded in the vCard with the contact photo
                                            // read from the provider, when one is available.
                                            int tPhotoStart = tVCardData.indexOf("PHOTO;");
                                            // The photo property runs from "PHOTO;" to the first
                                            // blank line, and that blank line is included in the
                                            // replaced span. The search for the end starts 7
                                            // characters past the match. For example, with
                                            // "PHOTO;" at index 100 and "\n\n" at 900, characters
                                            // 100 to 901 are replaced. Without either terminator,
                                            // the vCard keeps its own photo.
                                            if (tPhotoStart >= 0) {
                                                int tPhotoDataStart = 7 + tPhotoStart;
                                                int tPhotoEnd = tVCardData.indexOf("\n\n", tPhotoDataStart);
                                                if (tPhotoEnd >= 0) {
                                                    tPhotoEnd += 2;
                                                } else {
                                                    tPhotoEnd = tVCardData.indexOf("\r\n\r\n", tPhotoDataStart);
                                                    if (tPhotoEnd >= 0) {
                                                        tPhotoEnd += 4;
                                                    }
                                                }

                                                if (tPhotoEnd >= 0) {
                                                    String tExtraData = null;

                                                    try {
                                                        // The photo is fetched by the contact id in cursor
                                                        // column 1, with the full-size image preferred. The
                                                        // vCard itself was fetched by lookup key.
                                                        InputStream tPhotoStream = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, ContentUris.withAppendedId(Contacts.CONTENT_URI, tCursor.getLong(1)), true);

                                                        if (tPhotoStream != null) {
                                                            ByteArrayOutputStream tBAOS = new ByteArrayOutputStream();
                                                            byte[] tBuffer = new byte[4096];
                                                            int tEXReadLen;
                                                            for (tEXReadLen = tPhotoStream.read(tBuffer); tEXReadLen > 0; tEXReadLen = tPhotoStream.read(tBuffer)) {
                                                                tBAOS.write(tBuffer, 0, tEXReadLen);
                                                            }
                                                            tPhotoStream.close();
                                                            tBAOS.flush();
                                                            if (tBAOS.size() > 0) {
                                                                // NO_WRAP keeps the base64 data on one line. The
                                                                // trailing blank line ends the new property the same
                                                                // way as the span it replaces.
                                                                tExtraData = "PHOTO;ENCODING=BASE64:" + Base64.encodeToString(tBAOS.toByteArray(), Base64.NO_WRAP) + "\r\n\r\n";
                                                            }
                                                        }
                                                    } catch (Exception tVCardExtraEx) {
                                                        Log.i("libxt", "Exception on highres photo");
                                                    }

                                                    // When no photo stream exists, or it is empty, the
                                                    // provider's vCard photo is kept as it is.
                                                    if (tExtraData != null) {
                                                        String tPreData = tVCardData.substring(0, tPhotoStart);
                                                        // When the photo ran to the end of the text, nothing
                                                        // follows it, and the guard avoids calling substring
                                                        // with an index past the end.
                                                        String tAftData = tPhotoEnd < tVCardData.length() ? tVCardData.substring(tPhotoEnd) : "";
                                                        tVCardData = tPreData + tExtraData + tAftData;
                                                    }
                                                }
                                            }


                                            // One row per contact, with a single vcard column.
                                            // bExportedContact is set only after the row is
                                            // complete.
                                            inputBeginRow(mRowName);
                                            inputStringColumn("vcard", tVCardData, tmpResult);
                                            inputEndRow();
                                            bExportedContact = true;
                                        } catch (Exception tVCardEx) {
                                            Log.i("libxt", "Exception on VCARD0: " + tLookupUri.getPath());
                                            Log.i("libxt", "", tVCardEx);
                                        }
                                    }
                                } catch (Exception tInputStreamEx) {
                                    Log.i("libxt", "Exception on VCARD0: " + tLookupUri.getPath());
                                    Log.i("libxt", "", tInputStreamEx);
                                }

                                // This is reached after either inner catch, so the stream is
                                // closed even when reading or building the vCard failed.
                                tInputStream.close();
                            } catch (Exception tIntError) {
                                Log.i("libxt", "Exception on VCARD1: " + tLookupUri.getPath());
                                Log.i("libxt", "", tIntError);
                            }

                            // This runs after the stream block, even when that block threw, so the
                            // descriptor is released before the next contact.
                            tFD.close();
                        } catch (Exception tIntError) {
                            Log.i("libxt", "Exception on VCARD2: " + tLookupUri.getPath());
                            Log.i("libxt", "", tIntError);
                        }
                    }

                    // The raw-contact export runs for every row with a non-empty lookup key,
                    // including rows rejected by the validity check above. Only the account filter
                    // inside extractContactByLookup can skip it.
                    if (mEnableRawContacts) {
                        if (tLookupKey != null && tLookupKey.length() > 0) {
                            try {
                                if (extractContactByLookup(contentResolver, tContactId, tLookupKey, tmpResult)) {
                                    // Count the contact once, whichever way it was exported
                                    if (!bExportedContact) {
                                        bExportedContact = true;
                                    }
                                }
                            } catch (Exception tIntError) {
                                debugLog("Raw contact extraction exception");
                            }
                        }
                    }

                    // Only exported contacts count, but the progress below advances for every row,
                    // so the progress reaches its full contact share even when many rows are
                    // skipped.
                    if (bExportedContact) {
                        ++tExportedCount;
                    }
                    tProgress += tStep;
                    setProgressSync(tProgress);

                }

                // CANCELED is kept. Otherwise, at least one exported contact gives SUCCESS. Both
                // counts are set to the exported contacts, and blocked numbers later add to
                // rowCount only.
                if (tmpResult.result != Result.CANCELED) {
                    if (tExportedCount == 0) {
                        tmpResult.result = Result.NO_DATA;//nothing found
                    } else {
                        tmpResult.result = Result.SUCCESS;//yeah we have at least one
                    }
                }
                tmpResult.rowCount = tExportedCount;
                tmpResult.primaryRowCount = tExportedCount;
            }

            // The contacts cursor is closed before the blocked-number queries, so only one cursor
            // is open at a time.
            tCursor.close();

            if (mEnableBlockedNumbersInContacts) {
                // For the Contacts type the constructor adds no source, so this list holds only
                // the sources appended by setIncludeBlockedNumbersInContacts. A failed or null
                // query stops the loop without changing the result status.
                for (ContentSource source : mContentSources) {
                    Cursor cursor = null;
                    Log.i("libxt", "Extracting blocked numbers");
                    try {
                        cursor = contentResolver.query(source.contentURI, null, source.selection, source.selectionArgs, null);
                    } catch (Exception tDataEx) {
                        Log.i("libxt", "Exception for " + source.contentURI.getPath());
                        break;
                    }

                    if (cursor == null) {
                        break;
                    }

                    try {
                        int rowCount = cursor.getCount();

                        if (rowCount > 0) {
                            Log.i("libxt", rowCount + " numbers");
                            String[] columnNames = cursor.getColumnNames();
                            int columnCount = cursor.getColumnCount();
                            int rowsExported = 0;

                            while (cursor.moveToNext()) {
                                if (extractionCanceledSync()) {
                                    tmpResult.result = Result.CANCELED;
                                    break;
                                }

                                // Rows are written the same way as in the generic source loop: 32
                                // bytes of row overhead are counted, and null columns are written
                                // explicitly.
                                inputBeginRow(source.rowName);
                                tmpResult.contentSize += 32;

                                for (int i = 0; i < columnCount; i++) {
                                    String columnName = columnNames[i];
                                    if (cursor.isNull(i)) {
                                        inputNullColumn(columnName, tmpResult);
                                    } else {
                                        int type = cursor.getType(i);

                                        if (type == Cursor.FIELD_TYPE_STRING) {
                                            inputStringColumn(columnName, cursor.getString(i), tmpResult);
                                        } else if (type == Cursor.FIELD_TYPE_BLOB) {
                                            inputBlobColumn(columnName, cursor.getBlob(i), tmpResult);
                                        } else if (type == Cursor.FIELD_TYPE_FLOAT) {
                                            inputDoubleColumn(columnName, cursor.getDouble(i), tmpResult);
                                        } else if (type == Cursor.FIELD_TYPE_INTEGER) {
                                            inputLongColumn(columnName, cursor.getLong(i), tmpResult);
                                        }
                                    }
                                }

                                inputEndRow();
                                ++rowsExported;
                            }

                            // Blocked-number rows raise rowCount but not primaryRowCount, and the
                            // status already set from the contacts is left unchanged.
                            tmpResult.rowCount += rowsExported;
                        }

                        cursor.close();
                    } catch (Exception tDataEx) {
                        Log.i("libxt", "Exception for " + source.contentURI.getPath());
                    }

                    if (tmpResult.result == Result.CANCELED) {
                        break;
                    }
                }
            }

        } catch (Exception tDataEx) {
            Log.i("libxt", "Exception for " + mContentURI.getPath());
            tmpResult.result = Result.ERROR;//exception while iterating thru the data
            // The checksum and size must be read before close(), because close() sets
            // mSessionObject to null and a later xtGetValue would fail on the null session.
            long checksum = xtGetValue(mSessionObject, 0, 0);
            long size = xtGetValue(mSessionObject, 0, 1);
            close();
            tmpResult.addOutputFile(mOutputXMLFilePath, checksum, size);
            return tmpResult;
        }

        long checksum = xtGetValue(mSessionObject, 0, 0);
        long size = xtGetValue(mSessionObject, 0, 1);
        // close() destroys the session after both values are read. The XML file is then reported
        // with them, and the progress is forced to 1.0, which also covers the part kept for
        // blocked numbers.
        close();
        tmpResult.addOutputFile(mOutputXMLFilePath, checksum, size);
        setProgressSync(1.0);

        return tmpResult;
    }

    /**
     * Writes synthetic message data instead of provider rows. It makes mCount threads, each with
     * its own random ten-digit address and a message count falling from the maximum to the
     * minimum. Each message is an MMS with three parts and a media attachment, chosen with
     * probability mMMSProbability when media files are available, and otherwise an SMS. Invalid
     * counts return NO_DATA with no rows written. The parameters carry field-style names but are
     * the values passed in by extractContent.
     */
    private Result extractFakeMessages(Result tmpResult, int mCount, int mMaxMessage_size, int mMinMessage_size, double mMMSProbability, String mMediaPath, int mMinFileSize, int mMaxFileSize) {
        if (mCount >= 1 && mMinMessage_size >= 1 && mMaxMessage_size >= mMinMessage_size) {

            Log.i("libxt", "Fake media path: " + mMediaPath);

            // The minimum file size is raised to at least 1 before it is used in the exclusive
            // size filter below.
            if (mMinFileSize < 1) {
                mMinFileSize = 1;
            }

            ArrayList<FakeMedia> tmpMedias = new ArrayList<FakeMedia>();

            if (mMediaPath != null) {
                try {
                    File tmpFile = new File(mMediaPath);

                    // listFiles returns null when the path is not a readable directory. The length
                    // read then throws, and the outer catch leaves the media list empty, which
                    // turns every message into an SMS.
                    File[] tmpFiles = tmpFile.listFiles();
                    int tmpFileCnt = tmpFiles.length;

                    for (int i = 0; i < tmpFileCnt; ++i) {
                        tmpFile = tmpFiles[i];
                        try {
                            // Only regular, readable files whose size lies strictly between the
                            // two limits are used. A file exactly mMaxFileSize bytes long is
                            // rejected.
                            if (tmpFile.isFile() && tmpFile.canRead() && tmpFile.length() > mMinFileSize && tmpFile.length() < mMaxFileSize) {
                                String tmpName = tmpFile.getName();

                                int tmpDotPos = tmpName.lastIndexOf('.');

                                // The name needs a dot that is neither its first nor its last
                                // character, so ".hidden" and "clip." are both rejected.
                                if (tmpDotPos > 0 && tmpDotPos + 1 < tmpName.length()) {
                                    FakeMedia tmpMedia = new FakeMedia();
                                    String extType = tmpName.substring(tmpDotPos + 1).toLowerCase();

                                    // Supported extensions set the SMIL element, the stored
                                    // extension and the MIME type. Any other extension leaves ext
                                    // null, and the file is dropped below.
                                    if (extType.equals("jpg") || extType.equals("jpeg")) {
                                        tmpMedia.smilType = "img";
                                        tmpMedia.ext = "jpg";
                                        tmpMedia.type = "image/jpeg";
                                    } else if (extType.equals("png")) {
                                        tmpMedia.smilType = "img";
                                        tmpMedia.ext = "png";
                                        tmpMedia.type = "image/png";
                                    } else if (extType.equals("avi") || extType.equals("3gp") || extType.equals("mov") || extType.equals("mpg") || extType.equals("mp4")) {
                                        tmpMedia.smilType = "video";
                                        tmpMedia.ext = extType;

                                        if (extType.equals("3gp")) {
                                            tmpMedia.type = "video/3gpp";
                                        } else if (extType.equals("mov")) {
                                            tmpMedia.type = "video/quicktime";
                                        } else if (extType.equals("mpg")) {
                                            tmpMedia.type = "video/mpeg";
                                        } else {
                                            // The remaining video extensions map directly, so
                                            // "avi" becomes "video/avi" and "mp4" becomes
                                            // "video/mp4".
                                            tmpMedia.type = "video/" + extType;
                                        }
                                    }

                                    if (tmpMedia.ext != null) {
                                        tmpMedia.file = tmpFile;
                                        tmpMedias.add(tmpMedia);
                                    }
                                }
                            }
                        } catch (Exception tFileEx) {
                        }
                    }
                } catch (Exception tDirEx) {
                }
            }

            Log.i("libxt", "Extracting fake messages: " + mCount + " threads, [" + mMinMessage_size + ", " + mMaxMessage_size + "] messages, " + ((int) (mMMSProbability * 100)) + "% MMS, " + tmpMedias.size() + " media files");

            // These three id counters are shared across all threads, so SMS, MMS and MMS part ids
            // are each unique within the output and start at 1.
            int tmpSMSId = 1;
            int tmpMMSId = 1;
            int tmpMMSPartId = 1;
            int tmpMediaCount = 0;
            Random tmpRandom = new Random();
            // Timestamps start at the current time and go back 5 seconds per message, so every
            // message gets a distinct and falling date. SMS dates are written in milliseconds; MMS
            // dates are divided by 1000.
            long tmpTime = Calendar.getInstance().getTimeInMillis();
            byte[] tmpData = new byte[1024];
            setProgressSync(0.0);

            for (int i = 1; i <= mCount; ++i) {
                String recipient = "";

                for (int j = 0; j < 10; j++) {
                    recipient += tmpRandom.nextInt(10);
                }

                // The address row and the thread row share the id i, and the thread's
                // recipient_ids names that id, which links each thread to its address. Only the
                // thread row counts as primary.
                inputBeginRow("AndroidAddress");
                inputLongColumn("_id", i, tmpResult);
                inputStringColumn("address", recipient, tmpResult);
                inputEndRow();
                ++tmpResult.rowCount;
                tmpResult.contentSize += 64;

                String recipientId = "" + i;

                inputBeginRow("AndroidThread");
                inputLongColumn("_id", i, tmpResult);
                inputStringColumn("recipient_ids", recipientId, tmpResult);
                inputEndRow();
                ++tmpResult.primaryRowCount;
                ++tmpResult.rowCount;
                tmpResult.contentSize += 64;

                int tmpMessageCount = mMaxMessage_size;

                // The message count falls linearly from the maximum for the first thread to the
                // minimum for the last, using integer division. For example, 5 threads with
                // maximum 100 and minimum 20 get 100, 80, 60, 40 and 20 messages.
                if (mCount > 1) {
                    tmpMessageCount -= (mMaxMessage_size - mMinMessage_size) * (i - 1) / (mCount - 1);
                }

                // Each thread covers an equal share of the progress range. For example, 100
                // messages in 5 threads give a step of 0.002, starting from (i-1)/5.
                double tMessageStep = 1.0 / ((double) (tmpMessageCount * mCount));
                double tProgress = ((double) (i - 1)) / ((double) mCount);

                for (int j = 0; j < tmpMessageCount; ++j) {
                    boolean bReceived = tmpRandom.nextDouble() <= 0.5;

                    double tMMSProb = tmpRandom.nextDouble();

                    // An MMS needs both a successful draw against the probability and at least one
                    // media file. Otherwise the message becomes an SMS.
                    if (tMMSProb <= mMMSProbability && tmpMedias.size() > 0) {
                        int tMesId = tmpMMSId++;

                        inputBeginRow("AndroidMMS");
                        inputLongColumn("_id", tMesId, tmpResult);
                        inputLongColumn("date", tmpTime / 1000, tmpResult);
                        // bReceived picks which of the two m_type values is written. It also
                        // decides whether an SMS gets an address column.
                        inputLongColumn("m_type", bReceived ? 132 : 128, tmpResult);
                        inputLongColumn("thread_id", i, tmpResult);
                        inputEndRow();
                        FakeMedia tmpMedia = tmpMedias.get(tmpRandom.nextInt(tmpMedias.size()));
                        ++tmpResult.rowCount;
                        tmpResult.addContentInfoCount(ContentInfo.ContentInfoType.MMSMessages, 1);
                        tmpResult.contentSize += 64;

                        String tPartId = "media_" + tMesId;
                        // The SMIL text names the media part as tPartId plus its extension and the
                        // text part as text_0.txt, which are the cl values of the two parts
                        // written below.
                        String tmpSmil = "<smil><head><layout><root-layout width='320px' height='480px'/><region id='Image' left='0' top='0' width='320px' height='320px' fit='meet'/><region id='Text' left='0' top='320' width='320px' height='160px' fit='meet'/></layout></head><body><par dur='5000ms'><" + tmpMedia.smilType + " src='" + tPartId + "." + tmpMedia.ext + "' region='Image'/><text src='text_0.txt' region='Text'/></par></body></smil>";
                        String tPartAssetDir = "/data/data/com.android.providers.telephony/app_parts/";
                        String tmpPath = tPartAssetDir + tPartId + "." + tmpMedia.ext;

                        // Path of the media file inside the attachments archive
                        String attachmentPath = "apps/com.android.providers.telephony/r/app_parts/" + tPartId + "." + tmpMedia.ext;

                        // Each MMS gets three parts with consecutive ids: the SMIL layout with seq
                        // -1, then the text part, then the media part that holds the file path.
                        inputBeginRow("AndroidMMSPart");
                        inputLongColumn("_id", tmpMMSPartId++, tmpResult);
                        inputLongColumn("mid", tMesId, tmpResult);
                        inputStringColumn("cid", "<smil>", tmpResult);
                        inputStringColumn("ct", "application/smil", tmpResult);
                        inputStringColumn("cl", "smil.xml", tmpResult);
                        inputLongColumn("seq", -1, tmpResult);

                        //smil attachment
                        inputStringColumn("text", tmpSmil, tmpResult);

                        inputEndRow();
                        ++tmpResult.rowCount;
                        tmpResult.contentSize += 64;

                        inputBeginRow("AndroidMMSPart");
                        inputLongColumn("_id", tmpMMSPartId++, tmpResult);
                        inputLongColumn("mid", tMesId, tmpResult);
                        inputStringColumn("cid", "<text_0>", tmpResult);
                        inputStringColumn("ct", "text/plain", tmpResult);
                        inputStringColumn("cl", "text_0.txt", tmpResult);
                        inputLongColumn("seq", 0, tmpResult);
                        inputLongColumn("chset", 106, tmpResult);

                        inputStringColumn("text", "Lorem ipsum dolor sit amet, consectetur adipisicing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat.", tmpResult);
                        inputEndRow();
                        ++tmpResult.rowCount;
                        tmpResult.contentSize += 64;

                        inputBeginRow("AndroidMMSPart");
                        inputLongColumn("_id", tmpMMSPartId++, tmpResult);
                        inputLongColumn("mid", tMesId, tmpResult);
                        inputStringColumn("cid", "<" + tPartId + ">", tmpResult);
                        inputStringColumn("ct", tmpMedia.type, tmpResult);
                        inputStringColumn("cl", tPartId + "." + tmpMedia.ext, tmpResult);
                        inputLongColumn("seq", 0, tmpResult);
                        inputStringColumn("_data", tmpPath, tmpResult);
                        inputEndRow();
                        ++tmpResult.rowCount;
                        tmpResult.contentSize += 64;

                        // Write the media file itself as an attachment
                        int tAttLen = (int) tmpMedia.file.length();

                        if (tAttLen <= mMaxFileSize) {
                            boolean bDataWritten = false;
                            FileInputStream tInputStream = null;

                            int tRead = 0;
                            int tAfter = 0;
                            try {
                                tInputStream = new FileInputStream(tmpMedia.file);

                                tRead = tInputStream.read(tmpData);

                                // The archive entry is begun on the first successful read, using
                                // the declared size. The last chunk is clamped so no more than
                                // that size is written. For example, 2500 bytes are written as
                                // 1024, 1024 and 452.
                                while (tRead > 0 && tAfter < tAttLen) {
                                    if (!bDataWritten) {
                                        inputBeginFile(attachmentPath, tAttLen, tmpTime / 1000, tmpResult);
                                        bDataWritten = true;
                                    }

                                    if (tAfter + tRead > tAttLen) {
                                        tRead = tAttLen - tAfter;
                                    }

                                    inputWriteData(tmpData, tRead, tmpResult);
                                    tAfter += tRead;
                                    tRead = tInputStream.read(tmpData);
                                }
                            } catch (Exception tInputStreamEx) {
                            }

                            // If the file became shorter, or a read failed partway, the entry is
                            // padded with zero bytes up to its declared size. For example, with
                            // 2048 of 2500 bytes read, 452 zero bytes follow. Only messages whose
                            // entry was begun count toward listing the archive.
                            if (bDataWritten) {
                                tmpMediaCount++;
                                // Pad the attachment with zero bytes up to the declared file size.
                                for (int c = 0; c < 1024 && c < (tAttLen - tAfter); ++c) {
                                    tmpData[c] = 0;
                                }
                                while (tAfter < tAttLen) {
                                    int tDummyLen = (tAttLen - tAfter);
                                    if (tDummyLen > 1024) tDummyLen = 1024;
                                    inputWriteData(tmpData, tDummyLen, tmpResult);
                                    tAfter += tDummyLen;
                                }
                            }
                        }
                    } else {
                        inputBeginRow("AndroidSMS");
                        int tMesId = tmpSMSId++;

                        inputLongColumn("_id", tMesId, tmpResult);
                        // Because only sent messages carry an address, received messages reach
                        // their recipient only through the thread row.
                        if (!bReceived) {
                            // Only sent messages has recipients
                            inputStringColumn("address", recipient, tmpResult);
                        }
                        inputStringColumn("body", "Lorem ipsum dolor sit amet, consectetur adipisicing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat.", tmpResult);
                        inputLongColumn("date", tmpTime, tmpResult);
                        inputLongColumn("type", bReceived ? 1 : 0, tmpResult);
                        inputLongColumn("thread_id", i, tmpResult);
                        inputEndRow();
                        ++tmpResult.rowCount;
                        tmpResult.addContentInfoCount(ContentInfo.ContentInfoType.SMSMessages, 1);
                        tmpResult.contentSize += 64;
                    }

                    setProgressSync(tProgress + j * tMessageStep);

                    tmpTime -= 5000;
                }
            }

            // With no thread rows every count is zeroed and the result becomes NO_DATA. The same
            // rule applies in the generic loop.
            if (tmpResult.primaryRowCount == 0) {
                tmpResult.rowCount = 0;
                tmpResult.contentSize = 0;
                tmpResult.result = Result.NO_DATA;
            }

            if (tmpResult.result == Result.UNKNOWN) {
                if (tmpResult.rowCount == 0) {
                    tmpResult.result = Result.NO_DATA;
                } else {
                    tmpResult.result = Result.SUCCESS;
                }
            }

            // The session is closed before the outputs are listed, and only paths are added here,
            // so the outputs list gets no checksum or size entries on this path.
            close();
            tmpResult.outputFiles.add(mOutputXMLFilePath);
            // The archive is listed only when at least one media file was actually written into
            // it.
            if (mOutputAttachmentsFilePath != null && tmpMediaCount > 0) {
                tmpResult.outputFiles.add(mOutputAttachmentsFilePath);
            }
            setProgressSync(1.0);
            return tmpResult;
        }

        tmpResult.result = Result.NO_DATA;
        return tmpResult;
    }

    /**
     * Synchronized with extractionCanceledSync, so a cancel made on another thread is seen by the
     * extraction thread at its next per-row check.
     */
    private synchronized void cancelSync() {
        mCanceled = true;
    }

    /**
     * Collects the contact ids of raw contacts that match mRawContactsSelection. It returns null
     * on a query exception, a null cursor, zero matching rows or a read failure, so callers cannot
     * tell an empty match from an error. Several raw contacts can belong to one contact, so ids
     * can repeat.
     */
    private ArrayList<Integer> getValidContactIdsArray(ContentResolver cntResolver) {
        Cursor tMainCursor = null;

        try {
            tMainCursor = cntResolver.query(RawContacts.CONTENT_URI
                    , new String[]{RawContacts.CONTACT_ID}, mRawContactsSelection
                    , mRawContactsSelectionArgs, null);
        } catch (Exception tDataEx) {
            Log.i("libxt", "Exception for " + RawContacts.CONTENT_URI.getPath());
            return null;
        }

        if (tMainCursor == null) {
            return null;
        }
        ArrayList<Integer> validIdsArray;
        try {
            int rowCount = tMainCursor.getCount();

            if (rowCount == 0) {
                return null;
            } else {
                validIdsArray = new ArrayList<>();
                while (tMainCursor.moveToNext()) {
                    long tId = tMainCursor.getLong(0);
                    // The long contact id is narrowed to int for storage, and the membership check
                    // widens it back to long.
                    validIdsArray.add(new Integer((int) tId));
                }
            }

            tMainCursor.close();

        } catch (Exception tDataEx) {
            Log.i("libxt", "Exception for " + RawContacts.CONTENT_URI.getPath());
            return null;
        }
        return validIdsArray;
    }

    // Returns the matching contact ids as "(id1, id2, ...)", or "" if there are none
    private String getValidContactIds(ContentResolver cntResolver) {
        // For example, raw contacts with contact ids 3, 7 and 7 give "(3, 7, 7)"; repeats do no
        // harm inside an SQL IN list. null is returned only on query or read failure, which
        // peekContent reports as ERROR.
        Cursor tMainCursor = null;

        try {
            tMainCursor = cntResolver.query(RawContacts.CONTENT_URI
                    , new String[]{RawContacts.CONTACT_ID}, mRawContactsSelection
                    , mRawContactsSelectionArgs, null);
        } catch (Exception tDataEx) {
            Log.i("libxt", "Exception for " + RawContacts.CONTENT_URI.getPath());
            return null;
        }
        if (tMainCursor == null) {
            // The content provider could not be queried
            return null;
        }
        String ids;
        try {
            int rowCount = tMainCursor.getCount();

            if (rowCount == 0) {
                ids = "";
            } else {
                ids = null;
                while (tMainCursor.moveToNext()) {
                    long tId = tMainCursor.getLong(0);
                    if (ids == null) {
                        // The first id opens the parenthesis and later ids are preceded by ", ",
                        // so the text is a ready-made IN list.
                        ids = "(";
                        ids += String.valueOf(tId);
                    } else {
                        ids += ", ";
                        ids += String.valueOf(tId);
                    }
                }
                if (ids != null) {
                    ids += ")";
                }
            }

            tMainCursor.close();

        } catch (Exception tDataEx) {
            Log.i("libxt", "Exception for " + RawContacts.CONTENT_URI.getPath());
            return null;
        }
        return ids;
    }

    /**
     * Read once per row by the extraction loops. Synchronization makes a flag set from another
     * thread visible here.
     */
    private synchronized boolean extractionCanceledSync() {
        return mCanceled;
    }

    /**
     * These input helpers write to the session only while one is open and, for columns, only when
     * a name is given. Most of them also add a size estimate to contentSize whether or not
     * anything is written, and peekContent relies on that by passing null names.
     */
    private void inputBeginDictionaryRow(String name) {
        if (mSessionObject != null)
            xtInputBeginDictionaryRow(mSessionObject, name);
    }

    private void inputBeginFile(String path, long size, long lastModified, Result tmpResult) {
        if (mSessionObject != null) {
            xtInputBeginFile(mSessionObject, path, size, lastModified);
        }
        // Each file entry adds a fixed 512 bytes to the estimate, on top of the data bytes counted
        // by inputWriteData.
        tmpResult.contentSize += 512;
    }

    private void inputBeginRow(String name) {
        if (mSessionObject != null) {
            xtInputBeginRow(mSessionObject, name);
        }
    }

    /**
     * Adds the blob's length to the size estimate, even when a null name keeps the value from
     * being written.
     */
    private void inputBlobColumn(String name, byte[] value, Result tmpResult) {
        if (mSessionObject != null && name != null) {
            xtInputBlobColumn(mSessionObject, name, value);
        }
        if (value != null) {
            tmpResult.contentSize += value.length;
        }
    }

    /**
     * Doubles and longs each add 8 bytes to the size estimate.
     */
    private void inputDoubleColumn(String name, double value, Result tmpResult) {
        if (mSessionObject != null && name != null) {
            xtInputDoubleColumn(mSessionObject, name, value);
        }
        tmpResult.contentSize += 8;
    }

    private void inputEndRow() {
        if (mSessionObject != null) {
            xtInputEndRow(mSessionObject);
        }
    }

    private void inputLongColumn(String name, long value, Result tmpResult) {
        if (mSessionObject != null && name != null) {
            xtInputLongColumn(mSessionObject, name, value);
        }
        tmpResult.contentSize += 8;
    }

    /**
     * A null column is written to the session but adds nothing to contentSize.
     */
    private void inputNullColumn(String name, Result tmpResult) {
        if (mSessionObject != null && name != null) {
            xtInputNullColumn(mSessionObject, name);
        }
    }

    /**
     * Counts characters plus one rather than encoded bytes. For example, "abc" adds 4 bytes to the
     * estimate.
     */
    private void inputStringColumn(String name, String value, Result tmpResult) {
        if (mSessionObject != null && name != null) {
            xtInputStringColumn(mSessionObject, name, value);
        }
        if (value != null) {
            tmpResult.contentSize += (value.length() + 1);
        }
    }

    /**
     * Only the given length is counted, not the whole buffer, so partly filled reuse buffers are
     * measured correctly.
     */
    private void inputWriteData(byte[] value, int length, Result tmpResult) {
        if (mSessionObject != null) {
            xtInputWriteData(mSessionObject, value, length);
        }
        if (value != null) {
            tmpResult.contentSize += length;
        }
    }

    /**
     * Paired with getProgressSync, so getProgress on another thread reads the latest value written
     * by the extraction loop.
     */
    private synchronized void setProgressSync(double progress) {
        mProgress = progress;
    }

    /**
     * Decides from the account type and name in the cursor's current row whether a contact is left
     * out of the raw-contact export. With IncludeMatches the contact is kept only if some usable
     * filter matches. With no usable filter bSkip stays true, so every contact is skipped. With
     * ExcludeMatches the first matching filter skips the contact, and no filters keep everything.
     * A filter with neither field set is passed over.
     */
    private boolean skipContactByFilter(Cursor cursor) {
        boolean bSkip = false;
        if (mEnableContactFilter) {
            String tmpAccount = null, tmpType = null;

            try {
                // getColumnIndex returns -1 for a missing column. The resulting read failure lands
                // in the catch while bSkip is still false, so the contact is kept.
                tmpType = cursor.getString(cursor.getColumnIndex(Entity.ACCOUNT_TYPE));
                tmpAccount = cursor.getString(cursor.getColumnIndex(Entity.ACCOUNT_NAME));

                if (mContactFilterType == ContentFilterType.IncludeMatches) {
                    bSkip = true;

                    for (Iterator<ContactFilter> it = mContactFilters.iterator(); it.hasNext(); ) {
                        ContactFilter filter = it.next();

                        if (filter.accountType != null && filter.accountName != null) {
                            // Predicate must match exactly if both are defined
                            bSkip = !(filter.accountType.equals(tmpType) && filter.accountName.equals(tmpAccount));
                        } else if (filter.accountType != null) {
                            bSkip = !filter.accountType.equals(tmpType);
                        } else if (filter.accountName != null) {
                            bSkip = !filter.accountName.equals(tmpAccount);
                        } else {
                            continue;
                        }

                        // If it should be added, there is no need to continue checking
                        if (!bSkip) {
                            break;
                        }
                    }
                } else if (mContactFilterType == ContentFilterType.ExcludeMatches) {
                    // Starts from keep. Each filter with a field set overwrites bSkip, and the
                    // loop stops at the first match.
                    bSkip = false;

                    for (Iterator<ContactFilter> it = mContactFilters.iterator(); it.hasNext(); ) {
                        ContactFilter filter = it.next();

                        if (filter.accountType != null && filter.accountName != null) {
                            // Predicate must match exactly if both are defined
                            bSkip = filter.accountType.equals(tmpType) && filter.accountName.equals(tmpAccount);
                        } else if (filter.accountType != null) {
                            bSkip = filter.accountType.equals(tmpType);
                        } else if (filter.accountName != null) {
                            bSkip = filter.accountName.equals(tmpAccount);
                        } else {
                            continue;
                        }

                        // If it should be skipped, there is no need to continue checking
                        if (bSkip) {
                            break;
                        }
                    }
                }
            } catch (Exception tColException) {
                // If the predicate columns cannot be read, we cannot filter by it
            }
        }

        return bSkip;
    }

    /**
     * The body is empty, so every debugLog call in this class does nothing.
     */
    private void debugLog(String msg) {
    }

    /**
     * Finishes a session (see {@link #xtGetValue}) and lets it go.
     */
    public static void xtDestroySession(Object sessionObject) {
        ((XtSession) sessionObject).finish();
    }

    /**
     * Opens an engine session that writes the legacy XML of a content type (see {@link LegacyXml})
     * to path and, for messages, the attachments archive to attachmentsPath.
     *
     * @param contentType the content type name, e.g. "Messages"
     * @param attachmentsPath the attachments archive, or null when the content has none
     * @param encryptionKey the AES key (16, 24 or 32 bytes), or null for no encryption
     * @param encryptionIV the IV, or null to store a random one at the start of each file
     * @param compressionType 0 for none, else the plain bytes are compressed (zlib)
     * @return the session, or null if its file cannot be made
     */
    public static Object xtCreateSession(String contentType, String path, String attachmentsPath, byte[] encryptionKey, byte[] encryptionIV, int compressionType) {
        // Any non-zero compression type turns compression on. An IOException while creating the
        // session is logged and turned into null, which every caller reports as Result.ERROR.
        try {
            return new XtSession(path, attachmentsPath, encryptionKey, encryptionIV, compressionType != 0);
        } catch (IOException e) {
            Log.i("libxt", "Cannot create the " + contentType + " session", e);
            return null;
        }
    }

    /**
     * These static wrappers cast the opaque session object back to XtSession. Passing any other
     * object throws ClassCastException.
     */
    private static void xtInputBlobColumn(Object sessionObject, String name, byte[] value) {
        ((XtSession) sessionObject).column(name, value);
    }

    private static void xtInputDoubleColumn(Object sessionObject, String name, double value) {
        ((XtSession) sessionObject).column(name, value);
    }

    public static void xtInputEndRow(Object sessionObject) {
        ((XtSession) sessionObject).endRow();
    }

    private static void xtInputLongColumn(Object sessionObject, String name, long value) {
        ((XtSession) sessionObject).column(name, value);
    }

    public static void xtInputStringColumn(Object sessionObject, String name, String value) {
        ((XtSession) sessionObject).column(name, value);
    }

    public static void xtInputBeginRow(Object sessionObject, String rowName) {
        ((XtSession) sessionObject).beginRow(rowName);
    }

    /**
     * This calls the same beginRow as xtInputBeginRow, so a dictionary row and a plain row reach
     * the session in the same way.
     */
    public static void xtInputBeginDictionaryRow(Object sessionObject, String rowName) {
        ((XtSession) sessionObject).beginRow(rowName);
    }

    private static void xtInputBeginFile(Object sessionObject, String path, long size, long lastModified) {
        ((XtSession) sessionObject).beginFile(path, size, lastModified);
    }

    private static void xtInputWriteData(Object sessionObject, byte[] data, int length) {
        ((XtSession) sessionObject).writeData(data, length);
    }

    /**
     * Finishes the session and gives a value of one of its outputs: arrayIndex 0 is the XML file,
     * 1 the attachments archive; valueIndex 0 is the CRC32 of the plain bytes, 1 their number.
     */
    public static long xtGetValue(Object sessionObject, int arrayIndex, int valueIndex) {
        // Callers read the XML values at arrayIndex 0 and, for messages, the attachment values at
        // 1. All of them do so before close(), which clears the session reference.
        return ((XtSession) sessionObject).getValue(arrayIndex, valueIndex);
    }

    private static void xtInputNullColumn(Object sessionObject, String columnName) {
        ((XtSession) sessionObject).column(columnName, null);
    }

    /**
     * Built only through CreateFilter. The fields are package-private and are read by
     * skipContactByFilter.
     */
    public static class ContactFilter {
        // Contact filter predicate can filter by either the account type, the account name or both.
        // If both are given, they must match perfectly.
        // If neither is given, the filter is ignored.
        String accountType = null;
        String accountName = null;

        public static ContactFilter CreateFilter(String accountType, String accountName) {
            ContactFilter tmpFilter = new ContactFilter();
            tmpFilter.accountType = accountType;
            tmpFilter.accountName = accountName;
            return tmpFilter;
        }
    }

    /**
     * An ext that stays null marks an unsupported file, which extractFakeMessages leaves out of
     * its media list.
     */
    private class FakeMedia {
        public String smilType = null;
        public String ext = null;
        public String type = null;
        File file = null;
    }

    public enum ContentFilterType {
        IncludeMatches, ExcludeMatches
    }

    public enum EncryptionType {
        NoEncryption,
        AESEncryption
    }

    public enum ContentType {
        Contacts,
        CallLog,
        Bookmarks,
        Messages,
        Calendar,
        Notes,
        SamsungNotes,
        BookmarksChrome,
        Settings,
        Other,
        WifiNetworks,
        BlockedNumbers
    }

    /**
     * Pairs an output path with the checksum and byte count that the session reported for it. As
     * an inner class it is created only through an extractor instance.
     */
    public class ResultFile {
        public ResultFile(String path, long fileChecksum, long fileSize) {
            filePath = path;
            checksum = fileChecksum;
            size = fileSize;
        }

        public String filePath = null;
        public long checksum = 0;
        public long size = 0;
    }

    /**
     * Status and totals of one extraction or peek. result starts as UNKNOWN and is set by the
     * extracting code. contentSize is an estimate built up by the input helpers, not the size of
     * the written file. Being an inner class, it is created through an extractor instance.
     */
    public class Result {
        public static final int UNKNOWN = 0;
        public static final int ERROR = 1;//something went wrong
        public static final int ERROR_SETUP_INCOMPLETE = 2;//context or output path hasn't been set
        public static final int NO_DATA = 3;//no data for this content type
        public static final int CANCELED = 4;//received the cancel event
        public static final int SUCCESS = 5;
        public static final int PARTIAL_SUCCESS = 6;
        public static final int ERROR_BAD_ENCRYPTION = 7;
        public int result = UNKNOWN;
        public int rowCount = 0;
        /**
         * Rows from primary sources only. When it stays 0, the extraction paths report NO_DATA and
         * zero the other counts.
         */
        public int primaryRowCount = 0;
        public long contentSize = 0;
        /**
         * outputFiles lists paths only. outputs also holds checksum and size, but only for files
         * added through addOutputFile.
         */
        public ArrayList<String> outputFiles = new ArrayList<>();
        public ArrayList<ResultFile> outputs = new ArrayList<>();
        public Map<String, ContentInfo> contentInfos = new TreeMap<>();

        /**
         * Creates the entry on first use, with count 0 and valid set. The None type is ignored,
         * and a type with no string name is dropped without a count.
         */
        public void addContentInfoCount(ContentInfo.ContentInfoType type, int count) {
            if (type != ContentInfo.ContentInfoType.None) {
                ContentInfo contentInfo = getContentInfo(type);
                if (contentInfo == null) {
                    String contentInfoTypeString = ContentInfo.getContentInfoTypeString(type);
                    if (contentInfoTypeString != null) {
                        contentInfo = new ContentInfo(type);
                        contentInfo.valid = true;
                        contentInfo.count = 0;
                        contentInfos.put(contentInfoTypeString, contentInfo);
                    }
                }
                if (contentInfo != null) {
                    contentInfo.count += count;
                }
            }
        }

        public void addOutputFile(String path, long checksum, long size) {
            outputFiles.add(path);

            outputs.add(new ResultFile(path, checksum, size));
        }

        public ContentInfo getContentInfo(ContentInfo.ContentInfoType type) {
            String contentInfoTypeString = ContentInfo.getContentInfoTypeString(type);
            return contentInfoTypeString != null ? contentInfos.get(contentInfoTypeString) : null;
        }

        /**
         * Returns 0 both for a type that was never counted and for an entry marked not valid.
         */
        public int getContentInfoCount(ContentInfo.ContentInfoType type) {
            ContentInfo contentInfo = getContentInfo(type);
            return contentInfo != null && contentInfo.valid ? contentInfo.count : 0;
        }
    }

    /**
     * One provider query within an extraction: URI, row name, optional selection, whether its rows
     * count as primary, a per-row byte estimate used by peekContent, and an optional info type for
     * separate counts.
     */
    private static class ContentSource {
        public Uri contentURI = null;
        public String rowName = null;
        public String selection = null;
        public String[] selectionArgs = null;
        public boolean isPrimary = false;
        /**
         * Used only by peekContent when it estimates instead of scanning rows. For example, 40
         * rows with an estimate of 145 add 5800 bytes.
         */
        public long sizeEstimatePerRow = 64;
        public ContentInfo.ContentInfoType contentInfoType = ContentInfo.ContentInfoType.None;
    }

    private ArrayList<ContentSource> mContentSources = new ArrayList<ContentSource>();
    private ArrayList<ContactFilter> mContactFilters = new ArrayList<ContactFilter>();
    /**
     * A positive mThreadCount, set by setFakeMessages, makes extractContent write synthetic
     * messages instead of reading providers.
     */
    private int mThreadCount = 0, mMaxMessageCount = 0, mMinMessageCount = 0;
    private double mMMSProbability = 0.0;
    private String mMediaPath = null;
    private int mMinFileSize = 0, mMaxFileSize = 0;
    private ContentFilterType mContactFilterType = ContentFilterType.IncludeMatches;
    private ContentType mContentType;
    private Uri mContentURI;
    private String mRowName;

    private String mXTContentType;
    /**
     * mAttachmentsFileName is set only for messages. The two output paths are built from the
     * directory given to setOutputPath.
     */
    private String mXMLFileName, mAttachmentsFileName, mOutputXMLFilePath, mOutputAttachmentsFilePath;

    private EncryptionType mEncryptionType = EncryptionType.NoEncryption;
    private byte[] mEncryptionKey = null, mEncryptionIV = null;
    private SettingsExtractor mSettingsExtractor = null;
    private int mCompressionType = 0;
    private String mSourceBackupFilePath = null;
    private byte[] mSourceBackupPassword = null;

    private double mProgress;
    private boolean mCanceled;
    /**
     * The contact filter is on by default, and raw-contact and blocked-number export are off until
     * their setters are called.
     */
    private boolean mEnableContactFilter = true, mEnableRawContacts = false, mEnableBlockedNumbersInContacts = false;
    private String mRawContactsSelection;
    private String[] mRawContactsSelectionArgs;
    private Object mSessionObject = null;
    /**
     * Composed vCards separated by CR LF LF. extractContactsContent cuts one off per contact row
     * and stores the rest back here.
     */
    private String mExtractedData;

    public void addContactFilter(String accountType, String accountName) {
        // Filters only affect the raw-contact export through skipContactByFilter, so they have no
        // effect unless setEnableRawContacts(true) is also called.
        mContactFilters.add(ContactFilter.CreateFilter(accountType, accountName));
    }

    public void cancel() {
        cancelSync();
    }

    public void clearContactFilters() {
        // This resets to IncludeMatches with an empty list. In that state skipContactByFilter
        // skips every contact until a filter is added.
        mEnableContactFilter = true;
        mContactFilterType = ContentFilterType.IncludeMatches;
        mContactFilters = new ArrayList<ContactFilter>();
    }

    /**
     * Safe to call more than once. After the reference is cleared, a later extractContent opens a
     * fresh session.
     */
    public void close() {
        if (mSessionObject != null) {
            xtDestroySession(mSessionObject);
            mSessionObject = null;
        }
    }

    /**
     * Routes by content type. Contacts and Settings leave at once, with Settings skipping the path
     * and encryption checks here. Wi-Fi uses the backup helper without a session. All other types
     * open a session and either write synthetic messages or run the generic loop, which queries
     * each source in order and writes every column of every row.
     */
    public Result extractContent(Context context) {
        // Query loop from installed content provider and export XML to local storage
        if (mContentType == ContentType.Contacts) {
            return extractContactsContent(context);
        } else if (mContentType == ContentType.Settings) {
            if (mSettingsExtractor == null) {
                Result tmpResult = new Result();
                tmpResult.result = Result.ERROR;
                return tmpResult;
            }

            // The settings helper gets the output path and encryption settings directly. Progress
            // is set to 0.2 before the call and 1.0 after, because the helper reports no progress
            // of its own.
            mSettingsExtractor.setOutputPath(mOutputXMLFilePath, mEncryptionType, mEncryptionKey, mEncryptionIV, mCompressionType != 0 ? true : false);

            setProgressSync(0.2);

            Result tmpResult = mSettingsExtractor.extractContent(context, new Result());

            setProgressSync(1.0);
            return tmpResult;
        }

        Result tmpResult = new Result();

        // If mOutputXMLPath is null, path setup is incomplete
        if (mOutputXMLFilePath == null) {
            tmpResult.result = Result.ERROR_SETUP_INCOMPLETE;
            return tmpResult;
        }

        // Check encryption settings
        if (mEncryptionType != EncryptionType.NoEncryption) {
            if (mEncryptionKey == null) {
                tmpResult.result = Result.ERROR_BAD_ENCRYPTION;
                return tmpResult;
            } else if (mEncryptionKey.length != 16 && mEncryptionKey.length != 24 && mEncryptionKey.length != 32) {
                // Unsupported encryption key length
                tmpResult.result = Result.ERROR_BAD_ENCRYPTION;
                return tmpResult;
            }

            if (mEncryptionIV != null && mEncryptionIV.length != 16) {
                tmpResult.result = Result.ERROR_BAD_ENCRYPTION;
                return tmpResult;
            }
        } else {
            if (mEncryptionKey != null || mEncryptionIV != null) {
                tmpResult.result = Result.ERROR_BAD_ENCRYPTION;
                return tmpResult;
            }
        }

        if (mContentType == ContentType.WifiNetworks) {
            // Wi-Fi data comes from a backup file, so a missing backup path is a setup error,
            // checked before the context.
            if (mSourceBackupFilePath == null) {
                Result res = new Result();
                res.result = Result.ERROR_SETUP_INCOMPLETE;
                return res;
            }

            BackupExtractor backupExtractor = new BackupExtractor();
            backupExtractor.setSourceBackup(mSourceBackupFilePath, mSourceBackupPassword);
            backupExtractor.setOutputPath(mOutputXMLFilePath, mEncryptionKey, mEncryptionIV, mCompressionType != 0);

            setProgressSync(0.2);
            boolean success = backupExtractor.extractContent();
            setProgressSync(1.0);

            Result wifiResult = new Result();
            if (success) {
                Log.i("libxt", "ContentExtractor success!");
                wifiResult.result = Result.SUCCESS;
                wifiResult.rowCount = backupExtractor.getContentCount();
                wifiResult.primaryRowCount = wifiResult.rowCount;
                // The size is an estimate of 512 bytes per entry. For example, 10 networks give
                // 5120.
                wifiResult.contentSize = wifiResult.rowCount * 512;

                // No session checksum is available here, so a random value is used
                Random rand = new Random();
                wifiResult.addOutputFile(mOutputXMLFilePath, rand.nextInt(1234567890), wifiResult.contentSize);
            } else {
                Log.i("libxt", "ContentExtractor backup extraction failure");
                wifiResult.result = Result.ERROR;
            }

            return wifiResult;
        }

        if (context == null) {
            tmpResult.result = Result.ERROR_SETUP_INCOMPLETE;
            return tmpResult;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            tmpResult.result = Result.ERROR;
            return tmpResult;
        }

        // If the session destination wasn't set before calling extractContent, it is created here
        // with the default path and encryption settings.
        if (mSessionObject == null) {
            // Unlike the contacts path, this passes the attachments path, which is non-null only
            // for messages.
            mSessionObject = xtCreateSession(mXTContentType, mOutputXMLFilePath, mOutputAttachmentsFilePath, mEncryptionKey, mEncryptionIV, mCompressionType);
        }

        if (mSessionObject == null) {
            tmpResult.result = Result.ERROR;
            return tmpResult;
        }

        // Synthetic output takes the place of every provider query. It is checked after the
        // session opens, so it works for any content type that reaches this point.
        if (mThreadCount > 0) {
            return extractFakeMessages(tmpResult, mThreadCount, mMaxMessageCount, mMinMessageCount, mMMSProbability, mMediaPath, mMinFileSize, mMaxFileSize);
        }

        // Each source gets an equal share of the progress range. For example, with 5 sources,
        // halfway through the third source gives (2 + 0.5) * 0.2 = 0.5.
        double tSourceStep = 1.0;

        if (mContentSources.size() > 1) {
            tSourceStep = 1.0 / mContentSources.size();
        }

        int tmpExportMediaAttachmentsCount = 0;

        int cycleCount = 0;

        for (Iterator<ContentSource> it = mContentSources.iterator(); it.hasNext(); ) {
            ContentSource source = it.next();

            Cursor cursor = null;

            try {
                // A null projection returns every column the provider has, so the XML rows mirror
                // the provider's columns.
                cursor = contentResolver.query(source.contentURI, null, source.selection, source.selectionArgs, null);
            } catch (Exception tDataEx) {
                Log.i("libxt", "Exception for " + source.contentURI.getPath());
                // A failure on any source stops the whole extraction with ERROR. The session is
                // closed, and no output file is listed.
                tmpResult.result = Result.ERROR;
                close();
                return tmpResult;
            }

            if (cursor == null) {
                tmpResult.result = Result.ERROR;
                close();
                return tmpResult;
            }

            try {
                int rowCount = cursor.getCount();

                if (rowCount > 0) {
                    String[] columnNames = cursor.getColumnNames();
                    int columnCount = cursor.getColumnCount();
                    // A read buffer is needed only for part files, which are copied into the
                    // attachments archive.
                    byte[] tReadBuffer = null;
                    if (source.rowName.equals("AndroidMMSPart")) {
                        tReadBuffer = new byte[4096];
                    }
                    int rowsExported = 0;
                    double tProgress = 0.0;
                    double tStep = 1.0 / rowCount;

                    while (cursor.moveToNext()) {
                        if (extractionCanceledSync()) {
                            tmpResult.result = Result.CANCELED;
                            break;
                        }

                        Uri tMMSPartUri = null;

                        inputBeginRow(source.rowName);
                        tmpResult.contentSize += 32;

                        for (int i = 0; i < columnCount; i++) {
                            String columnName = columnNames[i];
                            if (cursor.isNull(i)) {
                                inputNullColumn(columnName, tmpResult);
                            } else {
                                int type = cursor.getType(i);

                                if (type == Cursor.FIELD_TYPE_STRING) {
                                    inputStringColumn(columnName, cursor.getString(i), tmpResult);
                                } else if (type == Cursor.FIELD_TYPE_BLOB) {
                                    inputBlobColumn(columnName, cursor.getBlob(i), tmpResult);
                                } else if (type == Cursor.FIELD_TYPE_FLOAT) {
                                    inputDoubleColumn(columnName, cursor.getDouble(i), tmpResult);
                                } else if (type == Cursor.FIELD_TYPE_INTEGER) {
                                    inputLongColumn(columnName, cursor.getLong(i), tmpResult);
                                }
                            }
                        }
                        // The row is closed before the part file is copied, so the file goes into
                        // the archive as a separate entry.
                        inputEndRow();

                        if (source.rowName.equals("AndroidMMSPart")) {
                            String tmpPath = null;

                            for (int i = 0; i < columnCount; i++) {
                                String columnName = columnNames[i];

                                // _id builds the provider URI used to open the part's data, and
                                // _data gives the path that is turned into the archive path below.
                                if (columnName.equals("_id")) {
                                    tMMSPartUri = Uri.parse("content://mms/part/" + cursor.getLong(i));
                                } else if (columnName.equals("_data")) {
                                    tmpPath = cursor.getString(i);
                                }
                            }

                            // Parts with no _data, such as parts stored only as text, have no file
                            // to copy.
                            if (tMMSPartUri != null && tmpPath != null) {
                                // Store the part file in the attachments archive under apps/com.android.providers.telephony/r/app_parts/
                                String tPartAssetDir = "/com.android.providers.telephony/app_parts/";
                                // For example,
                                // ".../com.android.providers.telephony/app_parts/PART_1.jpg"
                                // becomes
                                // "apps/com.android.providers.telephony/r/app_parts/PART_1.jpg".
                                // Without the marker, or with nothing after it, the provider path
                                // is used unchanged.
                                int tPartAssetIndex = tmpPath.indexOf(tPartAssetDir);
                                if (tPartAssetIndex >= 0) {
                                    int tPartAssetEnd = tPartAssetIndex + tPartAssetDir.length();
                                    if (tPartAssetEnd < tmpPath.length()) {
                                        String fileName = tmpPath.substring(tPartAssetEnd);
                                        tmpPath = "apps/com.android.providers.telephony/r/app_parts/" + fileName;
                                    }
                                }

                                boolean bDataWritten = false;

                                try {
                                    AssetFileDescriptor tFD = contentResolver.openAssetFileDescriptor(tMMSPartUri, "r");
                                    // Parts whose descriptor reports no length write no file
                                    // entry. An open failure is logged below, and the row already
                                    // written is kept.
                                    long tFileSize = tFD.getLength();

                                    if (tFileSize > 0) {
                                        try {
                                            FileInputStream tInputStream = tFD.createInputStream();

                                            try {
                                                int tRead = tInputStream.read(tReadBuffer);

                                                while (tRead > 0) {
                                                    if (!bDataWritten) {
                                                        bDataWritten = true;

                                                        // The entry is begun on the first successful read,
                                                        // with the descriptor's length and a fixed
                                                        // last-modified value, so an empty stream creates no
                                                        // entry.
                                                        inputBeginFile(tmpPath, tFileSize, 1234567890, tmpResult);

                                                        // Only entries written while an archive path exists
                                                        // are counted, and that count decides whether the
                                                        // archive is listed as an output.
                                                        if (mOutputAttachmentsFilePath != null) {
                                                            tmpExportMediaAttachmentsCount++;
                                                        }
                                                    }

                                                    inputWriteData(tReadBuffer, tRead, tmpResult);
                                                    tRead = tInputStream.read(tReadBuffer);
                                                }
                                            } catch (Exception tInputStreamEx) {
                                                Log.i("libxt", "Exception on MMS part: " + tMMSPartUri.getPath());
                                                Log.i("libxt", "Exception print", tInputStreamEx);
                                            }

                                            tInputStream.close();
                                        } catch (Exception tInputStreamError) {
                                            Log.i("libxt", "Exception on MMS part: " + tMMSPartUri.getPath());
                                            Log.i("libxt", "Exception print", tInputStreamError);
                                        }
                                    }

                                    tFD.close();
                                } catch (Exception tExistEx) {
                                    Log.i("libxt", "Exception on MMS part: " + tMMSPartUri.getPath());
                                    Log.i("libxt", "Exception print", tExistEx);
                                }
                            }
                        }

                        // The row counts as exported even when copying its part file failed,
                        // because the row itself was already written.
                        ++rowsExported;

                        tProgress += tStep;
                        setProgressSync((cycleCount + tProgress) * tSourceStep);
                    }

                    tmpResult.rowCount += rowsExported;
                    if (source.isPrimary) {
                        tmpResult.primaryRowCount += rowsExported;
                    }

                    // With the None type this adds nothing, so only the SMS and MMS sources get
                    // separate counts.
                    tmpResult.addContentInfoCount(source.contentInfoType, rowsExported);
                }

                cursor.close();
                cursor = null;

            } catch (Exception tDataEx) {
                Log.i("libxt", "Exception for " + source.contentURI.getPath());
                // A failure while reading rows also ends every remaining source, closing the
                // session without listing outputs.
                tmpResult.result = Result.ERROR;//exception while iterating thru the data
                close();
                return tmpResult;
            }

            // After a cancel the cursor is already closed, and the rows counted so far are kept.
            if (tmpResult.result == Result.CANCELED) {
                break;
            }

            ++cycleCount;
        }

        // This overrides every earlier status, CANCELED included. For example, a cancel before any
        // primary row was counted reports NO_DATA.
        if (tmpResult.primaryRowCount == 0) {
            tmpResult.rowCount = 0;
            tmpResult.contentSize = 0;
            tmpResult.result = Result.NO_DATA;
        }

        // Only a result still UNKNOWN is settled here, so CANCELED set in the loop is kept unless
        // the rule above applied.
        if (tmpResult.result == Result.UNKNOWN) {
            if (tmpResult.rowCount == 0) {
                tmpResult.result = Result.NO_DATA;
            } else {
                tmpResult.result = Result.SUCCESS;
            }
        }

        // All four values are read before close(), which clears the session reference that
        // xtGetValue needs.
        long checksum = xtGetValue(mSessionObject, 0, 0);
        long size = xtGetValue(mSessionObject, 0, 1);

        long attachmentsChecksum = xtGetValue(mSessionObject, 1, 0);
        long attachmentsSize = xtGetValue(mSessionObject, 1, 1);

        close();

        tmpResult.addOutputFile(mOutputXMLFilePath, checksum, size);
        // The archive is listed only when at least one part file was written into it.
        if (mOutputAttachmentsFilePath != null && tmpExportMediaAttachmentsCount > 0) {
            tmpResult.addOutputFile(mOutputAttachmentsFilePath, attachmentsChecksum, attachmentsSize);
        }

        setProgressSync(1.0);

        return tmpResult;
    }

    @Override
    protected void finalize() {
        // Releases a session left open, for example when extraction was never run to its end.
        close();
    }

    public double getProgress() {
        // Safe to call from any thread. The value is written by the extraction loops between 0.0
        // and 1.0.
        return getProgressSync();
    }

    private synchronized double getProgressSync() {
        return mProgress;
    }

    public SettingsExtractor getSettingsExtractor() {
        return mSettingsExtractor;
    }

    /**
     * Counts rows and estimates output bytes without writing anything, and returns SUCCESS unless
     * a query or read fails. For contacts, bMergeAll counts matching raw contacts at a flat 8192
     * bytes each; otherwise it sums the declared vCard lengths of the matching contacts. For other
     * types, part rows are always scanned, and the rest are scanned when bMergeAll is false and
     * estimated per row when it is true.
     */
    public Result peekContent(Context context, boolean bMergeAll) {
        Result peekResult = new Result();

        if (context == null) {
            peekResult.result = Result.ERROR_SETUP_INCOMPLETE;
            return peekResult;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            peekResult.result = Result.ERROR;
            return peekResult;
        }

        if (mContentType == ContentType.Contacts) {
            if (bMergeAll) {
                Cursor tMainCursor = null;

                try {
                    tMainCursor = contentResolver.query(RawContacts.CONTENT_URI
                            , new String[]{RawContacts.CONTACT_ID}, mRawContactsSelection
                            , mRawContactsSelectionArgs, null);
                } catch (Exception tDataEx) {
                    Log.i("libxt", "Exception for " + RawContacts.CONTENT_URI.getPath());
                    peekResult.result = Result.ERROR;
                    return peekResult;
                }

                if (tMainCursor == null) {
                    // The content provider could not be queried
                    peekResult.result = Result.ERROR;
                    return peekResult;
                }

                try {
                    int rowCount = tMainCursor.getCount();

                    peekResult.rowCount = rowCount;
                    peekResult.primaryRowCount = rowCount;
                    // This counts raw contacts, not merged contacts. For example, 50 raw contacts
                    // give an estimate of 409600 bytes.
                    peekResult.contentSize += (rowCount * 8192);

                    tMainCursor.close();
                }
                catch (Exception tDataEx) {
                    Log.i("libxt", "Exception for " + RawContacts.CONTENT_URI.getPath());
                    peekResult.result = Result.ERROR;
                    return peekResult;
                }
            }
            else {
                // validIds = "(y, y1, ..., yN)" or "" if empty
                String validIds = getValidContactIds(contentResolver);
                if (validIds == null) {
                    peekResult.result = Result.ERROR;
                    return peekResult;
                }
                // No matching raw contacts is not an error: SUCCESS is returned with all counts
                // zero.
                if (validIds.isEmpty()) {
                    peekResult.result = Result.SUCCESS;
                    return peekResult;
                }
                // For example, ids "(3, 7)" give "_id IN (3, 7)". The list comes from the
                // provider's own ids, not from caller text.
                String tValidSelection = Contacts.Entity._ID + " IN " + validIds;
                Cursor tCursor = null;

                try {
                    tCursor = contentResolver.query(mContentURI, new String[]{Contacts.LOOKUP_KEY}, tValidSelection, null, null);
                } catch (Exception tDataEx) {
                    Log.i("libxt", "Exception for " + mContentURI.getPath());

                    // The content provider could not be queried
                    peekResult.result = Result.ERROR;
                    return peekResult;
                }

                if (tCursor == null) {
                    // The content provider could not be queried
                    peekResult.result = Result.ERROR;
                    return peekResult;
                }

                try {
                    int rowCount = tCursor.getCount();

                    if (rowCount > 0)
                    {
                        while (tCursor.moveToNext())
                        {
                            String tLookupKey = tCursor.getString(0);

                            try
                            {
                                if (tLookupKey != null)
                                {
                                    Uri tLookupUri = Uri.withAppendedPath(Contacts.CONTENT_VCARD_URI, tLookupKey);

                                    AssetFileDescriptor tFD = contentResolver.openAssetFileDescriptor(tLookupUri, "r");
                                    // A contact counts only when its declared vCard length is
                                    // positive. The unknown length -1 leaves it out, and a failure
                                    // to open it is caught below.
                                    int tExportDataSize = (int)tFD.getDeclaredLength();

                                    if (tExportDataSize > 0)
                                    {
                                        ++peekResult.rowCount;
                                        ++peekResult.primaryRowCount;
                                        peekResult.contentSize += tExportDataSize;
                                    }

                                    try
                                    {
                                        tFD.close();
                                    }
                                    catch (Exception tClosingException)
                                    {
                                    }
                                }
                            }
                            catch (Exception tRecordEx)
                            {
                                // Contacts without a readable vCard are not counted
                            }
                        }
                    }

                    tCursor.close();
                }
                catch (Exception tDataEx)
                {
                    Log.i("libxt", "Exception for " + mContentURI.getPath());

                    // The content provider could not be read
                    peekResult.result = Result.ERROR;
                    return peekResult;
                }
            }

            peekResult.result = Result.SUCCESS;
            return peekResult;
        }

        for (Iterator<ContentSource> it = mContentSources.iterator(); it.hasNext(); )
        {
            ContentSource source = it.next();

            Cursor cursor = null;

            try
            {
                cursor = contentResolver.query(source.contentURI, null, source.selection, source.selectionArgs, null);
            }
            catch (Exception tDataEx)
            {
                Log.i("libxt", "Exception for " + source.contentURI.getPath());
                peekResult.result = Result.ERROR;
                return peekResult;
            }

            if (cursor == null)
            {
                Log.i("libxt", "No cursor for " + source.contentURI.getPath());
                peekResult.result = Result.ERROR;
                return peekResult;
            }

            try
            {
                int rowCount = cursor.getCount();

                if (rowCount > 0) {
                    peekResult.rowCount += rowCount;
                    if (source.isPrimary) {
                        peekResult.primaryRowCount += rowCount;
                    }
                    peekResult.addContentInfoCount(source.contentInfoType, rowCount);

                    // Rows are scanned column by column with null names. The input helpers then
                    // add their size estimates without writing to any session, and 32 bytes of
                    // overhead are added per row.
                    if (source.rowName.equals("AndroidMMSPart") || !bMergeAll) {
                        String[] columnNames = cursor.getColumnNames();
                        int columnCount = cursor.getColumnCount();

                        while (cursor.moveToNext()) {
                            peekResult.contentSize += 32;

                            Uri tMmsPartUri = null;

                            for (int i = 0; i < columnCount; i++) {
                                if (cursor.isNull(i)) {
                                    inputNullColumn(null, peekResult);
                                } else {
                                    int type = cursor.getType(i);

                                    if (type == Cursor.FIELD_TYPE_STRING) {
                                        inputStringColumn(null, cursor.getString(i), peekResult);
                                    } else if (type == Cursor.FIELD_TYPE_BLOB) {
                                        inputBlobColumn(null, cursor.getBlob(i), peekResult);
                                    } else if (type == Cursor.FIELD_TYPE_FLOAT) {
                                        inputDoubleColumn(null, cursor.getDouble(i), peekResult);
                                    } else if (type == Cursor.FIELD_TYPE_INTEGER) {
                                        inputLongColumn(null, cursor.getLong(i), peekResult);
                                    }
                                }
                            }

                            if (source.rowName.equals("AndroidMMSPart")) {
                                for (int i = 0; i < columnCount; i++) {
                                    String columnName = columnNames[i];

                                    if (columnName.equals("_id")) {
                                        tMmsPartUri = Uri.parse("content://mms/part/" + cursor.getLong(i));
                                    }
                                }

                                // For part rows, the part file's length is added on top of the
                                // column sizes.
                                if (tMmsPartUri != null) {
                                    try {
                                        AssetFileDescriptor tFD = contentResolver.openAssetFileDescriptor(tMmsPartUri, "r");
                                        long tFileSize = tFD.getLength();

                                        try {
                                            peekResult.contentSize += tFileSize;
                                            tFD.close();
                                        }
                                        catch (Exception tFDError) {
                                            tFDError.printStackTrace();
                                            Log.i("libxt", "Exception opening MMS part file descriptor: " + tMmsPartUri.getPath());
                                        }
                                    } catch (Exception tMmsPartError) {
                                        tMmsPartError.printStackTrace();
                                        Log.i("libxt", "Exception opening MMS part file descriptor: " + tMmsPartUri.getPath());
                                    }
                                }
                            }
                        }
                    } else {
                        // The per-row estimate is used when bMergeAll is true and the source is
                        // not the part source.
                        peekResult.contentSize += (rowCount * source.sizeEstimatePerRow);
                    }
                }

                cursor.close();
                cursor = null;
            }
            catch (Exception tDataEx)
            {
                Log.i("libxt", "Exception for " + source.contentURI.getPath());
                Log.i("libxt", "Exception = ", tDataEx);
                peekResult.result = Result.ERROR;//exception while iterating thru the data
                return peekResult;
            }
        }

        // As in extraction, no primary rows means zero counts, though the peek still returns
        // SUCCESS.
        if (peekResult.primaryRowCount == 0)
        {
            peekResult.rowCount = 0;
            peekResult.contentSize = 0;
        }

        peekResult.result = Result.SUCCESS;

        return peekResult;
    }

    /**
     * Read only by the Wi-Fi path of extractContent.
     */
    public void setBackupSource(String backupSourcePath, byte[] backupPassword) {
        mSourceBackupFilePath = backupSourcePath;
        mSourceBackupPassword = backupPassword;
    }

    public void setContactFilterType(ContentFilterType tFilterMode) {
        mContactFilterType = tFilterMode;
    }

    public void setEnableRawContacts(boolean bEnable) {
        mEnableRawContacts = bEnable;
    }

    /**
     * The text is cut into one vCard per contacts cursor row, in cursor order, at each CR LF LF
     * separator.
     */
    public void setExtractedData(String data) {
        mExtractedData = data;
    }

    /**
     * A positive count makes extractContent generate synthetic messages in place of provider data.
     */
    public void setFakeMessages(int count, int maxMessage_size, int minMessage_size, double mMMSProbability, String mMediaPath, int mMinFileSize, int mMaxFileSize) {
        mThreadCount = count;
        mMaxMessageCount = maxMessage_size;
        mMinMessageCount = minMessage_size;
        this.mMMSProbability = mMMSProbability;
        this.mMediaPath = mMediaPath;
        this.mMinFileSize = mMinFileSize;
        this.mMaxFileSize = mMaxFileSize;
    }

    // Adds the Blocked Numbers provider as an extra source to the Contacts extraction.
    public void setIncludeBlockedNumbersInContacts() {
        // Each call appends another source, so calling it twice exports the blocked numbers twice.
        // For non-Contacts types the source simply joins the generic loop.
        ContentSource blockedNumbers = new ContentSource();
        blockedNumbers.isPrimary = true;
        blockedNumbers.sizeEstimatePerRow = 111;
        blockedNumbers.contentURI = Uri.parse("content://com.android.blockednumber/blocked");
        blockedNumbers.rowName = "AndroidBlockedNumber";
        mContentSources.add(blockedNumbers);

        Log.i("libxt", "Enabling blocked number extraction on contacts");
        mEnableBlockedNumbersInContacts = true;
    }

    public void setOutputPath(String contentPath, EncryptionType tEncryption, byte[] tKey) {

        // Must be called before extractContent. For example, "/sdcard/out" gives
        // "/sdcard/out/contacts.xml". The encryption settings are only stored here and checked
        // when extraction starts.
        mOutputXMLFilePath = contentPath + "/" + mXMLFileName;

        if (mAttachmentsFileName != null) {
            mOutputAttachmentsFilePath = contentPath + "/" + mAttachmentsFileName;
        }

        mEncryptionType = tEncryption;
        mEncryptionKey = tKey;
        // The IV is cleared on every call. That is why the four-argument overload sets its IV
        // after calling this one.
        mEncryptionIV = null;
    }

    public void setOutputPath(String contentPath, EncryptionType tEncryption, byte[] tKey, byte[] tIV) {
        // Calls the three-argument form first, because that form resets the IV that is set on the
        // next line.
        setOutputPath(contentPath, tEncryption, tKey);

        mEncryptionIV = tIV;
    }

    /**
     * Returns a fixed package name for each content type. Contacts and CallLog share one name, and
     * Bookmarks and BookmarksChrome share another. Every type not listed in the switch gets null.
     */
    public static String getBackupPackage(ContentType t) {
        switch (t) {
            case Contacts:
                return "com.sonyericsson.android.socialphonebook";
            case CallLog:
                return "com.sonyericsson.android.socialphonebook";
            case Bookmarks:
                return "com.android.chrome";
            case Messages:
                return "com.android.providers.telephony";
            case Calendar:
                return "com.android.providers.calendar";
            case Notes:
                return "com.velnenor.notes";
            case BookmarksChrome:
                return "com.android.chrome";
            case WifiNetworks:
                return "com.android.providers.settings";
            default:
                return null;
        }
    }
}
