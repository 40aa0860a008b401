/*
 * Copies an installed app's APK into a given temporary folder. The copy is named after the
 * package, for example com.example.app.apk. On success, extractApp returns the copy's absolute
 * path paired with its checksum and tells the listener the package was backed up. It returns null
 * when no folder is given or the copy fails.
 */
package com.velnenor.libxtadditionals.apps;

import android.content.pm.ApplicationInfo;

import com.velnenor.libxtadditionals.LibFileUtil;

import java.io.File;
import java.util.AbstractMap;
import java.util.Map;

/**
 * The ApkExtractor will extract the application APKs and save a temporary copy in the temp dir.
 */
@SuppressWarnings("unused")
public class ApkExtractor extends ApplicationExtractorBase {

    public static final String APK_EXTENSION = "apk";

    /**
     * Temporary folder names; the base class builds its SD card output path under
     * TEMP_FOLDER_NAME.
     */
    public static final String TEMP_FOLDER_NAME = "XperiaTransferTemp";
    public static final String EXTRACTED_APPS_TEMP_FOLDER_NAME = "ExtractedAppsTemp";

    protected Map.Entry<String, Long> extractApp(final ApplicationInfo applicationInfo,
                                                 final ApplicationExtractionListener applicationExtractionListener,
                                                 final String extractedAppsTemp) {
        // Copy the apk into the given temp dir
        final Map.Entry<String, Long> extractedApk;

        // A null folder means nothing is copied and the listener is not called.
        if (extractedAppsTemp != null) {
            final File destinationFolder = new File(extractedAppsTemp);
            final File sourceFile = new File(applicationInfo.publicSourceDir);
            final File destinationFile = new File(destinationFolder, applicationInfo.packageName
                    + "." + APK_EXTENSION);
            LibFileUtil.createFile(destinationFile);

            if (LibFileUtil.copyFile(sourceFile, destinationFile)) {
                extractedApk = new AbstractMap.SimpleEntry<String, Long>(destinationFile.getAbsolutePath(),
                                                                         LibFileUtil.getChecksum(destinationFile));
                applicationExtractionListener.onBackupPackage(applicationInfo.packageName);
            } else {
                // A failed copy removes the destination file created above, so no partial APK is
                // left behind.
                destinationFile.delete();
                extractedApk = null;
            }
        } else {
            extractedApk = null;
        }

        return extractedApk;
    }

}
