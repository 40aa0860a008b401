/*
 * Carries values from the old device that are needed early in a transfer: a transfer version
 * string, available storage, an Encryption object and an int app-list value, all fixed by the
 * constructor. Only the build brand is set later, and it stays null until setBuildBrand is called.
 */
package com.velnenor.xperiatransfermobile2.content.file;

import com.velnenor.xperiatransfermobile2.content.encryption.Encryption;

/**
 * General info from the old device that should be available early in the process.
 *
 */
public class InitialDataInfo {

    private String transferVersion;

    private long availableStorage;

    private Encryption encryption;

    private int appList;

    private String buildBrand;

    public InitialDataInfo(String transferVersion, long availableStorage, Encryption encryption, int appList) {
        this.transferVersion = transferVersion;
        this.availableStorage = availableStorage;
        this.encryption = encryption;
        this.appList = appList;
    }

    public int getAppList() {
        return appList;
    }

    public long getAvailableStorage() {
        return availableStorage;
    }

    public String getBuildBrand() {
        return buildBrand;
    }

    public Encryption getEncryption() {
        return encryption;
    }

    public String getTransferVersion() {
        return transferVersion;
    }

    public void setBuildBrand(String brand) {
        buildBrand = brand;
    }
}
