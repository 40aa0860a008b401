package com.velnenor.libxtadditionals.connectivity;

import android.content.Context;

import com.velnenor.libxtadditionals.LibFileUtil;
import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.backupmanager.BackupRestoreParameters;
import com.velnenor.libxtadditionals.backupmanager.Backuper;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;

import java.io.File;
import java.security.SecureRandom;

/**
 * Extracts the saved Wi-Fi networks into wifi.xml. The networks are taken from a full backup of
 * the settings provider's package, which the base class reads as its backup source. The backup
 * needs the BACKUP permission of a system app.
 */
public class WifiExtractor extends ContentExtractor {

    private static final String BACKUP_FILE_PREFIX = "wifi";

    private static final String BACKUP_FILE_SUFFIX = "backup";

    /** Length of the random key the temporary backup is encrypted with. */
    private static final int BACKUP_KEY_LENGTH = 16;

    public WifiExtractor() {
        super(ContentType.WifiNetworks);
    }

    /**
     * Backs up the settings provider to a temporary file, extracts the networks from it and
     * deletes the file.
     *
     * @param context the context the backup is made with
     * @return the result of the extraction; ERROR when the backup could not be made
     */
    @Override
    public Result extractContent(Context context) {
        // Each extraction gets a fresh key. The same key is handed to the base class below so it
        // can read the backup.
        byte[] backupKey = new byte[BACKUP_KEY_LENGTH];
        new SecureRandom().nextBytes(backupKey);
        // The settings provider keeps its data in a key-value backup agent.
        BackupRestoreParameters parameters = new BackupRestoreParameters.ParameterBuilder(backupKey)
                .addPackageNames(getBackupPackage(ContentType.WifiNetworks))
                .doIncludeKeyValue(true)
                .build();
        File backupFile = LibFileUtil.createTempFile(context, BACKUP_FILE_PREFIX, BACKUP_FILE_SUFFIX);
        try {
            // A null result counts as a failed backup, and nothing is extracted.
            if (Backuper.doBackup(context, parameters, backupFile, null) == null) {
                LibLog.e("Backup of the Wi-Fi settings failed");
                Result result = new Result();
                result.result = Result.ERROR;
                return result;
            }
            // The base class reads from this file with this key, so both must be set before
            // super.extractContent runs.
            setBackupSource(backupFile.getAbsolutePath(), parameters.getEncryptionPasswordBytes());
            return super.extractContent(context);
        } finally {
            // This runs only after the base class has returned, so the backup has been fully read
            // by then. It also runs on failure and on exceptions.
            if (backupFile.exists() && !backupFile.delete()) {
                LibLog.w("Could not delete the Wi-Fi backup file");
            }
        }
    }
}
