package com.velnenor.xperiatransfermobile2.content;

import java.util.ArrayList;
import java.util.List;

/**
 * Content information object for the content that can be divided into smaller chunks
 */
public class ContentChunkInformation extends ContentInformation {

    /**
     * The number of chunks of resources to transfer.
     */
    private int mChunkCount;

    /**
     * The number of attachments to the chunks.
     */
    private int mChunkAttachmentCount;

    /**
     * The names of the chunks.
     */
    private List<String> mChunkFileNames = new ArrayList<String>();

    /**
     * Create new chunk information object
     *
     * @param content
     *            Content instance that holds the information
     * @param chunkCount
     *            chunk count for this content
     * @param attachmentCount
     *            number of attachments
     * @param totalFileSize
     *            the content total file size
     */
    public ContentChunkInformation(Content content, int chunkCount, int attachmentCount,
            long totalFileSize) {
        super(content);
        mChunkCount = chunkCount;
        mChunkAttachmentCount = attachmentCount;
        // The total size is set in the constructor that takes counts; the content-only constructor
        // leaves it at whatever the superclass gives it, and it can then be grown with
        // increaseTotalFileSize.
        mTotalFileSize = totalFileSize;
    }

    /**
     * Create new chunk information object without counts
     *
     * @param content
     *            Content instance that holds the information
     */
    public ContentChunkInformation(Content content) {
        super(content);
    }

    /**
     * Getter for mChunkAttachmentCount
     *
     * @return the number of chunk attachments
     */
    public int getChunkAttachmentCount() {
        return mChunkAttachmentCount;
    }

    /**
     * Getter for mChunkCount
     *
     * @return the number of chunks
     */
    public int getChunkCount() {
        return mChunkCount;
    }

    /**
     * Gets the names of the chunks
     *
     * @return the names of the chunk files
     */
    public List<String> getContentChunkNames() {
        // The live list is returned, not a copy, so callers add chunk names to this object
        // directly.
        return mChunkFileNames;
    }

    /**
     * Setter for mChunkAttachmentCount
     *
     * @param chunkAttachmentCount
     *            the number of chunk attachments
     */
    public void setChunkAttachmentCount(int chunkAttachmentCount) {
        mChunkAttachmentCount = chunkAttachmentCount;
    }

    /**
     * Setter for mChunkCount
     *
     * @param chunkCount
     *            the number of chunks
     */
    public void setChunkCount(int chunkCount) {
        mChunkCount = chunkCount;
    }

    public String getContentName() {
        // This gives the enum constant name of the content type, not a display name, so it stays
        // the same whatever the language.
        return mContentType.name();
    }

    public void increaseTotalFileSize(long size) {
        // Sizes are added with no check on the sign or for overflow, so a negative size lowers the
        // total. Calling this twice with the same file counts that file twice.
        mTotalFileSize += size;
    }
}
