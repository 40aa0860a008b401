package com.velnenor.libxtadditionals;

/**
 * Utilities for transfer specific information.
 */
public class TransferUtils {

    /** Enum for phone models */
    public enum TransferType {
        /**
         * The source of a transfer; ANDROID is the default until setTransferType is called.
         */
        IPHONE, WINDOWS_PHONE, ANDROID, SDCARD
    }

    /** Defines the type of the current transfer */
    private static TransferType sTransferType = TransferType.ANDROID;

    public static TransferType getTransferType() {
        return sTransferType;
    }

    /** Check if transfer is from an android device */
    public static boolean isAndroidTransfer() {
        return sTransferType == TransferType.ANDROID;
    }

    /** Checks if transfer is from an iPhone device */
    public static boolean isIPhoneTransfer() {
        return sTransferType == TransferType.IPHONE;
    }

    /** Checks if transferring via sd card and is SDCARD */
    public static boolean isSdCardTransfer() {
        return sTransferType == TransferType.SDCARD;
    }

    /** Checks if transfer is from a windows device */
    public static boolean isWindowsPhoneTransfer() {
        return sTransferType == TransferType.WINDOWS_PHONE;
    }

    /**
     * Shared static state: every caller sees the new type after this call, with no
     * synchronization.
     */
    public static void setTransferType(TransferType transferType) {
        sTransferType = transferType;
    }

}
