/*
 * Builds an encrypted full backup of the settings provider holding a supplicant file, extracts its
 * Wi-Fi networks into the legacy XML under a random per-test key, and merges that XML into the
 * phone's saved networks. Each test runs an extraction first, because the merger reads only the
 * XML that extraction writes into the cache directory. The backup is rewritten before every test
 * with a fixed password, and one test extracts with a different password.
 */
package com.velnenor.xperiatransfer.libxt;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.TreeSet;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Wi-Fi networks of a phone as the engine takes them: from the settings provider's full
 * backup (written here in the platform's format, as the backup service writes an encrypted one)
 * into the legacy XML, and merged into the receiving phone's saved networks.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiNetworksTest {

    /**
     * There are four networks: two WPA-PSK, one EAP and one WEP. Attic sets scan_ssid=1, which
     * surfaces as hiddenSSID after the merge.
     */
    private static final String SUPPLICANT = "ctrl_interface=wlan0\n"
            + "network={\n\tssid=\"Home\"\n\tpsk=\"harbour42\"\n\tkey_mgmt=WPA-PSK\n}\n"
            + "network={\n\tssid=\"Cafe\"\n\tpsk=\"latte\"\n\tkey_mgmt=WPA-PSK\n}\n"
            + "network={\n\tssid=\"Office\"\n\tkey_mgmt=WPA-EAP IEEE8021X\n\teap=PEAP\n}\n"
            + "network={\n\tssid=\"Attic\"\n\tscan_ssid=1\n\tkey_mgmt=NONE\n"
            + "\twep_key0=\"abcde\"\n}\n";

    /**
     * The key for the extracted XML. It is filled with fresh random bytes in setUp, so no two
     * tests share it.
     */
    private final byte[] mKey = new byte[16];

    private Application mApp;

    private File mBackup;

    private File mXml;

    @Before
    public void setUp() throws Exception {
        // setUp rewrites the backup with the password that the tests pass to extract, so a test
        // that extracts with another password fails at the backup, not at the file.
        mApp = RuntimeEnvironment.getApplication();
        new SecureRandom().nextBytes(mKey);
        mBackup = new File(mApp.getCacheDir(), "settings.backup");
        mXml = new File(mApp.getCacheDir(), "wifi.xml");
        writeBackup(mBackup, "5EC12E7");
    }

    @Test
    public void networksOfTheBackupAreAddedOnce() {
        // WifiConfiguration takes an ASCII SSID and key wrapped in double quotes. The listing
        // below reads them back in that same quoted form.
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration cafe = new WifiConfiguration();
        cafe.SSID = "\"Cafe\"";
        cafe.preSharedKey = "\"espresso\"";
        wifi.addNetwork(cafe);

        // Cafe is saved beforehand under a different key, so the merge meets a network with the
        // same SSID that is already on the phone.
        assertEquals(ContentExtractor.Result.SUCCESS, extract("5EC12E7"));

        ContentMerger merger = new ContentMerger(ContentMerger.ContentType.WifiNetworks);
        merger.setContentProviderMerge(mApp);
        merger.setScratchPath(mApp.getCacheDir().getPath());
        merger.addSourceFilePath(mXml.getPath(), ContentMerger.ContentType.WifiNetworks);
        merger.setSourceEncryption(ContentMerger.EncryptionType.AESEncryption, mKey);
        ContentMerger.Result result = merger.mergeContent();

        // The saved network keeps its own key; a network of an EAP login is not added.
        TreeSet<String> saved = new TreeSet<>();
        // Each entry reads SSID, then " hidden" when hiddenSSID is set, then the PSK or else the
        // first WEP key. The TreeSet sorts the entries so the assertion does not depend on the
        // order the manager returns them in.
        for (WifiConfiguration network : wifi.getConfiguredNetworks()) {
            saved.add(network.SSID + (network.hiddenSSID ? " hidden" : "") + " "
                    + (network.preSharedKey != null ? network.preSharedKey : network.wepKeys[0]));
        }
        // Of the four networks, Home and Attic are added and Cafe and Office are filtered, which
        // gives 2 and 2. Cafe keeps "espresso" rather than the backup's "latte".
        assertEquals("5 2 2 [\"Attic\" hidden \"abcde\", \"Cafe\" \"espresso\", "
                + "\"Home\" \"harbour42\"]", result.result + " " + result.addedContentCount
                + " " + result.filteredContentCount + " " + saved);
    }

    @Test
    public void networksOfAnOlderSenderAreReadWithTheLegacyKey() {
        assertEquals(ContentExtractor.Result.SUCCESS, extract("5EC12E7"));

        ContentMerger merger = new ContentMerger(ContentMerger.ContentType.WifiNetworks);
        merger.setContentProviderMerge(mApp);
        merger.setScratchPath(mApp.getCacheDir().getPath());
        merger.addSourceFilePath(mXml.getPath(), ContentMerger.ContentType.WifiNetworks);
        // The current key is not the one the file was written with, so the file only opens with
        // the legacy key. With no network saved beforehand, Home, Cafe and Attic are added, which
        // gives 3.
        merger.setSourceEncryption(ContentMerger.EncryptionType.AESEncryption, new byte[16]);
        merger.setLegacySourceEncryption(ContentMerger.EncryptionType.AESEncryption, mKey);

        assertEquals(3, merger.mergeContent().addedContentCount);
    }

    @Test
    public void aBackupOfAnotherPasswordGivesNoNetworks() {
        assertEquals(ContentExtractor.Result.ERROR, extract("0THER"));
    }

    /** @return the result of the Wi-Fi extraction from the backup, with its password */
    private int extract(String password) {
        ContentExtractor extractor = new ContentExtractor(ContentExtractor.ContentType.WifiNetworks);
        // The password is handed over as UTF-8 bytes, the same encoding writeBackup uses for it
        // through toCharArray and PBKDF2.
        extractor.setBackupSource(mBackup.getPath(), password.getBytes(StandardCharsets.UTF_8));
        extractor.setOutputPath(mXml.getParent(), ContentExtractor.EncryptionType.AESEncryption,
                mKey);
        return extractor.extractContent(mApp).result;
    }

    /**
     * Writes an encrypted full backup of the settings provider holding the supplicant's
     * networks: the user key from the password by PBKDF2, the master key blob, the compressed tar.
     */
    private static void writeBackup(File file, String password) throws Exception {
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[64];
        byte[] userIv = new byte[16];
        byte[] masterIv = new byte[16];
        byte[] masterKey = new byte[32];
        random.nextBytes(salt);
        random.nextBytes(userIv);
        random.nextBytes(masterIv);
        random.nextBytes(masterKey);
        // The user key is derived from the password with PBKDF2 over 1000 rounds into 256 bits.
        // This matches the AES-256 and 1000 written into the header.
        byte[] userKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
                new PBEKeySpec(password.toCharArray(), salt, 1000, 256)).getEncoded();
        // The blob holds the master IV and the master key, each preceded by its length byte, then
        // a zero length byte with no checksum bytes after it.
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        blob.write(16);
        blob.write(masterIv);
        blob.write(32);
        blob.write(masterKey);
        blob.write(0);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(userKey, "AES"),
                new IvParameterSpec(userIv));
        // The header is plain ASCII: the magic, version 5, compressed 1, the cipher name, the user
        // salt, the checksum salt (the same salt here), the rounds, the user IV, and the encrypted
        // blob as hex.
        byte[] header = ("ANDROID BACKUP\n5\n1\nAES-256\n" + hex(salt) + "\n" + hex(salt) + "\n1000\n"
                + hex(userIv) + "\n" + hex(cipher.doFinal(blob.toByteArray())) + "\n")
                .getBytes(StandardCharsets.US_ASCII);
        Cipher data = Cipher.getInstance("AES/CBC/PKCS5Padding");
        data.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(masterKey, "AES"),
                new IvParameterSpec(masterIv));
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(header);
            // The tar is deflated, then encrypted with the master key and IV. Closing the tar
            // closes the whole chain, which writes the cipher's final padded block.
            TarArchiveOutputStream tar = new TarArchiveOutputStream(
                    new DeflaterOutputStream(new CipherOutputStream(out, data)));
            put(tar, "apps/com.android.providers.settings/_manifest", "1\n");
            put(tar, "apps/com.android.providers.settings/k/wifi", SUPPLICANT);
            tar.close();
        }
    }

    private static void put(TarArchiveOutputStream tar, String name, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        TarArchiveEntry entry = new TarArchiveEntry(name);
        // The size is set before putArchiveEntry because the tar header records it. It counts
        // UTF-8 bytes, not characters.
        entry.setSize(bytes.length);
        tar.putArchiveEntry(entry);
        tar.write(bytes);
        tar.closeArchiveEntry();
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            // %02X writes a negative byte as its unsigned value, so (byte) 0xAB gives "AB" and
            // each byte always yields two characters.
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }
}
