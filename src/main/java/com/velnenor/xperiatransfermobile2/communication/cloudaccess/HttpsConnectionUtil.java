/*
 * Handles the app's HTTPS requests to its storage back end. Signed URLs from ServerResponseFetcher
 * are opened with HttpsURLConnection, and each response is either written to a file or reduced to
 * selected header values. Chunk downloads read the IV and signature from response metadata headers
 * and stream the body to disk, resuming after SSL errors. They return the file only when its
 * signature verifies against the given key. The chunk connection in use is held in a static field
 * guarded by a lock, so abortCurrentTransfer can disconnect it from another thread. The server,
 * API key and storage locations used depend on APK signing and an application-wide override flag.
 */
package com.velnenor.xperiatransfermobile2.communication.cloudaccess;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.velnenor.xperiatransfer.libicloudweb.ICloudStageHandler;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.content.ContentChunkInformation;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.content.file.FileInformation;
import com.velnenor.xperiatransfermobile2.util.ApkSignatureUtil;
import com.velnenor.xperiatransfermobile2.util.CloudPostOperation;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.FileProgressListener;
import com.velnenor.xperiatransfermobile2.util.FileUtil;
import com.velnenor.xperiatransfermobile2.util.PropertiesUtil;
import com.velnenor.xperiatransfermobile2.util.ServerResponseFetcher;
import com.velnenor.xperiatransfermobile2.util.SignatureUtil;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper class for over HTTPS requests to the back-end
 */
public class HttpsConnectionUtil {

    /**
     * Response header carrying the chunk's signature, which verifySignatureAndSetIV checks against
     * the downloaded file.
     */
    public static final String X_AMZ_META_SIGNATURE = "x-amz-meta-signature";

    /**
     * Response header holding the Base64 IV for a chunk; downloadChunkFromCloud treats its absence
     * as a cancelled download.
     */
    public static final String X_AMZ_META_IV = "x-amz-meta-iv";

    public static final String X_AMZ_META_CHECKSUM = "x-amz-meta-checksum";

    public static final String X_AMZ_META_CLIENT_VERSION = "x-amz-meta-client-version";

    /**
     * Response header whose first value becomes the expiration passed to ExpirationInfo.
     */
    public static final String X_AMZ_EXPIRATION = "x-amz-expiration";

    public static final String X_AMZ_SERVER_SIDE_ENCRYPTION = "x-amz-server-side-encryption";

    public static final String X_AMZ_ENCRYPTION_TYPE = "AES256";

    /**
     * Fallback day count that getDaysBeforeDelete returns when the remote value cannot be read.
     */
    public static final int DAY_COUNT_TO_STORE_DATA = 30;

    public static final String FILE_SIZE = "Size";

    private static final String HEAD = "HEAD";

    private static final String GET = "GET";

    /**
     * Its presence is taken as the sign that the requested object exists: manifest and
     * information-file downloads return null without it, and chunk downloads throw.
     */
    private static final String CONTENT_LENGTH = "Content-Length";

    /**
     * Standard HTTP Date header, read both for ExpirationInfo and by getDateFromServer.
     */
    private static final String HEADER_DATE = "Date";

    private static final String ALGORITHM = "AWS4-HMAC-SHA256";

    private static final String X_AMZ_CREDENTIAL = "x-amz-credential";

    private static final String X_AMZ_ALGORITHM = "x-amz-algorithm";

    private static final String X_AMZ_SIGNATURE = "x-amz-signature";

    private static final String X_AMZ_DATE = "x-amz-date";

    private static final String POLICY = "Policy";

    private static final String ACL = "acl";

    private static final String FILE = "file";

    private static final String ACL_TYPE = "private";

    private static final String KEY = "key";

    private static final String CLOUD_KEY_REQUEST_URI = "/requestKeys";

    private static final String JSON_DATE = "date";

    private static final String JSON_API = "apiKey";

    private static final String JSON_ACCESS_TOKEN = "accessToken";

    private static final String JSON_APP_VERSION = "appVersion";

    private static final String JSON_URL = "url";

    private static final String JSON_CREDENTIAL = "credential";

    private static final String JSON_KEY = "key";

    private static final String JSON_POLICY = "policy";

    private static final String JSON_SIGNATURE = "signature";

    public static final String BOUNDARY = "-----------OSTRICH";

    private static final byte[] ZERO_IV = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Number of times downloadFile reopens the URL after an SSLException; with 3, a download gets
     * the first attempt plus up to three resumptions before the exception is rethrown.
     */
    private static final int MAX_NUMBER_OF_RETRIES_FOR_DOWNLOADING_FILE = 3;

    /**
     * Guards sCurrentActiveTransferConnection; every assignment to that field happens while
     * holding this lock.
     */
    private static final Object mActiveConnectionLock = new Object();

    /**
     * The connection downloadFile is currently reading a chunk from, or null; abortCurrentTransfer
     * disconnects it to stop the download from another thread.
     */
    private static HttpsURLConnection sCurrentActiveTransferConnection;

    /**
     * @param address an https address of the app (the config server, the sites ConnectionMonitor
     *                probes)
     * @return its URL, reached as the iCloud hosts are (ICloudStageHandler.SERVER_PROPERTY)
     */
    public static URL getUrl(String address) throws MalformedURLException {
        return new URL(ICloudStageHandler.resolveHost(address.substring("https://".length())));
    }

    public static void setCurrentTransferConnection(HttpsURLConnection connection) {
        // Called by downloadFile on every attempt, resumed ones included, so an abort reaches the
        // connection being read at that moment.
        synchronized (mActiveConnectionLock) {
            sCurrentActiveTransferConnection = connection;
        }
    }

    public static void abortCurrentTransfer() {
        // This unlocked check only avoids starting a task when nothing is registered; the task
        // checks again under the lock, because the field may be cleared or replaced in the
        // meantime.
        if (sCurrentActiveTransferConnection != null) {
            // The disconnect runs on AsyncTask's shared thread pool, so the caller returns at once
            // instead of waiting for the connection to close.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    TransferLog.d("Aborting transfer.");
                    synchronized (mActiveConnectionLock) {
                        try {
                            if (sCurrentActiveTransferConnection != null) {
                                sCurrentActiveTransferConnection.disconnect();
                            }
                        }
                        catch (NullPointerException e) {
                            TransferLog.e("Error when closing the http stream", e);
                        }
                        // Clearing the field leaves a second abort with nothing to disconnect.
                        sCurrentActiveTransferConnection = null;
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public static String getServerURI(Context context) {

        // Development-signed builds use the test server unless
        // TransferApplication.overrideForceXtCloudProduction is set; getServerKey and
        // shouldUseTestServer apply the same test, so URI and key are picked from the same
        // environment.
        if (!TransferApplication.overrideForceXtCloudProduction
                && ApkSignatureUtil.isDevelopmentSigned(context)) {
            return PropertiesUtil.getInstance().getProperty("property_5", context);
        }
        else {
            return PropertiesUtil.getInstance().getProperty("property_3", context);
        }

    }

    public static String getServerKey(Context context) {

        // The API key passed to ServerResponseFetcher and sent in the key request, chosen by the
        // same environment test as getServerURI.
        if (!TransferApplication.overrideForceXtCloudProduction
                && ApkSignatureUtil.isDevelopmentSigned(context)) {
            return PropertiesUtil.getInstance().getProperty("property_2", context);
        }
        else {
            return PropertiesUtil.getInstance().getProperty("property_1", context);
        }
    }

    public static File downloadManifestFileFromCloud(Context context, String accessToken,
            final ContentInformation contentInformation) throws InvalidAccessTokenException,
            IOException {
        // The content type's name() selects the content folder, while its toString() plus
        // "_manifest" names both the remote item and the local file.
        String contentType = contentInformation.getContentType().name();
        String itemName = contentInformation.getContentType() + "_manifest";
        URL downloadFileUrl =
                ServerResponseFetcher.getSignedGetContentURL(context, contentType, itemName,
                        getServerKey(context), accessToken);
        HttpsURLConnection connection = null;
        String tempFile;
        try {
            connection = (HttpsURLConnection)downloadFileUrl.openConnection();
            connection.setRequestMethod(GET);
            connection.connect();
            Map<String, String> headerData = getValuesFromMetaData(connection.getHeaderFields(),
                    CONTENT_LENGTH);
            // Without a Content-Length header the manifest is treated as absent and null is
            // returned; the finally block still disconnects.
            if (headerData.get(CONTENT_LENGTH) == null) {
                return null;
            }
            // The manifest goes straight into the app's private files directory, overwriting any
            // earlier copy with the same name.
            tempFile = context.getFilesDir() + "/" + itemName;
            downloadManifestFile(connection, tempFile);
            TransferLog.d("Downloaded manifest with response: "
                    + connection.getResponseCode());
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // The manifest is fetched once more from the connection's URL and written to the same file
        return downloadManifestFile(connection, tempFile);
    }

    /**
     * Passes the delete request for the listed chunks to ServerResponseFetcher with this
     * environment's API key and the token's raw data, returning its result unchanged.
     */
    public static boolean deleteUploadedContentFromCloud(Context context,
            List<ContentChunkInformation> uploadedChunkInfos, AccessToken accessToken,
            boolean isSingleContent) throws IOException {
        return ServerResponseFetcher.getJSONResponseForDelete(context, uploadedChunkInfos,
                getServerKey(context), accessToken.getTokenData(), isSingleContent);
    }

    /**
     * Downloads one encrypted chunk to filesDir/<content name>/<item name> and returns it wrapped
     * in a FileInformation only if its signature verifies; null means the file was written but did
     * not verify.
     */
    public static FileInformation downloadChunkFromCloud(Context context,
            final ContentChunkInformation contentChunkInformation, String itemName,
            AccessToken accessToken, byte[] encryptionKey, FileProgressListener fileProgressListener)
            throws InvalidAccessTokenException, IOException {
        URL downloadFileUrl = ServerResponseFetcher.getSignedGetContentURL(context,
                contentChunkInformation.getContentName(), itemName, getServerKey(context),
                accessToken.getTokenData());
        FileInformation fileInformation = null;
        HttpsURLConnection connection = null;
        boolean signatureOk = false;
        List<File> listOfTempFiles = new ArrayList<File>();
        try {
            connection = (HttpsURLConnection)downloadFileUrl.openConnection();
            connection.setRequestMethod(GET);
            connection.connect();
            Map<String, String> headerData = getValuesFromMetaData(connection.getHeaderFields(),
                    CONTENT_LENGTH, X_AMZ_META_IV);
            String contentLength = headerData.get(CONTENT_LENGTH);
            String base64EncodedIV = headerData.get(X_AMZ_META_IV);
            // A response missing either the IV or the Content-Length header is reported as a
            // cancelled download, and nothing is written to disk.
            if (base64EncodedIV == null || contentLength == null) {
                throw new IOException("Download was cancelled");
            }
            // The IV is stored on the chunk's extraction info before the body is read;
            // verifySignatureAndSetIV later decodes the same header again for the FileInformation.
            byte[] iv = Base64.decode(base64EncodedIV, Base64.DEFAULT);
            contentChunkInformation.getExtractionInfo().setIV(iv);
            String tempFile = context.getFilesDir() + "/"
                    + contentChunkInformation.getContentName()
                    + "/" + itemName;
            // downloadFile may open new connections internally while resuming, but this local
            // variable still refers to the first connection, whose headers are used below.
            File file = downloadFile(connection, tempFile, contentChunkInformation,
                    fileProgressListener, downloadFileUrl);
            listOfTempFiles.add(file);
            TransferLog.d("Downloaded file with response: " + connection.getResponseCode());
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // downloadFile left its last connection registered as active; clearing it here stops a
        // later abortCurrentTransfer from acting on a finished download.
        synchronized(mActiveConnectionLock) {
            sCurrentActiveTransferConnection = null;
        }

        // The list holds exactly one file, so the FileInformation wraps a one-element array.
        File[] unwrappedFile = listOfTempFiles
                .toArray(new File[listOfTempFiles.size()]);
        fileInformation = new FileInformation(unwrappedFile);
        // The signature is checked against the file on disk, using the header values of the first
        // connection.
        signatureOk = verifySignatureAndSetIV(encryptionKey, connection,
                        fileInformation.getPath(), fileInformation);

        if (!signatureOk) {
            TransferLog.e("Downloaded chunk signature could not be verified");
        }
        return signatureOk ? fileInformation : null;

    }

    /**
     * Starts with the full retry budget and no bytes read, which makes the first call use the
     * caller's already connected connection instead of opening a new one.
     */
    private static File downloadFile(HttpsURLConnection connection, String pathWithName,
            ContentInformation contentInformation, FileProgressListener fileProgressListener,
            URL downloadFileUrl) throws SSLException, IOException {
        return downloadFile(connection, pathWithName, contentInformation, fileProgressListener,
                downloadFileUrl, MAX_NUMBER_OF_RETRIES_FOR_DOWNLOADING_FILE, 0);
    }

    /**
     * Streams the response body into pathWithName and recurses to resume after an SSLException; a
     * numberOfRetriesLeft below the maximum marks a resumed call, and totalBytesRead counts the
     * bytes already on disk.
     */
    private static File downloadFile(HttpsURLConnection connection, String pathWithName,
            ContentInformation contentInformation, FileProgressListener fileProgressListener,
            URL downloadFileUrl, int numberOfRetriesLeft, int totalBytesRead) throws SSLException,
            IOException {

        DataInputStream in = null;
        BufferedOutputStream bf = null;
        // With a maximum of 3, the first call passes 3 and is not resuming; after one SSLException
        // the retry receives 2, so it opens a fresh connection and appends to the file.
        boolean isResumingDownload = numberOfRetriesLeft < MAX_NUMBER_OF_RETRIES_FOR_DOWNLOADING_FILE;
        if (isResumingDownload) {
            connection = (HttpsURLConnection) downloadFileUrl.openConnection();
            connection.setRequestMethod(GET);
            connection.connect();
        }

        File output = null;
        try {
            // Registered before reading so abortCurrentTransfer can disconnect whichever
            // connection is in use.
            setCurrentTransferConnection(connection);
            TransferLog.secureLog("Downloading: " + pathWithName);
            output = new File(pathWithName);
            // Creates the per-content folder under the files directory when this is the first
            // chunk written there.
            if (!output.getParentFile().exists()) {
                output.getParentFile().mkdirs();
            }

            // Append mode on a resumed call keeps the bytes written by earlier attempts; a first
            // attempt truncates any old file at this path.
            bf = new BufferedOutputStream(new FileOutputStream(output, isResumingDownload));
            in = new DataInputStream(connection.getInputStream());

            byte[] data = new byte[131072]; // 128 * 1024 bytes
            int count;

            // A fresh GET starts again from byte 0, so the bytes already saved are skipped on the
            // stream: if 300000 bytes were written before the error, those 300000 are skipped and
            // copying resumes with the next byte.
            if (totalBytesRead > 0) {
                TransferLog
                    .d("Resuming chunk downloading. Already downloaded bytes for this chunk "
                        + totalBytesRead);
                in.skipBytes(totalBytesRead);
            }
            while ((count = in.read(data)) != -1) {
                // (long)(count / 1.0) is just count; progress is reported once per read, in steps
                // of at most 131072 bytes.
                contentInformation.updateTotalBytesProcessed(
                        (long)(count / 1.0));
                fileProgressListener.onFileProgressUpdate(contentInformation);
                bf.write(data, 0, count);
                totalBytesRead += count;
            }
        }
        catch (SSLException e) {
            // The counter is decremented before the test, so the exception is rethrown only once
            // it goes negative; starting from 3, the fourth SSLException propagates.
            if (--numberOfRetriesLeft < 0) {
                throw e;
            }

            TransferLog
                .d("SSLException caught, will try to recover and resume download, numberOfRetriesLeft: "
                    + numberOfRetriesLeft + " totalBytesRead: " + totalBytesRead);
            // The buffered bytes are written out before the retry appends to the same file.
            if (bf != null) {
                bf.flush();
            }
            // The recursive call writes to the same path, so this call still returns its own
            // output; an exception from the retry propagates after this call's finally block has
            // closed its streams.
            downloadFile(connection, pathWithName, contentInformation, fileProgressListener,
                    downloadFileUrl, numberOfRetriesLeft, totalBytesRead);
        }
        finally {
            // Closing the input has its own try, so the output is still flushed and closed even if
            // closing the input throws.
            try {
                if (in != null) {
                    in.close();
                }
            }
            finally {
                if (bf != null) {
                    bf.flush();
                    bf.close();
                }
            }
        }

        return output;
    }

    /**
     * Copies the body at the connection's URL into pathWithName, overwriting the file; only the
     * URL is taken from the connection and a new stream is opened on it, which is why it also
     * works on a connection that has been disconnected.
     */
    private static File downloadManifestFile(HttpsURLConnection connection, String pathWithName)
            throws SSLException, IOException {
        DataInputStream in = null;
        BufferedOutputStream bf = null;
        File output = null;
        try {
            output = new File(pathWithName);
            if (!output.getParentFile().exists()) {
                output.getParentFile().mkdirs();
            }
            FileOutputStream fos = new FileOutputStream(output);
            bf = new BufferedOutputStream(fos);
            in = new DataInputStream(new URL(connection.getURL().toString()).openStream());

            byte[] data = new byte[131072]; // 128 * 1024 bytes
            int count;
            while ((count = in.read(data)) != -1) {
                bf.write(data, 0, count);
            }
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
            }
            finally {
                if (bf != null) {
                    bf.flush();
                    bf.close();
                }
            }
        }

        return output;
    }

    /**
     * Saves the body at the connection's URL into a new temp file in the cache directory and
     * returns that file; like downloadManifestFile, it reads from its own stream on the URL, not
     * from the connection.
     */
    private static File downloadInformationFile(Context context, HttpsURLConnection connection)
            throws IOException {
        DataInputStream in = null;
        BufferedOutputStream bos = null;
        File output = null;
        try {
            output = File.createTempFile("temp", null, context.getCacheDir());
            bos = new BufferedOutputStream(new FileOutputStream(output));
            in = new DataInputStream(new URL(connection.getURL().toString()).openStream());
            byte[] data = new byte[131072]; // 128 * 1024 bytes
            int count;
            while ((count = in.read(data)) != -1) {
                bos.write(data, 0, count);
            }
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
            }
            finally {
                if (bos != null) {
                    bos.flush();
                    bos.close();
                }
            }
        }

        return output;
    }

    /**
     * Sends a HEAD request to the signed information-file URL for method and returns the first
     * value of each requested header that the response contains.
     */
    public static Map<String, String> getMetaFromInformationFile(Context context, String method,
            String... interestingHeaders) throws InvalidAccessTokenException, IOException {
        URL downloadFileUrl =
                ServerResponseFetcher.getSignedHeadFileURL(context, getServerKey(context), method);
        HttpsURLConnection connection = null;
        Map<String, String> headerData;
        try {
            connection = (HttpsURLConnection)downloadFileUrl.openConnection();
            connection.setRequestMethod(HEAD);
            TransferLog.secureLog("Connecting to " + downloadFileUrl);
            connection.connect();
            Map<String, List<String>> headerFields = connection.getHeaderFields();
            // An empty header map is treated as a failed request rather than producing an empty
            // result.
            if (headerFields.isEmpty()) {
                throw new IOException("header fields empty");
            }

            // Find header values from the headerFields.
            headerData = getValuesFromMetaData(headerFields, interestingHeaders);
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return headerData;
    }

    /**
     * Same HEAD lookup for the email information file, except that an empty header map gives an
     * empty result instead of an IOException.
     */
    public static Map<String, String> getMetaFromEmailInformationFile(Context context,
            String method, String... interestingHeaders) throws InvalidAccessTokenException,
            IOException {
        URL downloadFileUrl =
                ServerResponseFetcher.getSignedHeadEmailFileURL(context, getServerKey(context),
                        method);
        HttpsURLConnection connection = null;
        Map<String, String> headerData;
        try {
            connection = (HttpsURLConnection)downloadFileUrl.openConnection();
            connection.setRequestMethod(HEAD);
            TransferLog.secureLog("Connecting to " + downloadFileUrl);
            connection.connect();
            // Find header values from the headerFields.
            headerData = getValuesFromMetaData(connection.getHeaderFields(), interestingHeaders);
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return headerData;
    }

    /**
     * Connects to the signed content-list URL and logs its response code, while the saved body
     * comes from the second stream that downloadInformationFile opens on the same URL.
     */
    public static File sendGetContentListSignedUrl(Context context, String accessToken)
            throws InvalidAccessTokenException, IOException {
        HttpsURLConnection connection = null;
        File fileWithAllContent = null;
        try {
            URL downloadFileUrl =
                    ServerResponseFetcher.getSignedGetContentListURL(context,
                            getServerKey(context), accessToken);
            connection = (HttpsURLConnection)downloadFileUrl.openConnection();
            connection.setRequestMethod(GET);
            TransferLog.secureLog("Connecting to " + downloadFileUrl);
            connection.connect();
            fileWithAllContent = downloadInformationFile(context, connection);
            TransferLog.d("Downloaded content list with response: "
                    + connection.getResponseCode());
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return fileWithAllContent;
    }

    /**
     * Downloads the information file and pairs it with the expiration and server Date headers in
     * an ExpirationInfo; null means the response had no Content-Length.
     */
    public static ExpirationInfo sendGetInformationFileRequestSignedUrl(Context context,
            String accessToken) throws InvalidAccessTokenException, IOException {
        URL downloadFileUrl = ServerResponseFetcher.getSignedGetInformationFileURL(context,
                getServerKey(context), accessToken);

        HttpsURLConnection connection = null;
        ExpirationInfo expirationInfo;
        try {
            connection = (HttpsURLConnection)downloadFileUrl.openConnection();
            connection.setRequestMethod(GET);
            TransferLog.secureLog("Connecting to " + downloadFileUrl);
            connection.connect();

            Map<String, String> headerData = getValuesFromMetaData(connection.getHeaderFields(),
                    CONTENT_LENGTH, X_AMZ_EXPIRATION, HEADER_DATE);
            // Returning here still runs the finally block, so the connection is disconnected on
            // this path too.
            if (headerData.get(CONTENT_LENGTH) == null) {
                return null;
            }
            File fileWithAllContentInformation = downloadInformationFile(context, connection);
            TransferLog.d("Downloaded file with response: " + connection.getResponseCode());

            // Either header may be missing, in which case ExpirationInfo receives null for it.
            expirationInfo = new ExpirationInfo(fileWithAllContentInformation,
                    headerData.get(X_AMZ_EXPIRATION), headerData.get(HEADER_DATE));
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return expirationInfo;
    }

    /**
     * Returns the raw Date header of a HEAD request to this environment's storage location, or
     * null when the response has none; the value is not parsed here.
     */
    public static String getDateFromServer(Context context) throws IOException {
        URL downloadFileUrl;
        if (shouldUseTestServer(context)) {
            downloadFileUrl = new URL("https://storage.example/app-version-test");
        }
        else {
            downloadFileUrl = new URL("https://storage.example/app-version");
        }
        HttpsURLConnection connection = null;
        String date;
        try {
            connection = (HttpsURLConnection)downloadFileUrl.openConnection();
            connection.setRequestMethod(HEAD);
            TransferLog.secureLog("Connecting to " + downloadFileUrl);
            connection.connect();

            Map<String, String> headerData = getValuesFromMetaData(connection.getHeaderFields(),
                    HEADER_DATE);
            date = headerData.get(HEADER_DATE);
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return date;
    }

    /**
     * Fetches config file from Amazon.
     * 
     * @param context Application context.
     * @return Returns a JSONObject containing config data.
     */
    public static JSONObject getXT2Config(Context context) {

        TransferLog.d("Fetching config file...");

        try {
            URL configFileUrl;

            // Unlike the other fixed storage requests, the config URL goes through getUrl, so its
            // host is passed through ICloudStageHandler.resolveHost.
            if (shouldUseTestServer(context)) {
                configFileUrl = getUrl(
                        "https://storage.example/app-version-test/config.json");
            }
            else {
                configFileUrl = getUrl(
                        "https://storage.example/app-version/config.json");
            }

            String rawJSON = FileUtil.readStringFromUrl(configFileUrl);
            // A null body from FileUtil gives null, as do the IO and JSON errors caught below, so
            // callers need only a null check.
            return rawJSON != null ? new JSONObject(rawJSON) : null;
        } catch (IOException | JSONException e) {
            TransferLog.e("Error occurred while fetching|parsing config file.", e);
        }

        return null;
    }

    /**
     * Fetches the number of days before files will be auto deleted on amazon
     * 
     * @return int The number of days before files will be deleted automatically
     */
    public static int getDaysBeforeDelete(Context context) {

        TransferLog.d("Check days before delete on Amazon");

        // Starts at the default so that any IOException below leaves 30 in place.
        int daysBeforeDelete = DAY_COUNT_TO_STORE_DATA;
        Scanner fileInScanner = null;
        try {
            URL contentListFileURL;
            if (shouldUseTestServer(context)) {
                contentListFileURL = new URL(
                        "https://storage.example/app-version-test/days_before_delete");
            }
            else {
                contentListFileURL = new URL(
                        "https://storage.example/app-version/days_before_delete");
            }

            fileInScanner = new Scanner(contentListFileURL.openStream());
            // Only the first integer token of the body is read; a body that does not start with an
            // integer makes Scanner throw its own unchecked exceptions, which the IOException
            // handler does not catch.
            daysBeforeDelete = fileInScanner.nextInt();

            TransferLog.d("Days before delete on Amazon is: " + daysBeforeDelete);
        } catch (IOException e) {
            TransferLog.e("Error reading days before delete on Amazon", e);
        }
        finally {
            // Closing the Scanner also closes the URL stream it wraps.
            if (fileInScanner != null) {
                fileInScanner.close();
            }
        }

        return daysBeforeDelete;
    }

    private static boolean shouldUseTestServer(Context context) {
        // Same environment test as getServerURI and getServerKey, used here to choose between the
        // fixed test and production storage locations.
        return !TransferApplication.overrideForceXtCloudProduction
                && ApkSignatureUtil.isDevelopmentSigned(context);
    }

    private static Map<String, String> getValuesFromMetaData(
            Map<String, List<String>> headerFields, String... interestingHeaders) {
        // Keeps only the first value of each requested header and leaves out headers the response
        // lacks, so callers test for null; asking for Content-Length and x-amz-meta-iv when only
        // Content-Length: 512 is present gives the single entry Content-Length to 512.
        Map<String, String> headerData = new HashMap<String, String>();
        for (String headerKey : interestingHeaders) {
            List<String> headerValuesList = headerFields.get(headerKey);
            if (headerValuesList != null) {
                String headerValue = headerValuesList.get(0);
                headerData.put(headerKey, headerValue);
            }
        }
        return headerData;
    }

    /**
     * Function for requesting encryption and signing key from the cloud
     *
     * @param context the application context
     * @param accessToken the access token with which to request keys
     * @return hash map with the keys retrieved from the server
     * @throws IOException if anything goes wrong with the communication
     * @throws JSONException if invalid json is received from the server
     */
    public static Map<String, String> requestCloudKeys(Context context, AccessToken accessToken)
            throws IOException, JSONException {
        Map<String, String> keys = new HashMap<String, String>();

        // The request body is a JSON object holding the API key, the access token data and the APK
        // version code.
        JSONObject postData = new JSONObject();
        postData.put(JSON_API, getServerKey(context));
        postData.put(JSON_ACCESS_TOKEN, accessToken.getTokenData());
        postData.put(JSON_APP_VERSION, DeviceManager.getApkVersionCode(context));

        // The key endpoint is the environment's server URI with /requestKeys appended.
        CloudPostOperation operation = new CloudPostOperation(
                getServerURI(context) + CLOUD_KEY_REQUEST_URI, postData.toString());

        if (operation.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("Unable to read headers in key retrieval response");
        }

        Map<String, List<String>> headers = operation.getResponseHeaders();

        // Both keys come back as response headers, not in the body, and each header must hold
        // exactly one value, or an IOException is thrown.
        List<String> encryptionKey = headers.get("encryptionKey");
        List<String> signingKey = headers.get("signingKey");

        if (encryptionKey.size() != 1 || signingKey.size() != 1) {
            throw new IOException("Invalid encryption or signing key header length");
        }

        keys.put("encryptionKey", encryptionKey.get(0));
        keys.put("signingKey", signingKey.get(0));

        return keys;
    }

    /**
     * Checks the file at path against the signature header using encryptionKey, then decodes the
     * IV header onto fileInformation; the result reflects only the signature check, and the IV is
     * set either way.
     */
    private static boolean verifySignatureAndSetIV(byte[] encryptionKey,
            HttpsURLConnection connection, String path, FileInformation fileInformation) {
        String signature;
        Map<String, String> headerData = getValuesFromMetaData(connection.getHeaderFields(),
                X_AMZ_META_SIGNATURE, X_AMZ_META_IV);
        signature = headerData.get(X_AMZ_META_SIGNATURE);
        boolean signatureOk = SignatureUtil.verifySignature(path, encryptionKey, signature);
        String base64EncodedIv = headerData.get(X_AMZ_META_IV);
        byte[] iv = Base64.decode(base64EncodedIv.getBytes(), Base64.DEFAULT);
        fileInformation.setIV(iv);
        if (iv == null) {
            TransferLog.d("Initialization vector not found");
        }
        return signatureOk;
    }
}
