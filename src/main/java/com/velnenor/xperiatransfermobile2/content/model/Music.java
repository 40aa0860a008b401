package com.velnenor.xperiatransfermobile2.content.model;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

/**
 * Represents a music files from the device
 *
 */
public class Music implements Comparable<Music> {

    private final String mMusicFilePath;

    private String mTitle;

    private String mArtist;

    /**
     * Creates a music object
     *
     * @param context the context
     * @param musicFilePath path to the music file
     */
    public Music(Context context, String musicFilePath) {
        // Each field is set exactly once in this constructor, so the path is kept even when
        // reading the metadata fails.
        mMusicFilePath = musicFilePath;
        MediaMetadataRetriever mr = new MediaMetadataRetriever();
        try {
            // A missing, unreadable or corrupt file makes setDataSource throw a RuntimeException;
            // the catch leaves the title and artist null, and the fallbacks below fill them in.
            mr.setDataSource(mMusicFilePath);
            mTitle = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            mArtist = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        } catch(RuntimeException e) {
            TransferLog.secureLog(
                    Log.WARN, "Music file is corrupted or path is invalid: " + mMusicFilePath);
        } finally {
            // release() is wrapped in its own try so that a failure while releasing cannot escape
            // the constructor after the metadata has already been read.
            try {
                mr.release();
            } catch(Exception ignored) {
            }
        }

        // After this point the title and artist are never null, which compareTo and any callers
        // depend on.
        if (mTitle == null) {
            mTitle = context.getResources().getString(R.string.music_unknown_title);
        }

        if (mArtist == null) {
            mArtist = context.getResources().getString(R.string.music_unknown_artist);
        }
    }


    /**
     * Orders by title only, so two different files with the same title compare as 0.
     */
    @Override
    public int compareTo(Music another) {
        return mTitle.compareTo(another.getTitle());
    }

    /**
     * Method for getting music artist
     *
     * @return music artist
     */
    public String getArtist() {
        return mArtist;
    }

    /**
     * Method for getting music file path
     *
     * @return path to the music file
     */
    public String getMusicFilePath() {
        return mMusicFilePath;
    }

    /**
     * Method for getting music title
     *
     * @return music title
     */
    public String getTitle() {
        return mTitle;
    }
}
