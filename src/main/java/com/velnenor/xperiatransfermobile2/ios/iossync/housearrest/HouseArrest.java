package com.velnenor.xperiatransfermobile2.ios.iossync.housearrest;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.velnenor.xperiatransfermobile2.ios.backup.app.App;
import com.velnenor.xperiatransfermobile2.ios.iossync.afc.AFC;
import com.velnenor.xperiatransfermobile2.ios.iossync.lockdown.ServiceDescriptor;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.IOSDevice;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.IOSSocketManager;
import com.velnenor.xperiatransfermobile2.util.Analytics;
import com.velnenor.xperiatransfermobile2.util.FileUtil;
import com.velnenor.xperiatransfermobile2.util.StorageUtils;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Class responsible for handling the house arrest connection and document transfer.
 */
public class HouseArrest extends AFC {
    private static final boolean DEBUG = false;

    private static final boolean DEBUG_VERBOSE = false;

    public static final String HOUSE_ARREST_SERVICE_NAME = "com.apple.mobile.house_arrest";

    private static final int MAX_DIRECTORY_DEPTH = 50;

    private static final String PLIST_COMMAND = "Command";

    private static final String PLIST_VEND_DOCUMENTS = "VendDocuments";

    private static final String PLIST_IDENTIFIER = "Identifier";

    /**
     * Apps that are excluded from document transfer.
     */
    private static final String[] DISALLOWED_APPS = {
            "com.apple", // Apple apps
            "net.box.BoxNet", // Box.net
            "com.microsoft.skydrive", // MS Skydrive
            "com.google.Drive", // Google Drive
            "com.getdropbox.Dropbox", // Dropbox
            "com.sharpcast.sugarsync", // Sugarsync
            "com.adobe.Adobe-Reader", // Adobe Reader
            "com.dataviz.DocsToGo" // DocsToGo
    };

    private static final String IOS_DIRECTORY_DOCUMENTS = "/Documents";

    private DocumentsTransferredListener mListener;

    /**
     * Callback interface for transferring documents from iOS to Android.
     */
    public interface DocumentsTransferredListener {

        /**
         * File transferred.
         *
         * @param fileSize the size of the transferred file.
         */
        public void onDocumentsTransferFileTransferred(long fileSize);

        /**
         * File transfer failed.
         *
         * @param fileToTransfer the file that failed to transfer.
         */
        public void onDocumentsTransferFileTransferFailed(IOSDocumentFile fileToTransfer);
    }

    /**
     * The constructor only passes the service descriptor to AFC; start must run before any
     * directory or file calls.
     */
    public HouseArrest(IOSSocketManager socketManager, IOSDevice dev, ServiceDescriptor descriptor)
            throws IOException {
        super(socketManager, dev, descriptor);
    }

    /**
     * Downloads a remote file to a local file.
     *
     * @param localFile  the local file.
     * @param remotePath the remote file.
     * @return true if the file copied sucessfully. false otherwise.
     * @throws IOException if there is a transfer error.
     */
    private boolean afcCopyFile(String remotePath, File localFile) throws IOException {
        // A null stat or a missing st_size means the file cannot be sized; that is reported as
        // false, not thrown.
        HashMap<String, String> stat = getFileInfo(remotePath);
        if (stat == null) {
            return false;
        }
        String s = stat.get("st_size");
        if (s == null) {
            return false;
        }
        long len = Long.parseLong(s);
        // Rejects sizes above Integer.MAX_VALUE (about 2 GiB); these throw rather than return
        // false.
        if (len > Integer.MAX_VALUE) {
            TransferLog.e("not enough memory for " + len + " bytes");
            throw new IOException("Not enough memory");
        }

        // mode 1: open read only
        long bytesRead = copyFile(openFile(remotePath, FILE_MODE_READ_ONLY), localFile, len);
        // A short read throws, so transferDocuments counts it as a failure instead of a partial
        // success.
        if (bytesRead != len) {
            TransferLog.e("received " + bytesRead + " bytes, expected " + len);
            throw new IOException("afcCopyFile received not enough bytes");
        }
        return true;
    }

    /**
     * Restrict support for apps that support document transfers.
     * Apple apps and the listed apps are disallowed for iOS->Android document transfers.
     *
     * @param app the app to check if allowed
     * @return true if the app is allowed otherwise false
     */
    public static final boolean isAllowedApp(App app) {
        // A null app or empty bundle id is disallowed. Matching is a case-insensitive substring
        // test, so any id containing "com.apple" anywhere is excluded.
        if (app != null && !TextUtils.isEmpty(app.getBundleIdentifier())) {
            for (String disallowedApp : DISALLOWED_APPS) {
                if (app.getBundleIdentifier().toLowerCase().contains((disallowedApp.toLowerCase()))) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Collects regular files as path -> size into dirs. Names starting with "." are skipped,
     * including the "." and ".." entries. Other file types, such as links, are ignored.
     */
    private void parseDirectory(String path, HashMap<String, Long> dirs, int depth)
            throws IOException {
        for (String entry : readDirectory(path)) {
            if (entry.startsWith(".")) {
                continue;
            }
            String pathElement = path + "/" + entry;
            Map<String, String> finfo = getFileInfo(pathElement);
            // check if path is a directory
            String stm = finfo.get("st_ifmt");
            if ("S_IFDIR".equals(stm)) {
                // Depth counts from 0 at /Documents. Going past 50 levels aborts the whole
                // listing, not just that branch.
                if (depth >= MAX_DIRECTORY_DEPTH) {
                    TransferLog.secureLog(Log.WARN, "Skipping dir, directory depth larger than 50, " +
                            "path: " + pathElement);
                    Analytics.getInstance().sendEvent("Dev",
                            "exception",
                            "HouseArrest.parseDirectory() Directory depth reached");
                    throw new IOException("Directory depth has exceeded maximum allowed depth.");
                }
                parseDirectory(pathElement, dirs, depth + 1);
            } else if ("S_IFREG".equals(stm)) {
                // Assumes getFileInfo returned a map with a numeric st_size; a null map or a
                // missing size throws here.
                dirs.put(path + "/" + entry, Long.parseLong(finfo.get("st_size")));
            }
        }
    }

    /**
     * Asks house_arrest to expose the app's container. Only a "Complete" status counts as success.
     * A reply that is not a dictionary throws ClassCastException.
     */
    private boolean start(String bundleId) throws IOException {
        boolean success = false;

        NSDictionary request = new NSDictionary();
        request.put(PLIST_COMMAND, new NSString(PLIST_VEND_DOCUMENTS));
        request.put(PLIST_IDENTIFIER, new NSString(bundleId));
        getPlist().sendPlist(request);

        // A null reply is treated as failure, not thrown.
        NSDictionary response = (NSDictionary) getPlist().receivePlist();

        if (response != null) {
            NSObject o = response.get("Status");
            String status = null;
            if (o != null && o instanceof NSString) {
                status = o.toString();
            }
            if (!TextUtils.isEmpty(status) && status.equals("Complete")) {
                success = true;
            }
        }
        return success;
    }

    /**
     * Sends a string as a zero terminated UTF-8 AFC packet.
     *
     * @param operation the AFC operation.
     * @param inData    the string to send.
     * @throws IOException if the connection breaks.
     */
    @Override
    public void sendAfcString(int operation, String inData) throws IOException {
        // package string must be terminated with 0x00!
        try {
            // The buffer is one byte larger than the encoded string, so the terminating zero
            // always fits; the remaining() check is always true.
            byte[] array = inData.getBytes("UTF-8");
            ByteBuffer bb = ByteBuffer.allocate(array.length + 1);
            bb.put(array);
            if (bb.remaining() > 0) {
                bb.put((byte) 0x00);
            }
            ((Buffer) bb).flip();
            sendAfc(operation, bb, bb.remaining());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flushes and closes even when write throws. Always returns true; failures show up only as
     * exceptions.
     */
    private boolean writeToFile(File to, byte[] content) throws IOException {

        FileOutputStream iosOutput = null;
        try {
            iosOutput = new FileOutputStream(to);
            iosOutput.write(content);

        } finally {
            if (iosOutput != null) {
                iosOutput.flush();
                iosOutput.close();
            }
        }
        return true;
    }

    /**
     * Replaces any earlier listener; only one is kept. transferDocuments calls it without a null
     * check.
     */
    public void addDocumentsTransferredListener(DocumentsTransferredListener listener) {
        mListener = listener;
    }

    /**
     * Collect list of documents to transfer.
     *
     * @param app the app to collect docs for
     * @throws IOException if the connection breaks.
     */
    public void collectListOfDocuments(App app) throws IOException {
        TransferLog.d("app = " + app.getBundleIdentifier());
        boolean success;
        IOSDocumentManager documentManager = IOSDocumentManager.getInstance();

        HashMap<String, Long> dirs = new HashMap<String, Long>();
        // When start fails, nothing is collected and no error is reported.
        if ((success = start(app.getBundleIdentifier()))) {
            parseDirectory(IOS_DIRECTORY_DOCUMENTS, dirs, 0);
            if (dirs.size() > 0) {
                for (String key : dirs.keySet()) {
                    // Only extensions accepted by FileUtil are queued. Duplicates across apps are
                    // dropped by the manager.
                    if (FileUtil.isAllowedDocumentFile(key)) {
                        IOSDocumentFile document = new IOSDocumentFile(key, dirs.get(key));
                        documentManager.addDocument(app, document);
                    }
                }
            }
        }
    }

    /**
     * Transfers the documents of an app.
     *
     * @param app the app to transfer docs for
     * @return false if any document failed to transfer, true otherwise
     * @throws IOException if the connection breaks.
     */
    public boolean transferDocuments(App app) throws IOException {
        TransferLog.d("app = " + app.getBundleIdentifier());
        // Its result is ignored; if the vend fails, each copy fails on its own and is reported per
        // document.
        start(app.getBundleIdentifier()); // same start needs to be called, to transfer documents.

        boolean returnValue = true;
        for (IOSDocumentFile document : app.getDocumentsList()) {
            try {
                File documentTransferDir = StorageUtils.getDocumentFolder();

                if (documentTransferDir.exists() || documentTransferDir.mkdirs()) {
                    String fileName = document.getIOSFileName();
                    fileName = FileUtil.removeReservedChars(fileName);

                    Pair<File, Boolean> uniqueFile = FileUtil.uniqueFile(documentTransferDir, fileName);
                    // Only copies into a target that uniqueFile has already created. A false copy
                    // result deletes that file and is reported as failed.
                    if (uniqueFile.first.exists()) {
                        if (!afcCopyFile(document.getIOSPath(), uniqueFile.first)) {
                            if (uniqueFile.first.exists() && !uniqueFile.first.delete()) {
                                TransferLog.secureLog(Log.WARN, "failed to delete file: " +
                                        uniqueFile.first.getAbsolutePath());
                            }
                            returnValue = false;
                            mListener.onDocumentsTransferFileTransferFailed(document);
                        } else {
                            mListener.onDocumentsTransferFileTransferred(document.getFileSize());
                        }
                    }
                }
            } catch (IOException e) {
                returnValue = false;
                mListener.onDocumentsTransferFileTransferFailed(document);
            }
        }
        return returnValue;
    }
}
