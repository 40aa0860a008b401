/*
 * Callback that reports how many bytes have been transferred for a content type.
 */
package com.velnenor.xperiatransfermobile2.ui.receiver.ios;

import com.velnenor.xperiatransfermobile2.content.Content;

public interface IOSContentProgressListener {

    public void onContentProgress(Content content, long bytesTransferred);
}
