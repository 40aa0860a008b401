package com.velnenor.libxtadditionals.backupmanager;

import com.velnenor.libxtadditionals.Encryption;

import java.nio.charset.Charset;

/**
 * Contains parameters for backup and restore operations. Use a {@link ParameterBuilder} in order to
 * instantiate the parameters.
 */
public class BackupRestoreParameters {

    /**
     * A builder for building the correct parameters for the backup or restore operation.
     */
    public static class ParameterBuilder {
        private boolean mDoAllApps;
        private boolean mIncludeApks;
        private boolean mIncludeObbs;
        private boolean mIncludeShared;
        private boolean mIncludeSystemApps;
        private String[] mPackageNames;
        private final String mEncryptionPassword;
        private String mCurrentPassword;
        private boolean mDoCompress;
        private boolean mIncludeWidgets;
        private boolean mIncludeKeyValue;

        /**
         * Creates a {@link ParameterBuilder} for getting {@link BackupRestoreParameters}.
         *
         * @param encPassword The password in bytes that will be used to encrypt the backup data.
         */
        public ParameterBuilder(byte[] encPassword) {
            super();
            // The raw bytes are turned into a string by Encryption once, here, so later changes to
            // the caller's array do not reach the built parameters.
            mEncryptionPassword = Encryption.getEncryptionPassword(encPassword);
        }

        /**
         * @param packageNames the package names of the apps to include
         * @return This builder instance
         */
        public ParameterBuilder addPackageNames(String... packageNames) {
            // The varargs array is kept as given, not copied, and a second call replaces the
            // earlier names rather than adding to them. Never calling this leaves the names null.
            this.mPackageNames = packageNames;
            return this;
        }

        /**
         * Builds the parameters.
         *
         * @return The parameters that can be sent into the {@link Backuper} methods
         */
        public BackupRestoreParameters build() {
            // Each build takes a snapshot of the current settings, so one builder can produce
            // several parameter objects that differ in later setter calls.
            return new BackupRestoreParameters(this);
        }

        /**
         * Sets the parameter to make a backup of all installed apps that has API to do it. It is
         * suggested to set the parameter to false and include a set of apps to be backed up.
         *
         * @param doAllApps
         * @return This builder instance
         */
        public ParameterBuilder doAllApps(boolean doAllApps) {
            this.mDoAllApps = doAllApps;
            return this;
        }

        /**
         * Sets the parameter to do the backup compressed. Android 5.0 or later.
         *
         * @param doCompress
         * @return This builder instance
         */
        public ParameterBuilder doCompress(boolean doCompress) {
            this.mDoCompress = doCompress;
            return this;
        }

        /**
         * Sets the parameter if apks are to be included in the backup.
         *
         * @param doApks
         * @return This builder instance
         */
        public ParameterBuilder doIncludeApks(boolean doApks) {
            this.mIncludeApks = doApks;
            return this;
        }

        /**
         * Sets the parameter to do key-value backups. Android 11 or later.
         *
         * @param doKeyValueBackup
         * @return This builder instance
         */
        public ParameterBuilder doIncludeKeyValue(boolean doKeyValueBackup) {
            this.mIncludeKeyValue = doKeyValueBackup;
            return this;
        }

        /**
         * Sets the parameter to include obb files in the backup.
         *
         * @param doObbs
         * @return This builder instance
         */
        public ParameterBuilder doIncludeObbs(boolean doObbs) {
            this.mIncludeObbs = doObbs;
            return this;
        }

        /**
         * Sets the parameter to include shared files in the backup.
         *
         * @param doShared
         * @return This builder instance
         */
        public ParameterBuilder doIncludeShared(boolean doShared) {
            this.mIncludeShared = doShared;
            return this;
        }

        /**
         * Sets the parameter to include a backup of all system applications.
         *
         * @param doSystemApps If it should include system applications
         * @return This builder instance
         */
        public ParameterBuilder doIncludeSystemApps(boolean doSystemApps) {
            this.mIncludeSystemApps = doSystemApps;
            return this;
        }

        /**
         * Adds the parameter to also do backup app widgets. Android 5.0 and later.
         *
         * @param doWidgets If it should include widgets
         * @return This builder instance
         */
        public ParameterBuilder doIncludeWidgets(boolean doWidgets) {
            this.mIncludeWidgets = doWidgets;
            return this;
        }

        /**
         * Sets the current backup password.
         *
         * @param password The password as a string
         * @return This builder instance
         */
        public ParameterBuilder setCurrentPassword(String password) {
            this.mCurrentPassword = password;
            return this;
        }
    }

    /**
     * All flags default to false and all strings to null unless the builder set them; the backup
     * calls pass these values on unchanged.
     */
    private boolean mDoAllApps;
    private boolean mDoCompress;
    private String mCurrentPassword;
    private String mEncryptionPassword;
    private boolean mIncludeApks;
    private boolean mIncludeObbs;
    private boolean mIncludeShared;
    private boolean mIncludeSystemApps;
    private boolean mIncludeWidgets;
    private boolean mIncludeKeyValue;
    private String[] mPackageNames;

    private BackupRestoreParameters(ParameterBuilder builder) {
        // The package array is shared with the builder and the caller, so changing its elements
        // after build also changes these parameters.
        this.mPackageNames = builder.mPackageNames;
        this.mIncludeApks = builder.mIncludeApks;
        this.mIncludeObbs = builder.mIncludeObbs;
        this.mIncludeShared = builder.mIncludeShared;
        this.mDoAllApps = builder.mDoAllApps;
        this.mIncludeSystemApps = builder.mIncludeSystemApps;
        this.mEncryptionPassword = builder.mEncryptionPassword;
        this.mCurrentPassword = builder.mCurrentPassword;
        this.mDoCompress = builder.mDoCompress;
        this.mIncludeWidgets = builder.mIncludeWidgets;
        this.mIncludeKeyValue = builder.mIncludeKeyValue;
    }

    /**
     * @return if a backup of all apss should be done
     */
    public boolean doAllApps() {
        return mDoAllApps;
    }

    /**
     * @return if the backup should be compressed
     */
    public boolean doCompress() {
        return mDoCompress;
    }

    /**
     * @return if the backup should do key-value backups
     */
    public boolean includeKeyValue() {
        return mIncludeKeyValue;
    }

    /**
     * @return the current backup password
     */
    public String getCurrentPassword() {
        return mCurrentPassword;
    }

    /**
     * @return the encryption password
     */
    public String getEncryptionPassword() {
        return mEncryptionPassword;
    }

    /**
     * @return the encryption password as a byte array formatted by a utf-8 charset
     */
    public byte[] getEncryptionPasswordBytes() {
        // A null encryption password stays null here and is not turned into an empty array, so
        // callers can tell "no password" apart from "empty password".
        if (mEncryptionPassword == null) {
            return null;
        }
        // UTF-8 is fixed so the bytes do not depend on the device's default charset; for example
        // "é" becomes two bytes, 0xC3 0xA9.
        return mEncryptionPassword.getBytes(Charset.forName("UTF-8"));
    }

    /**
     * @return the package names of the apps which are to be included in the backup
     */
    public String[] getPackageNames() {
        // Returns the stored array itself, which may be null when no names were added.
        return mPackageNames;
    }

    /**
     * @return if apks should be included in the backup
     */
    public boolean includeApks() {
        return mIncludeApks;
    }

    /**
     * @return if obb files should be included in the backup
     */
    public boolean includeObbs() {
        return mIncludeObbs;
    }

    /**
     * @return if files from shared storage should be included in the backup
     */
    public boolean includeShared() {
        return mIncludeShared;
    }

    /**
     * @return if system applications should be included in the backup
     */
    public boolean includeSystemApps() {
        return this.mIncludeSystemApps;
    }

    /**
     * @return if app widgets should be backed up
     */
    public boolean includeWidgets() {
        return this.mIncludeWidgets;
    }
}
