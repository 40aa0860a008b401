/*
 * Lookups for per-content-type item handlers and list fragments. Both methods log a debug message
 * naming the content and return null for every input, so callers must handle a null result.
 */
package com.velnenor.xperiatransfermobile2.ui.custom;

import android.content.Context;

import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.ContentItemHandler;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

public class ContentItemFactory {

    public static ContentItemHandler
    getContentHandler(final Context context, final Content content) {
        TransferLog.d("No content handler available for " + content);

        return null;
    }

    public static IContentItemListFragment getFragment(final Content content) {
        TransferLog.d("No content handler available for " + content);
        return null;
    }

}
