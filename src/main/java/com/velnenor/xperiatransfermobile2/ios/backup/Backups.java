/*
 * Finds iOS backup folders under a base directory when constructed. Each immediate subdirectory
 * that holds both a Manifest.mbdb and a Manifest.plist file, matched case-insensitively, becomes a
 * Backup; other subdirectories are ignored. Backup holds the folder, its two manifest files and an
 * MBDBParser that callers attach later.
 */
package com.velnenor.xperiatransfermobile2.ios.backup;

import com.velnenor.xperiatransfermobile2.ios.mbdb.MBDBParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Backups {

    private static final String MANIFEST_MBDB = "Manifest.mbdb";

    private static final String MANIFEST_PLIST = "Manifest.plist";

    private static final String STATUS_PLIST = "Status.plist";

    private static final boolean DEBUG = false;

    public class Backup {
        File mBackupDir;
        File mManifestMbdb;
        File mManifestPlist;
        /**
         * Nothing in this class sets the parser; it stays null until setMBDBParser is called.
         */
        MBDBParser mbdbParser;

        public Backup(File backupDir) {
            setBackupDir(backupDir);
        }

        public File getBackupDir() {
            return mBackupDir;
        }

        public MBDBParser getMBDBParser() {
            return mbdbParser;
        }

        public File getManifestMbdb() {
            return mManifestMbdb;
        }

        public File getManifestPlist() {
            return mManifestPlist;
        }

        public void setBackupDir(File backupDir) {
            mBackupDir = backupDir;
        }

        public void setMBDBParser(MBDBParser mbdbParser) {
            this.mbdbParser = mbdbParser;
        }

        public void setManifestMbdb(File manifest) {
            mManifestMbdb = manifest;
        }

        public void setManifestPlist(File file) {
            mManifestPlist = file;
        }
    }

    private List<Backup> mBackups = new ArrayList<Backup>();

    private String mBasePath;

    public Backups(String basePath) {
        mBasePath = basePath;
        // The list is filled during construction, so getBackupDirs already has results right after
        // the constructor returns.
        scan();
    }

    private void addBackup(File backupDir) {
        File[] files = backupDir.listFiles();

        Backup backup = new Backup(backupDir);
        // listFiles returns null on an I/O error, and the null check makes that behave like an
        // empty folder, giving a Backup with no manifests that is then dropped.
        for (int i = 0; files != null && i < files.length; i++) {
            File file = files[i];
            if (!file.isDirectory()) {
                if (MANIFEST_MBDB.equalsIgnoreCase(file.getName())) {
                    backup.setManifestMbdb(file);
                } else if (MANIFEST_PLIST.equalsIgnoreCase(file.getName())) {
                    backup.setManifestPlist(file);
                }
            }
        }

        // A folder with only one of the two manifests is not kept.
        if (backup.getManifestMbdb() != null && backup.getManifestPlist() != null) {
            mBackups.add(backup);
        }
    }

    /**
     * Returns the live list, so changes made by callers show up here.
     */
    public List<Backup> getBackupDirs() {
        return mBackups;
    }

    /**
     * mBackups is not cleared first, so each call appends what it finds to what earlier calls
     * found.
     */
    public void scan() {
        File backupFolder = new File(mBasePath);
        // A missing base path or one that names a plain file yields no backups.
        if (backupFolder.isDirectory()) {
            File[] files = backupFolder.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                File file = files[i];
                if (file.isDirectory()) {
                    addBackup(file);
                }
            }
        }
    }

}
