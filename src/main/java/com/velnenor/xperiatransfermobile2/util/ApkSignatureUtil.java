package com.velnenor.xperiatransfermobile2.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

/**
 * Utility class for checking the APK signature.
 * The result is cached after the first lookup.
 */
public class ApkSignatureUtil {

    /**
     * Cached for the life of the process once computed, including the UNKNOWN result. The field is
     * not synchronized, so concurrent first calls may each compute it.
     */
    private static Signatures sCachedSignature;

    /**
     * Compares the app's signatures with the ones stored in the properties.
     *
     * @param context Application context.
     * @return once of the Signatures.
     */
    public static Signatures getSignature(Context context) {
        // A cache hit skips the package lookup entirely.
        if (sCachedSignature != null) {
            return sCachedSignature;
        }

        PropertiesUtil props = PropertiesUtil.getInstance();
        // Stays UNKNOWN if the package lookup fails.
        Signatures signature = Signatures.UNKNOWN;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(
                    context.getApplicationInfo().packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = pinfo.signatures;

            // Every signature must match one of the three known ones. The first unknown signature
            // sets UNKNOWN and stops the loop. Otherwise the last signature checked decides the
            // result.
            for (Signature sig : signatures) {
                // Each comparison builds the Signature from a properties value. The order of
                // checks decides which type wins if the values overlap.
                if (sig.equals(new Signature(props.getProperty("property_11", context)))) {
                    signature = Signatures.SOMC_PLATFORM_LIVE;
                } else if (sig.equals(new Signature(props.getProperty("property_10", context)))) {
                    signature = Signatures.SOMC_PLATFORM_TEST;
                } else if (sig.equals(new Signature(props.getProperty("property_12", context)))) {
                    signature = Signatures.ANDROID_PLATFORM_TEST;
                } else {
                    signature = Signatures.UNKNOWN;
                    break;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            TransferLog.d("Could not find package");
        }

        TransferLog.v("Apk signature = " + signature);

        // Cached even after a failed lookup, so a later call never retries.
        sCachedSignature = signature;

        return signature;
    }

    /**
     * Checks if the application is development/test signed.
     *
     * @param context Application context.
     * @return True if the application is development signed.
     */
    public static boolean isDevelopmentSigned(Context context) {
        Signatures signature = getSignature(context);
        // Both test signature kinds count as development signing. The live signature does not.
        boolean isDevelopment = signature == Signatures.SOMC_PLATFORM_TEST
                || signature == Signatures.ANDROID_PLATFORM_TEST;
        return isDevelopment;
    }

    /**
     * Checks if the application is Sony Xperia signed or not.
     *
     * @param context Application context.
     * @return True if the application is Sony Xperia signed.
     */
    public static boolean isSonyXperiaSigned(Context context) {
        Signatures signature = getSignature(context);
        boolean isSonyXperiaSigned = signature == Signatures.SOMC_PLATFORM_LIVE
                || signature == Signatures.SOMC_PLATFORM_TEST;
        return isSonyXperiaSigned;
    }

    /**
     * Checks if the application is Sony Xperia live signed or not.
     *
     * @param context Application context.
     * @return True if the application is Sony Xperia live signed
     */
    public static boolean isSonyXperiaSignedLive(Context context) {
        Signatures signature = getSignature(context);
        boolean isSonyXperiaSigned = signature == Signatures.SOMC_PLATFORM_LIVE;
        return isSonyXperiaSigned;
    }

    /**
     * Checks if the application is signed with a known signature.
     *
     * @param context Application context.
     * @return True if the application is not modified.
     */
    public static boolean isUnModified(Context context) {
        Signatures signature = getSignature(context);
        boolean mod;
        // Any of the three known signatures counts as unmodified. Only UNKNOWN returns false.
        if (signature != Signatures.UNKNOWN) {
            mod = true;
        } else {
            mod = false;
        }
        return mod;
    }
}
