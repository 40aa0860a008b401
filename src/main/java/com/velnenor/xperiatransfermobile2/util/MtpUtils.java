/*
 * Keeps this device's Bluetooth peer-to-peer details in a small text file of "key:value" lines in
 * the app's temp directory, and reads them back. storeMyP2pInfo writes version, method and device
 * lines, skipping the write when the file already holds the same device under method bt, then has
 * the media scanner index the path; removeMyP2pInfo deletes the file and rescans. parseP2pInfo
 * turns the lines into Properties, and getBluetoothInfo extracts the device from them.
 */
package com.velnenor.xperiatransfermobile2.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;

public class MtpUtils {

    public static final String FILE_NAME_P2P_INFO = "xtm_p2p_info";

    /*
     * Record file xtm_p2p_info in the temp directory.
     *
     * The property "device" is Bluetooth mac address like
     * 01:23:45:67:89:AB
     *
     * version:1
     * method:bt
     * device:01:23:45:67:89:AB
     */
    public static File getMyP2pInfoFile(Context context) {
        return new File(FileUtil.getTempDir(context), FILE_NAME_P2P_INFO);
    }

    public static void storeMyP2pInfo(Context context, String device) {
        PrintStream out = null;
        File file = getMyP2pInfoFile(context);
        TransferLog.secureLog(Log.INFO, "storeMyP2pInfo, device: " + device + ", file: " + file);

        try {
            // Skip writing if the same device is already stored
            if (file.exists()) {
                // This matches only when the stored method is bt, because getBluetoothInfo returns
                // null otherwise, so a file with any other method gets rewritten.
                String deviceInStore = getBluetoothInfo(MtpUtils.parseP2pInfo(file));
                if (deviceInStore != null && deviceInStore.equals(device)) {
                    return;
                }
            }

            // FileOutputStream truncates an existing file, so the three lines replace its old
            // content instead of appending.
            out = new PrintStream(new FileOutputStream(file));
            out.println("version:1");
            out.println("method:bt");
            out.println("device:" + device);
        } catch (IOException e) {
            TransferLog.e("Exception in storeMyP2pInfo", e);
        } finally {
            if (out != null) {
                out.close();
            }
        }

        // Runs even after a write that failed with IOException, but is skipped by the early return
        // for an unchanged device.
        MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
    }

    public static void removeMyP2pInfo(Context context) {
        File file = getMyP2pInfoFile(context);
        if (file.exists()) {
            file.delete();
            MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
        }
    }

    public static Properties parseP2pInfo(File file) {
        Properties p = new Properties();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line = null;
            while((line = reader.readLine()) != null) {
                int index = line.indexOf(':');
                // Lines with no colon, or with a colon first (empty key), are skipped; only the
                // first colon splits, so "device:01:23:45:67:89:AB" keeps the whole address as the
                // value.
                if (index <= 0) continue;
                String key = line.substring(0, index).trim();
                String value = line.substring(index + 1).trim();
                // A repeated key keeps its last value.
                p.put(key, value);
            }
        } catch (IOException e) {
            // A read error returns whatever was parsed before it, possibly an empty Properties.
            TransferLog.e("Exception in parseP2pInfo", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        return p;
    }

    public static String getBluetoothInfo(Properties p) {
        String device = p.getProperty("device");
        if (device != null) {
            // A missing method defaults to empty, so a device stored without method bt yields
            // null.
            String method = p.getProperty("method", "");
            if (method.equals("bt")) {
                return device;
            }
            return null;
        }

        // Reached only when device is null.
        return device;
    }
}
