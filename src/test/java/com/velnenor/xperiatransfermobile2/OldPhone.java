package com.velnenor.xperiatransfermobile2;

import android.bluetooth.BluetoothServerSocket;
import android.content.Context;
import android.content.ContextWrapper;

import com.velnenor.xperiatransfermobile2.communication.connection.bluetooth.BluetoothManager;
import com.velnenor.xperiatransfermobile2.util.MtpUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * The phone a test transfers from over a cable: its shared storage, its USB port and its
 * Bluetooth radio, with the p2p info its app stores for the new phone (its Bluetooth name).
 */
public final class OldPhone {

    public final File storage;

    public final UsbCableStandIn.Port port;

    public final BluetoothStandIn.Radio radio;

    public OldPhone(File storage, String name) {
        this.storage = storage;
        Context app = RuntimeEnvironment.getApplication();
        // getExternalFilesDir is redirected into this phone's storage under
        // Android/data/<package>/files, so the p2p info is written there, not into the test app's
        // own files.
        MtpUtils.storeMyP2pInfo(new ContextWrapper(app) {
            @Override
            public File getExternalFilesDir(String type) {
                File dir = new File(storage, "Android/data/" + getPackageName() + "/files");
                dir.mkdirs();
                return dir;
            }
        }, name);
        // The port, the radio and the stored p2p info all carry the same name.
        port = new UsbCableStandIn.Port(null, name, storage);
        radio = new BluetoothStandIn.Radio(null, name);
        radio.setDiscoverable(true);
    }

    /** Its app listens for the new phone on the transfer's Bluetooth service. */
    public BluetoothServerSocket listen() throws IOException {
        // The UUID is read from a private field by reflection, so this listens on the app's own
        // service. Renaming that field breaks this only at run time.
        UUID service = ReflectionHelpers.getStaticField(BluetoothManager.class, "SERVICE_UUID");
        return radio.listen(service);
    }

    /** The phone goes away. */
    public void close() {
        // The cable side closes before the radio.
        port.close();
        radio.close();
    }
}
