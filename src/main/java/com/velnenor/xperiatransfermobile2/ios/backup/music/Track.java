/*
 * Holds one track's values (ids, title, artist, location, media kind and size) as a mutable
 * record. The constructor fills every field at once, each field then has its own getter and setter
 * with no checks, and toString joins them into a single line of text.
 */
package com.velnenor.xperiatransfermobile2.ios.backup.music;

public class Track {
    private long mItemId;
    private String mTitle;
    private long mAlbumId;
    private String mPath;
    private String mFileName;
    private String mArtist;
    private int mMediaKind;
    private long mFileSize;

    /**
     * Stores each argument as given, with no validation, so null strings and negative ids or sizes
     * are kept unchanged.
     */
    public Track(long itemId, String title, long albumId, String path, String fileName, String artist, int mediaKind, long fileSize) {
        mItemId = itemId;
        mTitle = title;
        mAlbumId = albumId;
        mPath = path;
        mFileName = fileName;
        mArtist = artist;
        mMediaKind = mediaKind;
        mFileSize = fileSize;
    }

    public long getAlbumId() {
        return mAlbumId;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getFileName() {
        return mFileName;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public long getItemId() {
        return mItemId;
    }

    public int getMediaKind() {
        return mMediaKind;
    }

    public String getPath() {
        return mPath;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setAlbumId(long albumId) {
        mAlbumId = albumId;
    }

    public void setArtist(String artist) {
        mArtist = artist;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
    }

    public void setItemId(long itemId) {
        mItemId = itemId;
    }

    public void setMediaKind(int mediaKind) {
        mMediaKind = mediaKind;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    @Override
    public String toString() {
        // The path and file name are joined with "/". For example, path "Music" with file name
        // "a.mp3" prints "file=Music/a.mp3". A null field prints as "null", and a path ending in
        // "/" yields a doubled separator.
        return "title=" + mTitle + " artist=" + mArtist + " mediaKind=" + mMediaKind
                + " file=" + mPath + "/" + mFileName + " fileSize = " + mFileSize;
    }
}
