/*
 * Queries the device's home-screen service over a plist channel switched to binary mode in the
 * constructor. getIconState sends one request and returns the reply array. getAllApps walks that
 * nested layout into a flat list of App entries. getIconPNGData and getIconAsBitmap fetch a single
 * app icon by bundle id. Each request is one send followed by one receive on the shared plist
 * channel.
 */
package com.velnenor.xperiatransfermobile2.ios.iossync.springboard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.velnenor.xperiatransfermobile2.ios.backup.app.App;
import com.velnenor.xperiatransfermobile2.ios.iossync.lockdown.IOSService;
import com.velnenor.xperiatransfermobile2.ios.iossync.lockdown.Plist;
import com.velnenor.xperiatransfermobile2.ios.iossync.lockdown.ServiceDescriptor;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.IOSDevice;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.IOSSocketManager;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SpringboardService extends IOSService {

    private static final boolean DEBUG = false;

    public SpringboardService(IOSSocketManager manager, IOSDevice device, ServiceDescriptor descriptor) throws IOException {
        super(manager, device, descriptor);
        // Set before any request, so every message from this service is encoded as a binary plist.
        getPlist().setMode(Plist.MODE_BINARY);
    }

    /**
     * Depth-first walk that appends apps to appList in layout order. Nested arrays are descended
     * into. A dictionary with a listType key is treated as a folder whose iconLists array is
     * walked. Any other dictionary becomes one App, and all other element types are skipped. For
     * example [[{bundleIdentifier: a}, {listType: f, iconLists: [[{bundleIdentifier: b}]]}]]
     * yields a, then b.
     */
    private void getAppsRecursive(NSArray arr, List<App> appList) {
        NSObject[] array = arr.getArray();
        for (int i = 0; i < array.length; i++) {
            NSObject element = array[i];
            if (element != null && element instanceof NSArray) {
                getAppsRecursive((NSArray) element, appList);
            } else if (element != null && element instanceof NSDictionary) {
                NSDictionary dict = (NSDictionary) element;
                NSObject listType = dict.objectForKey("listType");
                if (listType != null) {
                    // found an iconlist dict
                    NSObject nestedArray = dict.objectForKey("iconLists");
                    if (nestedArray != null && nestedArray instanceof NSArray) {
                        getAppsRecursive((NSArray) nestedArray, appList);
                    }
                } else {
                    NSObject displayNameObj = dict.objectForKey("displayName");
                    NSObject bundleIdentifierObj = dict.objectForKey("bundleIdentifier");
                    NSObject displayIdentifierObj = dict.objectForKey("displayIdentifier");

                    // A missing key gives a null field rather than skipping the entry, so an App
                    // may hold null name or ids.
                    String displayName = (displayNameObj != null) ? displayNameObj.toString() : null;
                    String bundleId = (bundleIdentifierObj != null) ? bundleIdentifierObj.toString() : null;
                    String identifier = (displayIdentifierObj != null) ? displayIdentifierObj.toString() : null;

                    App app = new App(bundleId, displayName, identifier);
                    TransferLog.i("Found app: " + app.toString());
                    appList.add(app);
                }
            }
        }
    }

    /**
     * Returns null, not an empty list, when the layout reply is not an array; an array holding no
     * app dictionaries gives an empty list.
     */
    public List<App> getAllApps() throws IOException {
        List<App> apps = new ArrayList<App>();

        // Asks for format version 2 of the layout; the walk below runs only if the reply is an
        // array.
        NSArray iconState = getIconState("2");
        if (iconState == null) {
            return null;
        }
        TransferLog.i("Got iconState");

        getAppsRecursive(iconState, apps);

        return apps;
    }

    /**
     * A null bundle id returns null without contacting the device; otherwise the PNG bytes are
     * decoded with BitmapFactory, which yields null for bytes it cannot decode.
     */
    public Bitmap getIconAsBitmap(String bundleId) throws IOException {
        if (bundleId == null) {
            return null;
        }

        byte[] data = getIconPNGData(bundleId);
        if (data == null) {
            return null;
        } else {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }

    }

    /**
     * Returns the pngData bytes only when the reply is a dictionary holding an NSData under that
     * key; any other reply gives null.
     */
    public byte[] getIconPNGData(String bundleId) throws IOException {
        NSDictionary dict = new NSDictionary();
        dict.put("command", "getIconPNGData");
        dict.put("bundleId", bundleId);

        getPlist().sendPlist(dict);

        // Read right after the request, so each call consumes one reply, its own.
        NSObject received = getPlist().receivePlist();

        if (received != null && received instanceof NSDictionary) {
            NSDictionary dictRecv = (NSDictionary) received;
            NSObject dataobj = dictRecv.objectForKey("pngData");

            if (dataobj != null && dataobj instanceof NSData) {
                NSData d = (NSData) dataobj;
                return d.bytes();
            }
        }
        return null;
    }

    /**
     * A null formatVersion leaves the key out of the request entirely; any non-array reply,
     * including null, returns null.
     */
    public NSArray getIconState(String formatVersion) throws IOException {
        NSDictionary dict = new NSDictionary();
        dict.put("command", "getIconState");

        if (formatVersion != null) {
            dict.put("formatVersion", formatVersion);
        }

        getPlist().sendPlist(dict);

        NSObject received = getPlist().receivePlist();

        if (received != null && received instanceof NSArray) {
            return (NSArray) received;
        } else {
            return null;
        }
    }

}
