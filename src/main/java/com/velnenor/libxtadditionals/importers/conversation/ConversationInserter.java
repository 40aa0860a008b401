package com.velnenor.libxtadditionals.importers.conversation;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.Telephony;

import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.TransferredContent;
import com.velnenor.libxtadditionals.importers.ProviderImportListener;
import com.velnenor.libxtadditionals.importers.conversation.data.ParsedConversations;
import com.velnenor.libxtadditionals.importers.decompress.TarDecompress;
import com.velnenor.libxtadditionals.importers.keys.ConversationMmsKeys;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Writes parsed conversations into the telephony provider: each SMS into the SMS table, each MMS
 * with its addresses and parts into the MMS tables, in the thread of its recipients. The part
 * files come from the attachments archive, a tar file whose entries are matched to the parts by
 * the file name of mmspart/filepath. Progress goes to the import listener, and the newest
 * inserted message becomes the last imported message of {@link TransferredContent}.
 *
 * @hide
 */
class ConversationInserter {

    /** PduHeaders.FROM, the address type of the sender of an MMS. */
    private static final int MMS_ADDR_TYPE_FROM = 0x89;

    private final ContentResolver mContentResolver;

    private final Context mContext;

    private final Integer mContentId;

    private final ProviderImportListener mListener;

    private final ConversationImporter mImporter;

    ConversationInserter(Context context, Integer contentId, ProviderImportListener listener,
            ConversationImporter importer) {
        mContext = context;
        mContentResolver = context.getContentResolver();
        mContentId = contentId;
        mListener = listener;
        mImporter = importer;
    }

    /**
     * Inserts every message of the conversations, oldest first within a thread, until the
     * importer is cancelled. A message that cannot be inserted is logged and skipped.
     *
     * @param conversations the parsed threads
     * @param attachmentPath the attachments archive, or null or "" when there is none
     */
    void insertConversations(ParsedConversations conversations, String attachmentPath) {
        // new File("").isFile() is false, as it is for a missing path, so both mean there is no
        // archive. The map stays empty, parts are inserted without data, and nothing is deleted
        // afterwards.
        boolean unpacked = attachmentPath != null && new File(attachmentPath).isFile();
        Map<String, File> attachments = unpacked ? unpackAttachments(new File(attachmentPath))
                : new HashMap<String, File>();
        // At least 1, so an empty input cannot divide by zero. The float keeps fractions, e.g. 3
        // of 8 messages gives 37.5.
        float total = Math.max(1, conversations.getTotalNumberOfSmsAndMmsOperations());
        int processed = 0;
        Child newest = null;
        try {
            for (ConversationThread thread : conversations.getConversations()) {
                // Looked up once per thread, and only when its first MMS comes, since SMS rows
                // need no thread id. A failed lookup caches -1, so the remaining MMS of the thread
                // are skipped without asking again.
                Long threadId = null;
                for (Child child : thread.mChildren) {
                    if (mImporter.isCancelled()) {
                        LibLog.d("Conversation insertion has been cancelled");
                        // Returning still runs the finally block, so the newest message inserted
                        // so far is recorded and the unpacked files are removed.
                        return;
                    }
                    boolean inserted;
                    if (child instanceof SmsChild) {
                        inserted = insert(Telephony.Sms.CONTENT_URI,
                                ((SmsChild) child).getContentValues()) != null;
                    } else {
                        if (threadId == null) {
                            threadId = getThreadId(thread);
                        }
                        inserted = threadId >= 0 && insertMms((MmsChild) child, threadId, attachments);
                    }
                    // Timestamps are compared as numbers, not strings. With equal timestamps the
                    // later inserted message wins.
                    if (inserted && (newest == null || Long.parseLong(child.mTimestamp)
                            >= Long.parseLong(newest.mTimestamp))) {
                        newest = child;
                    }
                    // Counted whether or not the insert succeeded, so progress still reaches 100
                    // when messages are skipped.
                    processed++;
                    mListener.updateProgress(mContentId, processed * 100 / total);
                }
            }
        } finally {
            if (newest != null) {
                addImportedMessage(newest);
            }
            if (unpacked) {
                try {
                    TarDecompress.deleteUnpackedContent();
                } catch (IOException e) {
                    LibLog.e("Could not delete the unpacked attachments", e);
                }
            }
        }
    }

    /**
     * @return the unpacked files by name; empty if the archive cannot be unpacked
     */
    private Map<String, File> unpackAttachments(File archive) {
        Map<String, File> files = new HashMap<>();
        try {
            for (File file : TarDecompress.untar(mContext, archive)) {
                // Keyed by bare file name. Of two entries with the same name, only the last one
                // unpacked is kept.
                files.put(file.getName(), file);
            }
        } catch (IOException e) {
            LibLog.e("Could not unpack the message attachments", e);
        }
        return files;
    }

    /**
     * @return the thread of the recipients in the telephony provider, or -1
     */
    private long getThreadId(ConversationThread thread) {
        if (thread.getRecipients().isEmpty()) {
            LibLog.w("Skipping the MMS of a thread without recipients");
            return -1;
        }
        try {
            return Telephony.Threads.getOrCreateThreadId(mContext, thread.getRecipients());
        } catch (SQLiteException | SecurityException | IllegalArgumentException e) {
            LibLog.e("Could not get the thread of an MMS", e);
            return -1;
        }
    }

    /**
     * Inserts the MMS, then its addresses (the first one as sender of an incoming MMS) and its
     * parts with their files.
     *
     * @return true if the MMS row was inserted
     */
    private boolean insertMms(MmsChild mms, long threadId, Map<String, File> attachments) {
        Uri mmsUri = insert(Telephony.Mms.CONTENT_URI, mms.getContentValues(threadId));
        if (mmsUri == null) {
            return false;
        }
        // The row id names the new MMS in the URIs of its addresses and parts.
        long messageId = ContentUris.parseId(mmsUri);
        String messageUri = ConversationMmsKeys.MMS_URI + messageId;

        // Only an incoming MMS has a sender: its first address gets the FROM type and every other
        // address the default type. An outgoing MMS gives all addresses the default type.
        boolean sender = mms.isIncoming();
        for (Address address : mms.mAddresses) {
            ContentValues values = new ContentValues();
            values.put("msg_id", messageId);
            values.put("address", address.mAddress);
            values.put("type", sender ? MMS_ADDR_TYPE_FROM
                    : ConversationMmsKeys.MMS_ADDR_DEFAULT_ADDR_TYPE);
            values.put("charset", ConversationMmsKeys.MMS_DEFAULT_CHARSET);
            insert(Uri.parse(messageUri + ConversationMmsKeys.MMS_PART_ADDR_SUFFIX), values);
            sender = false;
        }
        for (MmsPart part : mms.mMmsParts) {
            Uri partUri = insert(Uri.parse(messageUri + ConversationMmsKeys.MMS_PART_URI_SUFFIX),
                    part.getContentValues(String.valueOf(messageId)));
            // A part row is inserted even when the archive has no file of that name; the part then
            // has no data.
            File file = attachments.get(part.getFileName());
            if (partUri != null && file != null) {
                writePartData(partUri, file);
            }
        }
        // True once the MMS row exists, even if some address or part inserts failed.
        return true;
    }

    private void writePartData(Uri partUri, File file) {
        try (InputStream in = new FileInputStream(file);
                OutputStream out = mContentResolver.openOutputStream(partUri)) {
            if (out != null) {
                IOUtils.copy(in, out);
            }
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            LibLog.e("Could not write the data of an MMS part", e);
        }
    }

    /**
     * @return the uri of the new row, or null if it could not be inserted
     */
    private Uri insert(Uri uri, ContentValues values) {
        try {
            return mContentResolver.insert(uri, values);
        } catch (SQLiteException | SecurityException | IllegalArgumentException e) {
            LibLog.e("Could not insert into " + uri, e);
            return null;
        }
    }

    /**
     * Keeps the text and the first address of the message as the last imported message.
     */
    private static void addImportedMessage(Child message) {
        if (message instanceof SmsChild) {
            SmsChild sms = (SmsChild) message;
            TransferredContent.addImportedMessage(sms.getText(), sms.getAddress());
            return;
        }
        MmsChild mms = (MmsChild) message;
        // The subject is the fallback. The first part with non-empty text replaces it, e.g. a text
        // part that follows an image part.
        String text = mms.mSubject;
        for (MmsPart part : mms.mMmsParts) {
            if (part.mText != null && !part.mText.isEmpty()) {
                text = part.mText;
                break;
            }
        }
        TransferredContent.addImportedMessage(text,
                mms.mAddresses.isEmpty() ? "" : mms.mAddresses.get(0).mAddress);
    }
}
