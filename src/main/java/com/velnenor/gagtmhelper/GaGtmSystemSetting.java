package com.velnenor.gagtmhelper;

import android.content.Context;
import android.util.Log;

/**
 * The device-wide setting that allows sending usage information (Google Analytics, crash reports)
 * to the maker. The platform keeps it in a system property.
 */
public final class GaGtmSystemSetting {

    private static final String TAG = "GaGtmSystemSetting";

    /**
     * System property set by the platform when the user allows usage information to be sent.
     */
    private static final String PROPERTY_SOMC_GA_ENABLED = "persist.sys.somc.ga_enabled";

    private GaGtmSystemSetting() {
    }

    /**
     * Checks whether the user allowed usage information on this device. A device without the
     * setting (any other make) counts as not allowed. Never throws.
     *
     * @param context any context of the app
     * @return true if the property is "1" or "true"
     */
    public static boolean isSomcGaEnabled(Context context) {
        try {
            // Comparing from the literals makes a null value count as off. So do an absent or
            // empty property and any other text.
            String value = SystemPropertiesProxy.get(context, PROPERTY_SOMC_GA_ENABLED);
            boolean enabled = "1".equals(value) || "true".equalsIgnoreCase(value);
            // The value is logged only when GaGtmLog.isEnabled() is true.
            if (GaGtmLog.isEnabled()) {
                Log.d(TAG, "isSomcGaEnabled = " + enabled);
            }
            return enabled;
        } catch (RuntimeException e) {
            // The proxy catches the reflection errors; anything else (no context, a refused read)
            // also means the setting cannot be seen.
            Log.w(TAG, "Could not read " + PROPERTY_SOMC_GA_ENABLED + ": " + e);
            return false;
        }
    }
}
