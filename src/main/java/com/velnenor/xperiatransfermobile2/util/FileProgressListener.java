package com.velnenor.xperiatransfermobile2.util;

import com.velnenor.xperiatransfermobile2.content.ContentInformation;

/**
 * Interface to be implemented when listening for file progress update.
 */
public interface FileProgressListener {

    /**
     * Called once per progress update of a single file.
     */
    void onFileProgressUpdate(ContentInformation fileInformation);
}
