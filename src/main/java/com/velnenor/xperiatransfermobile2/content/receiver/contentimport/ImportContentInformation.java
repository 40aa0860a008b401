package com.velnenor.xperiatransfermobile2.content.receiver.contentimport;

import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.content.file.FileInformation;
import com.velnenor.xperiatransfermobile2.content.file.MergeInformation;

/**
 * ContentInformation wrapper. Contains ContentInformation and all required additional information to perform
 * restore operations
 *
 */
public class ImportContentInformation {

    /**
     * Set only for a backup operation; null otherwise.
     */
    private FileInformation mBackup;

    /**
     * Set only for a merge operation; null otherwise.
     */
    private MergeInformation mMerge;

    private ContentInformation mMainContentInformation;

    /**
     * Set only for a merge operation; null otherwise.
     */
    private ContentInformation mAdditionalContentInfo;

    public ImportContentInformation(ContentInformation contentInformation){
        mMainContentInformation = contentInformation;
    }

    /**
     * Method for getting additional content info
     * @return content information if operation is merge, null otherwise
     */
    public ContentInformation getAdditionalContentInformation() {
        return mAdditionalContentInfo;
    }

    /**
     * Method for getting attachment info
     * @return file info
     */
    public FileInformation getAttachmentInfo(){
        // Delegates to the main content, so the attachment always belongs to the main content
        // information.
        return mMainContentInformation.getAttachmentInfo();
    }

    /**
     * Method for getting backup info
     * @return backup info if operation is backup
     */
    public FileInformation getBackupInfo(){
        return mBackup;
    }

    /**
     * Method for getting content type
     * @param getMainContentInfo true it want to get main content, false if additional
     * @return content type of the main or the additional content information
     */
    public Content getContentType(boolean getMainContentInfo){
        // With false, this throws a NullPointerException unless updateAdditionalContentInformation
        // has been called with a non-null value first.
        return getMainContentInfo ? mMainContentInformation.getContentType() : mAdditionalContentInfo.getContentType();
    }

    /**
     * Method for getting content information
     * @return content information
     */
    public ContentInformation getMainContentInformation(){
        return mMainContentInformation;
    }

    /**
     * Method for getting merge info
     * @return merge info if operation is merge
     */
    public MergeInformation getMergeInfo(){
        return mMerge;
    }


    /**
     * Method for updating additional content
     */
    public void updateAdditionalContentInformation(ContentInformation contentInfo){
        mAdditionalContentInfo = contentInfo;
    }

    /**
     * Method for updating back up info
     */
    public void updateBackupInfo(FileInformation info){
        mBackup = info;
    }

    /**
     * Method for updating merging info
     */
    public void updateMergeInfo(MergeInformation info){
        mMerge = info;
    }

}
