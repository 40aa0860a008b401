/*
 * Runs restore imports of contacts, calendar and conversation data, each as an AsyncTask on the
 * shared thread pool, and relays the importers' callbacks to one ContentImportListener. importData
 * stores the ContentInformation under its content type id, builds the matching importer from the
 * extraction file's IV and path, registers this object as its listener and starts it. Later
 * callbacks carry only the content id, which is looked up in the map to find the information to
 * update and pass on. addListener must be called before importing, because every callback uses the
 * listener without a null check.
 */
package com.velnenor.xperiatransfermobile2.importing;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.libxtadditionals.importers.CalendarImporter;
import com.velnenor.libxtadditionals.importers.ContactsImporter;
import com.velnenor.libxtadditionals.importers.ContentProviderBaseImporter;
import com.velnenor.libxtadditionals.importers.ProviderImportListener;
import com.velnenor.libxtadditionals.importers.conversation.ConversationImporter;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile2.content.file.FileInformation;
import com.velnenor.xperiatransfermobile2.ui.custom.RestoreProgressManager;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.XTConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentImporter implements ProviderImportListener {

    /**
     * Percentage stored and reported when an importer signals that it has started.
     */
    public static final float START_RESTORE_PROGRESS = 0f;

    /**
     * Importers are appended in start order and kept after they finish, so cancelImportData
     * reaches every importer ever started and the backward search in cancelImportDataForContent
     * finds the newest one first.
     */
    private List<ContentProviderBaseImporter> mContentProviderBaseImporterList = new ArrayList<>();
    /**
     * Keyed by content type id, so a second import of the same type replaces the earlier entry and
     * callbacks for that id then resolve to the newer information.
     */
    private Map<Integer, ContentInformation> contentInformationMap = new HashMap<Integer, ContentInformation>();

    private Context mContext;
    private Encryption mEncryption;
    private ContentImportListener mListener;

    public ContentImporter(Context context, Encryption encryption) {
        this.mContext = context;
        this.mEncryption = encryption;
    }

    /**
     * Only one listener is held; a second call replaces the first rather than adding to it.
     */
    public void addListener(ContentImportListener listener) {
        this.mListener = listener;
    }

    public void cancelImportData() {
        for (ContentProviderBaseImporter importer : mContentProviderBaseImporterList) {
            // cancel(true) lets AsyncTask interrupt an importer that is already running instead of
            // only stopping one that has not started.
            importer.cancel(true);
        }
    }

    /**
     * Stops only the most recent importer whose id matches, so a newer importer for the same type
     * is cancelled before an older one.
     */
    public void cancelImportDataForContent(ContentInformation info) {
        // Example: with importers started for contacts, calendar, then contacts again, a contacts
        // request cancels the one at index 2 and leaves index 0 running.
        for (int i = mContentProviderBaseImporterList.size() - 1; i >= 0; i--) {
            ContentProviderBaseImporter importer = mContentProviderBaseImporterList.get(i);
            if (importer.getContentId() == info.getContentType().getID()) {
                importer.cancel(true);
                break;
            }
        }
    }

    /**
     * Synchronized on this instance, as onImportFinished is, so registering an import does not
     * interleave with a finish callback.
     */
    public synchronized void importData(ContentInformation contentInformation) {
        // The information goes into the map before the importer starts, so its start and progress
        // callbacks can find it.
        contentInformationMap.put(contentInformation.getContentType().getID(), contentInformation);
        ContentProviderBaseImporter importer = getImporter(contentInformation, mEncryption);
        importer.addImportListener(this);
        mContentProviderBaseImporterList.add(importer);
        // The thread pool executor lets several imports run at once instead of queuing behind each
        // other on AsyncTask's default serial executor.
        importer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onImportCancelled(Integer contentId) {
        ContentInformation contentInformation = contentInformationMap.get(contentId);
        mListener.onContentProviderImportCancelled(contentInformation);
    }

    @Override
    public synchronized void onImportFinished(Integer contentId, boolean wasSuccess) {
        ContentInformation contentInformation = contentInformationMap.get(contentId);
        // Only calendar is forced to 100 percent here, whether or not it succeeded; other types
        // keep their last reported progress.
        if (contentInformation.getContentType() == Content.CALENDAR) {
            contentInformation.updateRestoreProgress(100f);
        }

        TransferLog.d(contentInformation.getContentType() + ": " + wasSuccess);

        if (wasSuccess) {
            mListener.onContentProviderImportDone(contentInformation);
        } else {
            mListener.onContentProviderImportFailed(contentInformation);
        }

    }

    @Override
    public void onImportStarted(Integer contentId) {
        updateRestoreProgressAndNotify(contentId, START_RESTORE_PROGRESS);
    }

    @Override
    public void updateProgress(Integer contentId, float percentage) {
        updateRestoreProgressAndNotify(contentId, percentage);
    }

    /**
     * All three importers get the content id, the extraction file's IV and path and the same false
     * flag. Ids other than these three yield null.
     */
    private ContentProviderBaseImporter getImporter(ContentInformation contentInformation, Encryption encryption) {
        int id = contentInformation.getContentType().getID();
        FileInformation fileInformation = contentInformation.getExtractionInfo();
        ContentProviderBaseImporter importer;
        switch (id) {
            case XTConstants.CONTENT_ID_CONTACTS: // contacts
                importer = new ContactsImporter(id, mContext, encryption,
                        fileInformation.getIV(), fileInformation.getPath(), false);
                break;
            case XTConstants.CONTENT_ID_CALENDAR: // calendar
                importer =  new CalendarImporter(id, mContext, encryption,
                        fileInformation.getIV(), fileInformation.getPath(), false);
                break;
            case XTConstants.CONTENT_ID_CONVERSATIONS: // messages
                ConversationImporter conversationImporter = new ConversationImporter(id, mContext,
                        encryption, fileInformation.getIV(), fileInformation.getPath(), false);
                // The attachment file is set only when the content has attachment information, and
                // it is always marked as not compressed.
                if (contentInformation.getAttachmentInfo() != null) {
                    conversationImporter.setAttachment(
                            new File(contentInformation.getAttachmentInfo().getPath()));
                    conversationImporter.setIsAttachmentCompressed(false);
                }

                importer = conversationImporter;
                break;
            default:
                importer = null;
        }

        return importer;
    }

    /**
     * The progress is stored on the information before the remaining-time estimate is refreshed
     * and the listener is called, so the listener receives information that already carries the
     * new value.
     */
    private void updateRestoreProgressAndNotify(Integer contentId, float percentage) {
        ContentInformation contentInformation = contentInformationMap.get(contentId);
        contentInformation.updateRestoreProgress(percentage);
        RestoreProgressManager.getInstance().updateRemainingRestoreTime();
        mListener.onRestoreProgressChanged(contentInformation);
        TransferLog.d("restore progress: " + percentage + "%");
    }
}
