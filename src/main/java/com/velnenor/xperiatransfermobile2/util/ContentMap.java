package com.velnenor.xperiatransfermobile2.util;

import com.velnenor.xperiatransfer.libxt.ContentExtractor;
import com.velnenor.xperiatransfer.libxt.ContentMerger;
import com.velnenor.xperiatransfer.libxt.IPhoneContentMerger;
import com.velnenor.xperiatransfermobile2.content.Content;

/**
 * A helper class to map content type between application and libxt related objects.
 */
public class ContentMap {

    /**
     * Returns the corresponding content type for extraction.
     *
     * @param content The content to get the type for.
     * @return The {@link com.velnenor.xperiatransfer.libxt.ContentExtractor.ContentType}.
     */
    public static ContentExtractor.ContentType getExtractionContentType(Content content) {
        // Types with no libxt extraction equivalent fall through the switch and return null, so
        // callers must check for it.
        ContentExtractor.ContentType contentType = null;
        switch (content) {
            case CALENDAR:
                contentType = ContentExtractor.ContentType.Calendar;
                break;
            case SETTINGS:
                contentType = ContentExtractor.ContentType.Settings;
                break;
            case WIFI_NETWORKS:
                contentType = ContentExtractor.ContentType.WifiNetworks;
                break;
            case CALL_LOG:
                contentType = ContentExtractor.ContentType.CallLog;
                break;
            case CONTACTS:
                contentType = ContentExtractor.ContentType.Contacts;
                break;
            case CONVERSATIONS:
                contentType = ContentExtractor.ContentType.Messages;
                break;
        }
        return contentType;
    }

    /**
     * Returns the corresponding content type for merging.
     *
     * @param content The content to get the type for.
     * @return The {@link com.velnenor.xperiatransfer.libxt.ContentMerger.ContentType}.
     */
    public static ContentMerger.ContentType getMergeContentType(Content content) {
        // Content without a merge equivalent returns null.
        ContentMerger.ContentType contentType = null;
        switch (content) {
            case CALENDAR:
                contentType = ContentMerger.ContentType.Calendar;
                break;
            case SETTINGS:
                contentType = ContentMerger.ContentType.Settings;
                break;
            case WIFI_NETWORKS:
                contentType = ContentMerger.ContentType.WifiNetworks;
                break;
            case CALL_LOG:
                contentType = ContentMerger.ContentType.CallLog;
                break;
            case CONTACTS:
                contentType = ContentMerger.ContentType.Contacts;
                break;
            case CONVERSATIONS:
                contentType = ContentMerger.ContentType.Messages;
                break;
        }
        return contentType;
    }

    /**
     * Returns the corresponding content type for merging Iphones.
     *
     * @param content The content to get the type for.
     * @return The {@link com.velnenor.xperiatransfer.libxt.IPhoneContentMerger.ContentType}.
     */
    public static IPhoneContentMerger.ContentType getMergeContentTypeIphone(Content content) {
        // The iPhone mapping has no settings or Wi-Fi entries. Instead it adds
        // CONTACTS_AND_CALL_LOG, and anything else returns null.
        IPhoneContentMerger.ContentType contentType = null;
        switch (content) {
            case CALENDAR:
                contentType = IPhoneContentMerger.ContentType.Calendar;
                break;
            case CALL_LOG:
                contentType = IPhoneContentMerger.ContentType.CallLog;
                break;
            case CONTACTS:
                contentType = IPhoneContentMerger.ContentType.Contacts;
                break;
            case CONVERSATIONS:
                contentType = IPhoneContentMerger.ContentType.Messages;
                break;
            case CONTACTS_AND_CALL_LOG:
                contentType = IPhoneContentMerger.ContentType.ContactsAndCallLog;
                break;
        }
        return contentType;
    }


    /**
     * Gets the package name for a content.
     * @param content The content.
     * @param isFromIphone True if Iphone.
     * @return The package name.
     */
    public static String getPackageName(Content content, boolean isFromIphone) {
        // The merge type may be null for unmapped content, and the result then depends on how
        // libxt treats a null type.
        return isFromIphone ? IPhoneContentMerger.getBackupPackage(
                getMergeContentTypeIphone(content))
                : ContentMerger.getBackupPackage(getMergeContentType(content));
    }
}
