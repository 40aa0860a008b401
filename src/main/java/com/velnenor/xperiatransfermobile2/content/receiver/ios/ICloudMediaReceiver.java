/*
 * Prepares iCloud media for download; nothing is fetched here. A destination folder is chosen for
 * the directory type and created. Each item already in the holder is then given a unique target
 * file and a flag saying whether it already exists on the device. Picture items are also recorded
 * as imported photos.
 */
package com.velnenor.xperiatransfermobile2.content.receiver.ios;

import android.content.Context;
import android.os.Environment;
import android.util.Pair;

import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.TransferredContent;
import com.velnenor.xperiatransfermobile2.util.FileUtil;
import com.velnenor.xperiatransfermobile2.util.StorageUtils;

import java.io.File;
import java.util.List;

/**
 * Receives files from a ICloudMedia object
 */
public class ICloudMediaReceiver {

    public static void prepareMediaTransferToSession(Context context,
                                                     String environmentDirectoryType,
                                                     ICloudMediaHolder iCloudMediaHolder) {
        File folder;
        // Only the Environment.DIRECTORY_DOCUMENTS constant itself selects the document folder.
        // Any other type asks StorageUtils for a public media directory, passing the holder's
        // total size.
        if (environmentDirectoryType == Environment.DIRECTORY_DOCUMENTS) {
            folder = StorageUtils.getDocumentFolder();
        } else {
            folder = StorageUtils.getMediaStoragePublicDirectory(context,
                    environmentDirectoryType,
                    iCloudMediaHolder.getTotalSize());
        }
        folder.mkdirs();
        List<ICloudMediaItem> iCloudMediaItems = iCloudMediaHolder.getICloudMediaItems();
        for (ICloudMediaItem iCloudMediaItem : iCloudMediaItems) {
            // FileUtil.uniqueFile gets the folder, the item's name and its size. The returned File
            // becomes the item's target, and the Boolean becomes its exists-on-target flag.
            Pair<File, Boolean> uniqueFile = FileUtil.uniqueFile(folder,
                    iCloudMediaItem.getFileName(), iCloudMediaItem.getFileSize());
            String targetPath = uniqueFile.first.getPath();

            iCloudMediaItem.setTargetFile(uniqueFile.first);
            iCloudMediaItem.setExistsOnTarget(uniqueFile.second);

            // The photo entry is inserted with the target path even when the item was flagged as
            // already present.
            if (Environment.DIRECTORY_PICTURES.equals(environmentDirectoryType)) {
                TransferredContent.INSTANCE.insertImportedContent(Content.PHOTOS, targetPath);
            }
        }
    }
}
