package com.velnenor.xperiatransfermobile2.content;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.velnenor.xperiatransfer.libxt.MergedContact;
import com.velnenor.xperiatransfer.libxt.MergedMessage;
import com.velnenor.xperiatransfermobile2.content.model.Music;
import com.velnenor.xperiatransfermobile2.content.model.Photo;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.FileUtil;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Class used when showing results right after a transfer. Used for collecting the imported
 * contacts and messages, along with an imported music file and some photos.
 */
public enum TransferredContent {
    /**
     * A single shared instance holds the results of the most recent transfer.
     */
    INSTANCE;

    /**
     * The photo list built for display is capped at this many entries.
     */
    private static final int PHOTOS_TO_SHOW = 5;

    private List<String> mImportedPhotoPaths;

    private List<String> mImportedMusicPaths;

    private List<MergedContact> mImportedContacts;

    private Music mImportedMusic;

    private List<Photo> mImportedPhotos;

    private MergedMessage mLastImportedMessage;

    TransferredContent() {
        initTransferContentLists();
    }

    private void initTransferContentLists() {
        mImportedPhotoPaths = new ArrayList<String>();
        mImportedMusicPaths = new ArrayList<String>();
        mImportedContacts = new ArrayList<MergedContact>();
        mLastImportedMessage = new MergedMessage();
        mImportedPhotos = new ArrayList<Photo>();
    }

    private void insertImportedMusic(String music) {
        TransferLog.secureLog("inserted music file with path " + music);
        mImportedMusicPaths.add(music);
    }

    private void insertImportedPhoto(String photo) {
        TransferLog.secureLog("inserted photo file with path " + photo);
        mImportedPhotoPaths.add(photo);
    }

    /**
     * Clears transferred contents lists.
     */
    public void clearTransferredContents() {
        if (mImportedMusicPaths != null) {
            mImportedMusicPaths.clear();
        }
        if (mImportedPhotoPaths != null) {
            mImportedPhotoPaths.clear();
        }
        if (mImportedContacts != null) {
            mImportedContacts.clear();
        }
        if (mImportedPhotos != null) {
            mImportedPhotos.clear();
        }
        // This is set to null rather than emptied, so after a clear the getter can return null
        // until messages are inserted again.
        mLastImportedMessage = null;
        // Also clean libxt transferred content
        com.velnenor.libxtadditionals.TransferredContent.clearTransferredContents();
    }

    /**
     * Creates a media object from provided content type.
     *
     * @param context     that should be used
     * @param contentType to be imported
     */
    public void createMediaObject(final Context context, final Content contentType) {

        // The scan touches the file system, so it runs on a background pool thread. Callers
        // reading the music or photos right after this call may see results that are not yet
        // filled in.
        AsyncTask<Void, Void, Void> mediaObjectCreator = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... unused) {
                switch (contentType) {
                    case MUSIC:
                        for (String path : mImportedMusicPaths) {
                            if (FileUtil.isExisting(path)) {
                                mImportedMusic = new Music(context, path);
                                break; //Only the first existing file is used.
                            }
                        }
                        break;

                    case PHOTOS:
                        for (int i = 0; i < mImportedPhotoPaths.size(); i++) {
                            String path = mImportedPhotoPaths.get(i);
                            // HEIC files are skipped on SDK level 26 and below; missing files are
                            // skipped everywhere.
                            if (FileUtil.isExisting(path)
                                    && (!FileUtil.isHeicExtension(path) || DeviceManager.getSdkVersion() > Build.VERSION_CODES.O)) {
                                mImportedPhotos.add(new Photo(path));
                            }
                            // The size is checked after each path, so the loop stops as soon as
                            // the cap is reached. The cap counts photos added across calls,
                            // because the list is not cleared here.
                            if (mImportedPhotos.size() == PHOTOS_TO_SHOW) {
                                break;
                            }
                        }
                        break;

                    default:
                        break;
                }

                return null;
            }
        };

        mediaObjectCreator.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns a list containing the imported contacts.
     *
     * @param context that should be used
     * @return A list of imported merged contacts
     */
    public List<MergedContact> getImportedContacts(Context context) {
        // The source of results depends on the restore mode: the library's copy for content
        // providers, otherwise the local list.
        if (DeviceManager.shouldUseContentProvidersForRestore(context)) {
            return com.velnenor.libxtadditionals.TransferredContent.getImportedContacts();
        } else {
            return mImportedContacts;
        }
    }

    /**
     * Returns the imported music file.
     *
     * @return The imported music file.
     */
    public Music getImportedMusic() {
        return mImportedMusic;
    }

    /**
     * Returns a list of imported photo files.
     *
     * @return A list of imported photo files.
     */
    public List<Photo> getImportedPhotos() {
        return mImportedPhotos;
    }

    /**
     * Returns the last imported message.
     *
     * @param context that should be used
     * @return The last imported message.
     */
    public MergedMessage getLastImportedMessage(Context context) {
        if (DeviceManager.shouldUseContentProvidersForRestore(context)) {
            return com.velnenor.libxtadditionals.TransferredContent.getImportedMessage();
        } else {
            return mLastImportedMessage;
        }
    }

    /**
     * Inserts imported contacts to an internal list.
     *
     * @param contactsMerged A list of all the imported MergedContacts.
     */
    public void insertImportedContacts(ArrayList<MergedContact> contactsMerged) {
        if (contactsMerged != null) {
            // The given list replaces the held one rather than being copied or appended to. A null
            // list leaves the previous contacts in place.
            mImportedContacts = contactsMerged;
            TransferLog.d("inserted merged contacts");
        }
    }

    /**
     * Inserts imported paths to an internal list of music or photo files.
     *
     * @param contentType Determines where to fit the path, in music collection or photo collection
     *                    Only Music and Photos can be handled.
     * @param path        A string path that points to the location of the imported file.
     */
    public void insertImportedContent(Content contentType, String path) {
        // Types other than music and photos are ignored.
        if (contentType.equals(Content.MUSIC)) {
            insertImportedMusic(path);
        }
        if (contentType.equals(Content.PHOTOS)) {
            insertImportedPhoto(path);
        }
    }

    /**
     * Inserts imported message to an internal list.
     *
     * @param messagesMerged A list of all the imported MergedMessages.
     */
    public void insertImportedMessages(ArrayList<MergedMessage> messagesMerged) {
        if (messagesMerged != null && messagesMerged.size() > 0) {
            // Only the first entry is kept, and an empty or null list leaves the previous message
            // in place.
            mLastImportedMessage = messagesMerged.get(0); //We only use the first element.
            TransferLog.d("inserted merged messages");
        }
    }
}
