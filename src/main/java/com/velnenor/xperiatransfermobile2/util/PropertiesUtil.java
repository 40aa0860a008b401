package com.velnenor.xperiatransfermobile2.util;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Holds the build's private configuration: signing certificates, server addresses and keys,
 * tracking ids. The values are read from the properties asset {@link #PROPERTIES_ASSET} that a
 * release build packages; a build without it has no such values, and every property reads as an
 * empty string.
 */
public class PropertiesUtil {

    /**
     * Asset in java.util.Properties format that holds the values, by key ("property_N").
     */
    private static final String PROPERTIES_ASSET = "app.properties";

    private static PropertiesUtil sInstance;

    /**
     * Loaded on the first lookup, since that is the first time a context is at hand.
     */
    private Properties mProperties;

    private PropertiesUtil() {
    }

    public static synchronized PropertiesUtil getInstance() {
        if (sInstance == null) {
            sInstance = new PropertiesUtil();
        }
        return sInstance;
    }

    /**
     * Returns a property of the build's configuration.
     *
     * @param key     the property key
     * @param context any context of the app, to read the asset with
     * @return the value, or an empty string when the build has none
     */
    public synchronized String getProperty(String key, Context context) {
        // Loaded once per process. A missing or unreadable asset still leaves an empty Properties
        // here, so loading is not retried and every key reads as "" from then on.
        if (mProperties == null) {
            mProperties = load(context);
        }
        // A missing key gives "" rather than null, so callers cannot tell an absent key from an
        // empty value.
        return mProperties.getProperty(key, "");
    }

    private static Properties load(Context context) {
        Properties properties = new Properties();
        // The stream is closed even when load throws.
        try (InputStream in = context.getAssets().open(PROPERTIES_ASSET)) {
            properties.load(in);
        } catch (FileNotFoundException e) {
            TransferLog.d(PROPERTIES_ASSET + " is not part of this build");
        } catch (IOException e) {
            TransferLog.e("Could not read " + PROPERTIES_ASSET, e);
        }
        return properties;
    }
}
