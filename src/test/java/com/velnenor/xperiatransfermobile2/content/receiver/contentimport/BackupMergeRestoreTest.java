/*
 * Checks the settings extraction and its import on one app. The sender's values are written and
 * extracted, then the same keys are given receiver values before the import, which must return
 * "done". Importing with a copy of the key must bring back the System, Global and Secure values,
 * except the input method. Importing with an unrelated Encryption must leave the receiver's value
 * in place.
 */
package com.velnenor.xperiatransfermobile2.content.receiver.contentimport;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.provider.Settings;

import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.content.ContentJobs;
import com.velnenor.xperiatransfermobile2.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile2.content.sender.extraction.Extractor;
import com.velnenor.xperiatransfermobile2.content.sender.extraction.pim.PimExtractor;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * The receiver's default import chain, Backup, Merge and Restore, with the content that takes it:
 * the settings of a Sony phone, merged into the settings provider.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupMergeRestoreTest {

    private Application mApp;

    private ContentResolver mResolver;

    /**
     * The key of the sending side; the first test imports with a new Encryption holding this key,
     * the second with an unrelated one.
     */
    private final Encryption mSenderEncryption = new Encryption();

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mResolver = mApp.getContentResolver();
        // Sets the manufacturer that Build reports, for every test here, before any extraction.
        ShadowBuild.setManufacturer("Sony");
        XTPreferences.setTransferType(mApp, 3);
    }

    @Test
    public void settingsArriveThroughTheChain() {
        // Writes keys from each of System, Global and Secure, so the import is checked across all
        // three tables.
        Settings.System.putString(mResolver, "screen_off_timeout", "120000");
        Settings.System.putString(mResolver, "time_12_24", "24");
        Settings.Global.putString(mResolver, "auto_time", "0");
        Settings.Secure.putString(mResolver, "tts_default_rate", "150");
        Settings.Secure.putString(mResolver, "default_input_method", "org.sender/.Keyboard");
        ContentInformation sent = extract(new PimExtractor(mApp, Content.SETTINGS,
                mSenderEncryption));

        // The receiving phone has settings of its own.
        Settings.System.putString(mResolver, "screen_off_timeout", "30000");
        Settings.System.putString(mResolver, "time_12_24", "12");
        Settings.Global.putString(mResolver, "auto_time", "1");
        Settings.Secure.putString(mResolver, "tts_default_rate", "100");
        Settings.Secure.putString(mResolver, "default_input_method", "org.receiver/.Keyboard");
        // Every receiving value differs from the value sent, so each part of the assertion below
        // shows which side won.
        assertEquals("done", importContent(sent,
                new Encryption(mSenderEncryption.getEncryptionKey())));

        // The keyboard stays the receiver's own: input method settings are never merged.
        assertEquals("120000 24 0 150 org.receiver/.Keyboard",
                Settings.System.getString(mResolver, "screen_off_timeout") + " "
                + Settings.System.getString(mResolver, "time_12_24") + " "
                + Settings.Global.getString(mResolver, "auto_time") + " "
                + Settings.Secure.getString(mResolver, "tts_default_rate") + " "
                + Settings.Secure.getString(mResolver, "default_input_method"));
    }

    @Test
    public void encryptedSettingsMergeNothingWithAnotherKey() {
        Settings.System.putString(mResolver, "screen_off_timeout", "120000");
        ContentInformation sent = extract(new PimExtractor(mApp, Content.SETTINGS,
                mSenderEncryption));

        // Content that cannot be read with the receiver's key leaves its settings as they are.
        Settings.System.putString(mResolver, "screen_off_timeout", "30000");
        // With an unreadable file the settings import still ends "done" and changes nothing,
        // unlike the contact and call log imports in PimTransferTest, which report "failed".
        assertEquals("done", importContent(sent, new Encryption()));
        assertEquals("30000", Settings.System.getString(mResolver, "screen_off_timeout"));
    }

    private static ContentInformation extract(Extractor extractor) {
        return ContentJobs.extract(extractor);
    }

    /** @return how the receiver's import of the content ended */
    private String importContent(ContentInformation sent, Encryption receiverEncryption) {
        // Passes the given Encryption through as it is, whereas PimTransferTest builds a copy of
        // the key itself.
        return ContentJobs.importContent(mApp, sent, receiverEncryption);
    }
}
