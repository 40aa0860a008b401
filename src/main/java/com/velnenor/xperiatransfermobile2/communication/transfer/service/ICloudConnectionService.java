/*
 * Runs an Android service that signs in to iCloud through ICloudLoginHandler, fetches a manifest
 * of contacts, calendar events, photos, videos and documents, and then restores the selected
 * content onto the device one type at a time. Clients call doStart, then doSignIn (and
 * inputAuthenticationCode when a security code is asked for), then doStartSyncDataFetch, and
 * finally startRestoreProcess. doStartSyncDataFetch runs a FetchThread that fills the shared lists
 * and the media map in mIteration. Restoring is a chain: restoreNextContentInQueue picks the next
 * content, a background task imports or downloads it, and importDone records the result and calls
 * restoreNextContentInQueue again. The single mServiceState field, read through isCanceled and
 * isReloading, lets every loop stop early; results reach the UI through the listener set with
 * setListener.
 */
package com.velnenor.xperiatransfermobile2.communication.transfer.service;

import android.app.Notification;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.util.Base64;

import com.velnenor.xperiatransfer.libicloudweb.CalendarImporter;
import com.velnenor.xperiatransfer.libicloudweb.ContactEntity;
import com.velnenor.xperiatransfer.libicloudweb.ICloudContactConversion;
import com.velnenor.xperiatransfer.libicloudweb.ICloudContentHandler;
import com.velnenor.xperiatransfer.libicloudweb.ICloudInfo;
import com.velnenor.xperiatransfer.libicloudweb.ICloudLoginCallbacks;
import com.velnenor.xperiatransfer.libicloudweb.ICloudLoginHandler;
import com.velnenor.xperiatransfer.libicloudweb.ICloudLoginState;
import com.velnenor.xperiatransfer.libicloudweb.ICloudStageHandler;
import com.velnenor.xperiatransfer.libicloudweb.StructuredContactData;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.TransferredContent;
import com.velnenor.xperiatransfermobile2.content.receiver.ios.ICloudMediaHolder;
import com.velnenor.xperiatransfermobile2.content.receiver.ios.ICloudMediaItem;
import com.velnenor.xperiatransfermobile2.content.receiver.ios.ICloudMediaReceiver;
import com.velnenor.xperiatransfermobile2.ios.iossync.app.IOSRestoreProgressEngine;
import com.velnenor.xperiatransfermobile2.ios.iossync.app.IOSServiceState;
import com.velnenor.xperiatransfermobile2.ios.iossync.backup.BackupResult;
import com.velnenor.xperiatransfermobile2.ios.util.WakeLockUtil;
import com.velnenor.xperiatransfermobile2.ui.custom.FakedProgressEngine;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.IOSContentInformation;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.IOSContentProgressListener;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.IOSContentTypeList;
import com.velnenor.xperiatransfermobile2.util.FileUtil;
import com.velnenor.xperiatransfermobile2.util.NotificationHandler;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.idd.IddConstants;
import com.velnenor.xperiatransfermobile2.util.idd.IddManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A started service that clients also bind to. onStartCommand must run before any fetch or import,
 * because it creates the callbacks and the collections those methods use. onBind hands back a
 * local binder that gives clients direct access to this instance.
 */
public class ICloudConnectionService extends Service {

    /**
     * Delay before each ValidationTask run: 1000 × 60 × 5 = 300000 ms, that is five minutes. Each
     * run schedules the next one, so the session is revalidated every five minutes after the
     * manifest fetch.
     */
    private static final long VALIDATION_INTERVAL = 1000 * 60 * 5;
    private ICloudConnectionServiceBinder mLocalBinder = new ICloudConnectionServiceBinder(this);
    private IOSRestoreProgressEngine mRestoreProgressEngine = new IOSRestoreProgressEngine();
    private ICloudConnectionServiceListener mListener;
    /**
     * Raw contact JSON, in page order, collected by handleContacts. getContactsPhotoSize reads it
     * for sizing and importContacts reads it for the import itself.
     */
    private List<JSONObject> mAllContactsList;
    /**
     * Calendar collections keyed by guid. The first collection seen for a guid is kept and later
     * duplicates are ignored.
     */
    private Map<String, JSONObject> mAllEventCollectionsMap;
    /**
     * Every event returned by the yearly queries, including entries of recurring series. It is
     * handed to CalendarImporter together with the details and collections.
     */
    private List<JSONObject> mAllEventsList;
    /**
     * Detail replies, fetched only for non-recurring events and recurrence masters, so this list
     * can be shorter than mAllEventsList. getCalenderCount reports its size.
     */
    private List<JSONObject> mAllEventDetailsList;
    /**
     * Header names and values from the contacts handler's get_photo_authorization action. They are
     * added to every contact photo request and stay empty if that action fails.
     */
    private Map<String, String> mContactPhotoAuthorizationHeaders;
    /**
     * Holds the iteration state, result, error and the per-content media map. The listener
     * receives this object through onActionNeeded.
     */
    private ICloudIteration mIteration = new ICloudIteration();
    /**
     * Read and written by the main thread, the worker threads and the AsyncTasks. STATE_CANCELLED
     * and STATE_RELOADING are polled to stop or hold work.
     */
    private IOSServiceState mServiceState = IOSServiceState.STATE_SPAWNED;
    /**
     * Created in onStartCommand. ICloudLoginHandler and every ICloudStageHandler use it to log and
     * to open raw JSON resources.
     */
    private CallbacksImpl mCallbacks;
    /**
     * Created while the service is constructed, which happens on the main thread, so it posts to
     * the main thread. Background threads use it to deliver listener callbacks there.
     */
    private final Handler mHandler = new Handler();
    private ICloudLoginHandler mICloudLoginHandler;
    private Timer mTimer;
    /**
     * Kept from doSignIn so that a Redirect state can restart sign-in without asking the user
     * again.
     */
    private String mUsername = null;
    private String mPassword = null;
    /**
     * Static flag. It is set while download URLs are being fetched again and cleared when a media
     * transfer pass ends without starting another reload.
     */
    public static boolean isRelaodDownloadUrl = false;
    /**
     * Counts reloads started because of failed or skipped media items. Once it reaches three, the
     * transfer records the skipped items instead of reloading, and then resets the counter to
     * zero.
     */
    public int reloadTimes = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return mLocalBinder;
    }

    @Override
    public void onDestroy() {
        // Releases the wake lock taken in startRestoreProcess and cancels the timer, so no
        // ValidationTask runs against a destroyed service.
        WakeLockUtil.releaseWakeLock(this);
        cancelValidationTimer();
        stopForeground();
        TransferApplication.watch(this);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start replaces the callbacks and all fetched collections, so a second start
        // discards any data from an earlier fetch.
        super.onStartCommand(intent, flags, startId);
        IOSContentTypeList.getInstance().initialize(getApplicationContext());
        mCallbacks = new CallbacksImpl(getApplicationContext());
        mAllContactsList = new ArrayList<>();
        mContactPhotoAuthorizationHeaders = new HashMap<>();
        mAllEventCollectionsMap = new HashMap<>();
        mAllEventsList = new ArrayList<>();
        mAllEventDetailsList = new ArrayList<>();

        // Moves to the foreground with the preparing notification. START_NOT_STICKY means the
        // system does not recreate the service after killing it.
        startForegroundNotification();
        return START_NOT_STICKY;
    }

    /**
     * When the app is swiped out of recents, a critical event is reported and the foreground
     * notification is removed. The service itself is not stopped here.
     */
    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        IddManager.sendIfCritical(IddConstants.Event.XT2_ERROR,
                IddConstants.CriticalTimeActivities.SWIPE_FROM_RECENT);
        stopForeground();
        super.onTaskRemoved(rootIntent);
    }

    private void cancelValidationTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = null;
    }

    /**
     * Sums the Content-Length of every contact photo URL, sending the photo authorization headers
     * with each request. A contact that throws is logged and skipped. After a cancellation, the
     * sum so far is returned.
     */
    private long getContactsPhotoSize() {
        long totalSize = 0;

        for (JSONObject contact : mAllContactsList) {
            if (isCanceled()) {
                TransferLog.d("handle contact cancelled(download photo).");
                break;
            }
            try {
                JSONObject photoJson = contact.optJSONObject("photo");
                if (photoJson != null) {
                    String url = photoJson.optString("url", "");
                    if (!url.isEmpty()) {
                        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url)
                                .openConnection();
                        try {
                            // Requests an unencoded body, so Content-Length is the real photo byte
                            // count and not a compressed size.
                            urlConnection.setRequestProperty("Accept-Encoding", "identity");
                            Set<String> headers = mContactPhotoAuthorizationHeaders.keySet();
                            for (String header : headers) {
                                String headerVal = mContactPhotoAuthorizationHeaders.get(header);
                                if (headerVal != null) {
                                    urlConnection.setRequestProperty(header, headerVal);
                                }
                            }

                            // getContentLength connects and returns -1 when the reply has no
                            // length, so only positive values are added. For example, lengths
                            // 12000, -1 and 8000 give 20000.
                            int size = urlConnection.getContentLength();
                            if (size > 0) {
                                totalSize += size;
                            }
                        } finally {
                            urlConnection.disconnect();
                        }
                    }
                }
            } catch (Exception e) {
                TransferLog.e("Exception in applyBatch", e);
            }
        }

        return totalSize;
    }

    /**
     * Downloads collections, events and event details into the shared calendar fields, and returns
     * a holder with a single entry. The collection list comes from one month-range request. Events
     * come from one request per year, from last year through six years ahead. Each event that is
     * not part of a recurring series, or is its master, gets a detail request. Request IDs start
     * at 5 and increase. A failed event request cancels the service, signals a connection error
     * and returns the holder empty.
     */
    private ICloudMediaHolder handleCalendar(ICloudInfo icloud) {
        ICloudMediaHolder holder = new ICloudMediaHolder();
        ICloudStageHandler stage = new ICloudStageHandler(mCallbacks);
        ICloudContentHandler calendarHandler = new ICloudContentHandler(stage, icloud, "calendar");
        if (!calendarHandler.isActive()) {
            return holder;
        }

        Map<String, String> inputValues = new HashMap<>();
        Map<String, String> outputValues = new HashMap<>();
        Date todayDate = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(todayDate);
        int year = calendar.get(Calendar.YEAR);
        // For a current year Y, the loop below queries Y-1 through Y+6, which is eight yearly
        // requests.
        int minYear = year - 1;
        int maxYear = year + 6;
        // Calendar.MONTH is zero-based, so one is added to get the 1–12 needed by the %02d month
        // field.
        int month = calendar.get(Calendar.MONTH) + 1;

        int requestID = 5;
        inputValues.clear();
        outputValues.clear();
        // The range is the current month (yyyy-MM), ending on day 28. Only the collection list is
        // taken from this request.
        inputValues.put("startDate", String.format(Locale.US, "%d-%02d-01", year, month));
        inputValues.put("endDate", String.format(Locale.US, "%d-%02d-28", year, month));
        inputValues.put("requestID", "" + requestID);
        if (calendarHandler.runAction("get_collections", inputValues, outputValues)) {
            try {
                // Collection guids are merged into the map. A parse error is only logged, and the
                // event requests still run.
                JSONObject collections = new JSONObject(outputValues.get("response_body"));
                JSONArray collectionsArray = collections.getJSONArray("Collection");
                for (int i = 0; i < collectionsArray.length(); i++) {
                    JSONObject collection = collectionsArray.getJSONObject(i);
                    String guid = collection.getString("guid");
                    JSONObject alreadyExists = mAllEventCollectionsMap.get(guid);
                    if (alreadyExists == null) {
                        mAllEventCollectionsMap.put(guid, collection);
                    }
                }
            } catch (Exception e) {
                TransferLog.e(e.getMessage(), e);
            }
        } else {
            TransferLog.d("FAILED collections = " + calendarHandler.getErrorCode());
        }
        // Clears the collections error, so a later getErrorCode reflects only the event requests.
        calendarHandler.resetErrorCode();

        // The collections request used 5. The ID is then bumped after every yearly and detail
        // request: the first year gets 6 and its first detail request gets 7.
        requestID++;
        for (int iYear = minYear; iYear <= maxYear; iYear++) {
            if (isCanceled()) {
                TransferLog.d("handle calendar cancelled.");
                break;
            }
            String start = iYear + "-01-01";
            String end = iYear + "-12-31";

            inputValues.clear();
            outputValues.clear();
            inputValues.put("startDate", start);
            inputValues.put("endDate", end);
            inputValues.put("requestID", "" + requestID);
            requestID++;

            if (calendarHandler.runAction("get_events", inputValues, outputValues)) {
                try {
                    JSONObject events = new JSONObject(outputValues.get("response_body"));
                    // optJSONArray returns null when the reply has no Event array, and that year
                    // is then treated as having no events.
                    JSONArray eventArray = events.optJSONArray("Event");
                    if (eventArray != null) {
                        TransferLog.d("Loading " + eventArray.length() + " events");
                        for (int i = 0; i < eventArray.length(); i++) {
                            if (isCanceled()) {
                                TransferLog.d("handle calendar cancelled(get detail).");
                                break;
                            }
                            try {
                                JSONObject event = eventArray.getJSONObject(i);
                                // Every event is stored, even if its detail request later fails.
                                mAllEventsList.add(event);

                                String recurrence = event.optString("recurrence", "");
                                boolean isRecurrenceMaster = event.optBoolean("recurrenceMaster",
                                        false);
                                // Only events with no recurrence value, or the master of a
                                // recurring series, get a detail request. Other entries of a
                                // series are kept only in mAllEventsList.
                                if (recurrence.isEmpty() || isRecurrenceMaster) {
                                    inputValues.clear();
                                    outputValues.clear();
                                    // The detail request is addressed by the event's parent
                                    // collection guid (pGuid) and by its own guid.
                                    inputValues.put("collectionGuid", event.optString("pGuid"));
                                    inputValues.put("eventGuid", event.optString("guid"));
                                    inputValues.put("requestID", "" + requestID);
                                    requestID++;

                                    if (calendarHandler.runAction("get_event_detail", inputValues,
                                            outputValues)) {
                                        try {
                                            JSONObject eventDetail = new JSONObject(
                                                    outputValues.get("response_body"));
                                            mAllEventDetailsList.add(eventDetail);
                                        } catch (Exception e) {
                                            TransferLog.e("Exception in event detail JSON", e);
                                        }
                                    } else {
                                        TransferLog.d("Event detail download FAILED");
                                    }
                                }
                            } catch (Exception e) {
                                TransferLog.e("Calendar load exception", e);
                            }
                        }
                    }
                } catch (Exception e) {
                    TransferLog.e("Calendar load exception", e);
                }
            } else {
                TransferLog.d("Calendar load failed: " + calendarHandler.getErrorCode());
                // A failed year stops the whole fetch. The cancelled state also stops the other
                // fetch loops, and the listener receives a connection error.
                cancel();
                signalOnError(ICloudErrorState.CONNECTION_ERROR);
                return holder;
            }
        }

        TransferLog.d("Now total " + mAllEventsList.size() + " events ("
                + mAllEventDetailsList.size() + " details) and "
                + mAllEventCollectionsMap.size() + " collections");

        // Calendar data is one entry with a null path. Its size is the character count of the
        // detail list's JSON text, and it stands for the calendar's size in the totals.
        holder.addFile(null, mAllEventDetailsList.toString().length());
        return holder;
    }

    /**
     * Fetches all contacts into mAllContactsList in pages of 200. It returns one null-path entry
     * whose size is the photo total from getContactsPhotoSize plus the character count of the
     * contacts' JSON text. A failed page cancels the service, signals a connection error and
     * returns an empty holder.
     */
    private ICloudMediaHolder handleContacts(ICloudInfo icloud) {
        ICloudMediaHolder holder = new ICloudMediaHolder();
        ICloudStageHandler stage = new ICloudStageHandler(mCallbacks);
        ICloudContentHandler contactsHandler = new ICloudContentHandler(stage, icloud, "contacts");
        if (!contactsHandler.isActive()) {
            return holder;
        }

        Map<String, String> inputValues = new HashMap<>();
        Map<String, String> outputValues = new HashMap<>();
        Map<String, String> authorizationValues = new HashMap<>();

        // Photo authorization is fetched first because getContactsPhotoSize and the later photo
        // downloads both send these headers.
        if (contactsHandler.runAction("get_photo_authorization", inputValues, authorizationValues)) {
            mContactPhotoAuthorizationHeaders = authorizationValues;
        } else {
            TransferLog.d("FAILED to get contact photo authorization");
        }

        final int interval = 200;
        int offset = 0;
        // Starts at 1 so the loop runs at least once. Each page sets it back to 0, and only a
        // contact actually added sets it to 1, so an empty page ends the loop. For example, 450
        // contacts need requests at offsets 0, 200 and 400, plus an empty request at 600.
        int received = 1;
        while (received > 0) {
            if (isCanceled()) {
                TransferLog.d("handle contact cancelled.");
                break;
            }
            inputValues.clear();
            outputValues.clear();
            inputValues.put("offset", "" + offset);
            inputValues.put("limit", "" + interval);
            if (contactsHandler.runAction("get_contacts", inputValues, outputValues)) {
                received = 0;
                // If the whole page body cannot be parsed, received stays 0 and paging stops
                // without an error signal.
                try {
                    JSONObject contacts = new JSONObject(outputValues.get("response_body"));
                    JSONArray contactArray = contacts.getJSONArray("contacts");
                    for (int i = 0; i < contactArray.length(); i++) {
                        try {
                            JSONObject contact = contactArray.getJSONObject(i);
                            mAllContactsList.add(contact);
                            received = 1;
                        } catch (Exception e) {
                            TransferLog.e(e.getMessage(), e);
                        }
                    }
                } catch (Exception e) {
                    TransferLog.e(e.getMessage(), e);
                }
            } else {
                TransferLog.d("Contacts [" +offset +", " +(offset +interval) +") failed: "+contactsHandler.getErrorCode());
                cancel();
                signalOnError(ICloudErrorState.CONNECTION_ERROR);
                return holder;
            }
            offset += interval;
        }

        long totalSize = getContactsPhotoSize();
        holder.addFile(null, totalSize + mAllContactsList.toString().length());
        return holder;
    }

    /**
     * Walks an iCloud Drive folder and its subfolders, registering each item in
     * ICloudDocumentsItemManager. It returns a holder with download URLs and sizes for allowed
     * document files. A null hierarchy starts at the drive root. Files in a page are resolved to
     * URLs with one get_download_url request, and folders are handled by a recursive call whose
     * entries are added to this holder. A failed listing request cancels the service and signals a
     * connection error.
     */
    private ICloudMediaHolder handleDocuments(ICloudInfo icloud ,String targetHierarchy) {
        ICloudMediaHolder holder = new ICloudMediaHolder();
        ICloudStageHandler stage = new ICloudStageHandler(mCallbacks);
        ICloudContentHandler documentsHandler = new ICloudContentHandler(stage, icloud, "iclouddrive");
        if (!documentsHandler.isActive()) {
            return holder;
        }

        if (targetHierarchy == null) {
            targetHierarchy = "FOLDER::com.apple.CloudDocs::root";
        }

        Map<String, String> inputValues = new HashMap<>();
        Map<String, String> outputValues = new HashMap<>();
        final int limit = 8;
        int offset = 0;
        boolean received = true;

        while (received) {
            if (isCanceled()) {
                TransferLog.d("handle documents cancelled.");
                break;
            }
            inputValues.clear();
            outputValues.clear();
            inputValues.put("offset", ""+offset);
            inputValues.put("limit", ""+limit);
            inputValues.put("drivewsid", targetHierarchy);

            if (documentsHandler.runAction("get_retrieve_item", inputValues, outputValues)) {
                received = false;
                try {
                    // The reply is an array whose first element describes the requested folder.
                    // numberOfItems and the items list are read from that element.
                    JSONArray arrays = new JSONArray(outputValues.get("response_body"));
                    JSONObject documents = arrays.getJSONObject(0);
                    int numberOfItems = documents.getInt("numberOfItems");

                    // A negative item count is taken to mean the folder has nothing to list, and
                    // the method returns at once.
                    if (numberOfItems < 0) {
                        TransferLog.d("this hierarchy has no item. targetHierarchy:" + targetHierarchy + ", numberOfItems:" + numberOfItems);
                        return holder;
                    }
                    JSONArray folderArray = documents.getJSONArray("items");
                    JSONArray getUrlArray = new JSONArray();

                    for (int i = 0; i < folderArray.length(); i++) {
                        if (isCanceled()) {
                            TransferLog.d("handle documents cancelled.(retrieve item)");
                            break;
                        }

                        try {
                            JSONObject json = folderArray.getJSONObject(i);

                            ICloudDocumentsItem item = new ICloudDocumentsItem();
                            item.driveId = json.getString("drivewsid");
                            item.id = json.getString("docwsid");
                            item.parentId = json.getString("parentId");
                            item.fileName = json.getString("name");
                            item.extension = json.optString("extension");
                            item.size = json.optLong("size");
                            item.type = json.getString("type");
                            // Registering each item by docwsid lets the URL reply below find it
                            // again by document_id.
                            ICloudDocumentsItemManager.getInstance().add(item);

                            // Files are queued for the batched URL request. Folders are walked at
                            // once by driveId, so the walk is depth-first and nested requests run
                            // before this page's URLs are requested.
                            if (ICloudDocumentsItem.ITEM_TYPE.FILE.isMatch(item.type)) {
                                JSONObject getUrl = new JSONObject();
                                getUrl.put("document_id", item.id);
                                getUrlArray.put(getUrl);
                            } else if (ICloudDocumentsItem.ITEM_TYPE.FOLDER.isMatch(item.type)) {
                                ICloudMediaHolder subfolderHolder = handleDocuments(icloud, item.driveId);
                                List<ICloudMediaItem> mediaItemsList = subfolderHolder.getICloudMediaItems();
                                for (ICloudMediaItem mediaItem : mediaItemsList) {
                                    holder.addFile(mediaItem.getICloudPath(), mediaItem.getFileSize());
                                }
                            }
                        } catch (Exception e) {
                            TransferLog.e(e.getMessage(), e);
                        }
                    }

                    if (isCanceled()) {
                        TransferLog.d("handle documents cancelled.(download url)");
                        break;
                    }

                    // A page that holds only folders makes no URL request.
                    if (getUrlArray.length() > 0) {
                        inputValues.clear();
                        outputValues.clear();
                        inputValues.put("documentIds", getUrlArray.toString());

                        if (documentsHandler.runAction("get_download_url", inputValues, outputValues)) {
                            try {
                                JSONArray downloadUrl = new JSONArray(outputValues.get("response_body"));

                                for (int i = 0; i < downloadUrl.length(); i++) {
                                    JSONObject url = downloadUrl.getJSONObject(i);
                                    // Each reply entry carries its URL inside data_token, keyed to
                                    // the item by document_id.
                                    JSONObject dataToken = url.getJSONObject("data_token");

                                    String id = url.getString("document_id");
                                    ICloudDocumentsItem item = ICloudDocumentsItemManager.getInstance().get(id);
                                    // Only names accepted by FileUtil.isAllowedDocumentFile get a
                                    // download URL and enter the holder. The name is built as
                                    // name, dot, extension. Other files stay registered without a
                                    // URL.
                                    if (FileUtil.isAllowedDocumentFile(item.fileName  +"." +item.extension)) {
                                        item.downloadUrl = dataToken.getString("url");
                                        holder.addFile(item.downloadUrl, item.size);
                                    }
                                }
                            } catch (Exception e) {
                                TransferLog.e(e.getMessage(), e);
                            }
                        } else {
                            TransferLog.d("Documents URL [" +offset +", " +(offset +4) +") failed: "+documentsHandler.getErrorCode());
                        }
                    }
                } catch (Exception e) {
                    TransferLog.e(e.getMessage(), e);
                }
            } else {
                TransferLog.d("Documents [" +offset +", " +(offset +4) +") failed: "+documentsHandler.getErrorCode());
                cancel();
                signalOnError(ICloudErrorState.CONNECTION_ERROR);
                break;
            }
            offset += 4;
        }
        return holder;
    }

    /**
     * Lists photo library records in pages and returns one entry per record of the requested kind.
     * With isIncludeVideo true, only names with an allowed video extension are kept; otherwise
     * only names without one. The owner record name comes from the zoneList stored at login. Each
     * URL is the resOriginalRes template with ${f} replaced by the decoded file name. A failed
     * page cancels the service and signals a connection error.
     */
    private ICloudMediaHolder handlePhotos(ICloudInfo icloud, boolean isIncludeVideo) {
        ICloudMediaHolder holder = new ICloudMediaHolder();
        ICloudStageHandler stage = new ICloudStageHandler(mCallbacks);
        ICloudContentHandler photosHandler = new ICloudContentHandler(stage, icloud, "photos");
        if (!photosHandler.isActive()) {
            return holder;
        }

        String ownerRecordName = null;
        // zoneList is a JSON string stored with the photos content's specific values, so it is not
        // requested here.
        String zoneListStr = icloud.content.get("photos").contentSpecificValues.get("zoneList");
        try {
            JSONObject zones = new JSONObject(zoneListStr);
            JSONArray zonesArray = zones.getJSONArray("zones");
            for (int i = 0; i < zonesArray.length(); i++) {
                JSONObject zone = zonesArray.getJSONObject(i);
                JSONObject zoneID = zone.optJSONObject("zoneID");
                if (zoneID != null) {
                    String name = zoneID.optString("zoneName", "");

                    String owner = zoneID.optString("ownerRecordName", "");
                    if (owner.isEmpty()) {
                        continue;
                    }
                    boolean isPrimary = name.equalsIgnoreCase("PrimarySync");
                    // The first zone with an owner is used as a fallback, and a zone named
                    // PrimarySync (in any case) overrides it. Zones with an empty ownerRecordName
                    // are skipped.
                    if ((ownerRecordName == null) || isPrimary) {
                        ownerRecordName = owner;
                    }
                }
            }
        } catch (Exception e) {
            TransferLog.e(e.getMessage(), e);
        }

        if (ownerRecordName == null) {
            TransferLog.d("FAILED to get photos owner record name");
            return holder;
        }

        Map<String, String> inputValues = new HashMap<>();
        Map<String, String> outputValues = new HashMap<>();
        final int interval = 25;

        int offset = 0;
        // Each page sets received to 0. Any record that is handled, including one skipped for
        // being the other kind, sets it back to 1, so paging continues while pages return records.
        int received = 1;
        while (received > 0) {
            if (isCanceled()) {
                TransferLog.d("handle photos cancelled.");
                break;
            }
            inputValues.clear();
            outputValues.clear();
            inputValues.put("ownerRecordName", ownerRecordName);
            inputValues.put("offset", "" + offset);
            inputValues.put("limit", "50");
            if (photosHandler.runAction("get_photos", inputValues, outputValues)) {
                received = 0;
                try {
                    String photoContentStr = outputValues.get("response_body");
                    JSONObject photoContent = new JSONObject(photoContentStr);
                    JSONArray photos = photoContent.getJSONArray("records");
                    for (int i = 0; i < photos.length(); i++) {
                        if (isCanceled()) {
                            TransferLog.d("handle photos cancelled(download photo).");
                            break;
                        }
                        try {
                            JSONObject photo = photos.getJSONObject(i);
                            JSONObject fields = photo.getJSONObject("fields");
                            JSONObject filenameEnc = fields.getJSONObject("filenameEnc");
                            // File names arrive Base64-encoded in filenameEnc and are decoded as
                            // UTF-8.
                            byte[] decoded = Base64.decode(filenameEnc.getString("value"), Base64.DEFAULT);
                            String fileName = new String(decoded, StandardCharsets.UTF_8);

                            // The photo pass keeps non-videos and the video pass keeps videos. A
                            // skipped record still counts as received, so a page holding only the
                            // other kind does not end paging.
                            if ((isIncludeVideo && !FileUtil.isAllowedVideoExtension(fileName))
                                    || (!isIncludeVideo && FileUtil.isAllowedVideoExtension(fileName))) {
                                received = 1;
                                continue;
                            }
                            String urlTemplate = null;
                            long fileSize = 0;
                            try {
                                JSONObject resOriginalRes = fields.getJSONObject("resOriginalRes");
                                JSONObject value = resOriginalRes.getJSONObject("value");
                                String templateUrl = value.getString("downloadURL");
                                // Replaces the four-character ${f} token with the decoded name, so
                                // A/${f}/B with a.jpg becomes A/a.jpg/B. If the token is missing
                                // or the name is empty, the URL stays null.
                                int templateIndex = templateUrl.indexOf("${f}");
                                if (templateIndex >= 0) {
                                    if (!fileName.isEmpty()) {
                                        String before = templateUrl.substring(0, templateIndex);
                                        String after = templateUrl.substring(templateIndex + 4);
                                        urlTemplate = before + fileName + after;
                                    }
                                }

                                fileSize = value.getLong("size");
                            } catch (Exception e) {
                                TransferLog.e(e.getMessage(), e);
                            }
                            // A record whose original-resource fields fail is still added, with a
                            // null URL and a size of 0 if neither value was read.
                            holder.addFile(urlTemplate, fileSize);
                            received = 1;
                        } catch (Exception e) {
                            TransferLog.e(e.getMessage(), e);
                        }
                    }
                } catch (Exception e) {
                    TransferLog.e(e.getMessage(), e);
                }
            } else {
                TransferLog.d("Photos [" +offset +", " +(offset +interval) +") failed: "+photosHandler.getErrorCode());
                cancel();
                signalOnError(ICloudErrorState.CONNECTION_ERROR);
                break;
            }
            offset += interval;
        }

        return holder;
    }

    /**
     * Records the result for one content type, creates its media object, and starts the next
     * content. The combined contacts-and-call-log type is marked complete as both CONTACTS and
     * CALL_LOG.
     */
    private void importDone(Content content, BackupResult backupResult) {
        TransferLog.d("onImportDone for: " + content);

        IOSContentTypeList contentTypeList = IOSContentTypeList.getInstance();
        TransferredContent.INSTANCE.createMediaObject(this, content);
        if (content == Content.CONTACTS_AND_CALL_LOG) {
            IOSContentTypeList.getInstance().setRestoreCompleted(Content.CONTACTS, backupResult);
            contentTypeList.setRestoreCompleted(Content.CALL_LOG, backupResult);
        } else {
            contentTypeList.setRestoreCompleted(content, backupResult);
        }

        IOSContentInformation contentInformation = IOSContentTypeList.getInstance().get(content);
        if (contentInformation != null) {
            // Media and document types add their bytes file by file while downloading. Other types
            // add their whole size here, and only on success.
            if (!content.isDocumentContent() && !content.isMediaContent() && backupResult.equals(BackupResult.SUCCESS)) {
                contentInformation.updateRestoreTotalBytes(contentInformation.getSize());
            }
        }
        restoreNextContentInQueue();
    }

    private boolean isCanceled() {
        return getServiceState() == IOSServiceState.STATE_CANCELLED;
    }

    private boolean isReloading() {
        return getServiceState() == IOSServiceState.STATE_RELOADING;
    }

    /**
     * Sorts the given list in place by ascending file size and returns the same list, so
     * startMediaTransfer downloads smaller files first. Items of equal size keep their order.
     */
    public static List<ICloudMediaItem> listSorting(List<ICloudMediaItem> fileSizeList) {
        Collections.sort(fileSizeList, new Comparator<ICloudMediaItem>() {
            @Override
            public int compare(ICloudMediaItem itemA, ICloudMediaItem itemB) {
                return Long.compare(itemA.getFileSize(), itemB.getFileSize());
            }
        });
        return fileSizeList;
    }

    /**
     * Marks the service finished and releases the wake lock. It leaves the foreground but keeps
     * the notification (stopForeground(false)), rescans the media directories so downloaded files
     * become visible, and tells the listener RESTORE_COMPLETED.
     */
    private void onRestoreProcessCompleted(boolean successfulRestore) {
        TransferLog.d();
        mServiceState = IOSServiceState.STATE_FINISHED;
        WakeLockUtil.releaseWakeLock(this);
        stopForeground(false);
        FileUtil.updateMediaDatabaseForMediaDirectories(getApplicationContext());

        mIteration.setIterationResult(ICloudIterationResult.RESTORE_COMPLETED);
        signalOnActionNeeded(mIteration);
    }

    /**
     * Fetches download URLs again for one media type after an expired URL or failed items. It sets
     * the reloading state, so the running transfer's onPostExecute does not complete the content.
     * It then clears the content's restore-started mark, deletes target files of items not yet on
     * the device, and passes the refetch to a ReloadThread that resumes the chain.
     */
    private void reloadDownloadUrl(final Content currentContent) {
        isRelaodDownloadUrl = true;
        TransferLog.d();
        mServiceState = IOSServiceState.STATE_RELOADING;
        List<IOSContentInformation> contentInformations = IOSContentTypeList.getInstance().getContentList();
        for (IOSContentInformation contentInformation : contentInformations) {
            Content type = contentInformation.getContentType();
            if (type == currentContent) {
                contentInformation.clearRestoreStarted();
            }
        }

        ICloudMediaHolder holder = mIteration.getMediaInformation().get(currentContent);
        if (holder != null) {
            for (ICloudMediaItem item : holder.getICloudMediaItems()) {
                if (!item.alreadyExistsOnTarget()) {
                    FileUtil.deleteFile(item.getTargetFile());
                }
            }
        }
        new ReloadThread(currentContent).start();
    }

    private void resetSession() {
        if (mICloudLoginHandler != null) {
            mICloudLoginHandler.reset();
        }
    }

    /**
     * Advances the restore chain by one step. When every content is done, it finishes and stops
     * the validation timer. Otherwise it takes the first entry in list order whose mustRestore is
     * true, marks it started, sends its type to the listener, and launches the matching import or
     * download. It is synchronized because importDone and ReloadThread reach it from different
     * threads.
     */
    private synchronized void restoreNextContentInQueue() {
        TransferLog.d();
        IOSContentTypeList contentTypeList = IOSContentTypeList.getInstance();
        if (contentTypeList.isRestoreCompleted()) {
            onRestoreProcessCompleted(true);
            cancelValidationTimer();
            return;
        }

        IOSContentInformation currentContentInformation = null;
        List<IOSContentInformation> contentList = contentTypeList.getContentList();
        for (IOSContentInformation content : contentList) {
            if (content.mustRestore()) {
                currentContentInformation = content;
                break;
            }
        }
        // If no entry must restore but the list is not complete, this returns without starting
        // anything.
        if (currentContentInformation == null) {
            return;
        }

        final Content currentContent = currentContentInformation.getContentType();
        TransferLog.d("Restoring " + currentContent + " from iCloud.");
        currentContentInformation.setRestoreStarted();
        signalOnProcessSizeAndTypeUpdated(0, currentContent.toString());

        switch (currentContent) {
        case CONTACTS:
            importContacts(currentContentInformation);
            break;

        case CALENDAR:
            importCalendar(currentContentInformation);
            break;

        case PHOTOS:
        case VIDEO:
        case DOCUMENTS:
            startMediaTransfer(currentContentInformation);
            break;

        // Types without a case here start no work from this method.
        default:
            break;
        }
    }

    /**
     * This helper and the other signal helpers drop the event when no listener is set.
     */
    private void signalOnActionNeeded(ICloudIteration iteration) {
        if (mListener != null) {
            mListener.onActionNeeded(iteration);
        }
    }

    private void signalOnError(ICloudErrorState error) {
        if (mListener != null) {
            mListener.onError(error);
        }
    }

    private void signalOnProcessSizeAndTypeUpdated(long dataSize, String contentTypeName) {
        if (mListener != null) {
            mListener.onDataManifestUpdated(dataSize, contentTypeName);
        }
    }

    private void signalOnProgressUpdated(double progress, ICloudIterationState state) {
        if (mListener != null) {
            mListener.onProgressUpdated(progress, state);
        }
    }

    /**
     * Shows the preparing notification first, because startForeground uses the notification
     * NotificationHandler then holds. If none is returned, the service stays in the background.
     */
    private void startForegroundNotification() {
        NotificationHandler notificationHandler = NotificationHandler
                .getInstance(getApplicationContext());
        notificationHandler.showTransferNotification(NotificationHandler.NotificationType
                .TYPE_ICLOUD_PREPARING, false);
        Notification notification = notificationHandler.getCurrentNotification();
        if (notification != null) {
            startForeground(notificationHandler.getCurrentNotificationId(), notification);
        }
    }

    /**
     * Downloads every item in this content's holder on an AsyncTask. Target files are prepared
     * under Pictures, or under Documents for DOCUMENTS, and items are fetched smallest first.
     * Failed and skipped names are collected. If any exist, fewer than three reloads have run, and
     * the service is not cancelled, the URLs are reloaded and this pass ends without completing.
     * onPostExecute completes the content only when the service is neither cancelled nor
     * reloading.
     */
    private void startMediaTransfer(IOSContentInformation mediaContentInfo) {
        final Content currentContent = mediaContentInfo.getContentType();
        TransferLog.d("Restoring " + currentContent + " from iCloud.");

        ICloudMediaHolder media = mIteration.getMediaInformation().get(currentContent);
        new AsyncTask<ICloudMediaHolder, Integer, Void>() {
            @Override
            protected Void doInBackground(ICloudMediaHolder... params) {
                String dir = Environment.DIRECTORY_PICTURES;
                if (currentContent == Content.DOCUMENTS) {
                    dir = Environment.DIRECTORY_DOCUMENTS;
                }
                ICloudMediaReceiver.prepareMediaTransferToSession(getApplicationContext(),
                        dir, media);
                long totalTransferSize = 0;
                ArrayList<String> failedAndSkipped = new ArrayList<>();
                int bufferSize = 1024;
                List<ICloudMediaItem> mediaItemsList = media.getICloudMediaItems();
                mediaItemsList = listSorting(mediaItemsList);

                for (ICloudMediaItem mediaItem : mediaItemsList) {
                    // After a cancellation, the remaining items are recorded as skipped and their
                    // target files removed instead of downloaded.
                    if (isCanceled()) {
                        TransferLog.d("transfer cancelled.");
                        failedAndSkipped.add(mediaItem.getFileName());
                        FileUtil.deleteFile(mediaItem.getTargetFile());
                        continue;
                    }

                    // An expired URL ends this pass at once and starts a reload. No later items
                    // are tried, and the content is not completed here because the state is now
                    // reloading.
                    if (mediaItem.isUrlExpired()) {
                        TransferLog.d("download url expired.");
                        reloadDownloadUrl(currentContent);
                        return null;
                    }

                    // Items written in an earlier pass are not fetched again, so a pass after a
                    // reload continues with only what is still missing.
                    if (!mediaItem.alreadyExistsOnTarget()) {
                        try {
                            URL fileUrl = new URL(mediaItem.getICloudPath());
                            HttpURLConnection connection = (HttpURLConnection) fileUrl.openConnection();
                            // Ten-minute connect and read timeouts (600000 ms).
                            connection.setConnectTimeout(600000);
                            connection.setReadTimeout(600000);
                            connection.connect();

                            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);
                                OutputStream output = new FileOutputStream(mediaItem.getTargetFile());

                                byte data[] = new byte[bufferSize];
                                int count;
                                while ((count = input.read(data)) != -1) {
                                    totalTransferSize += count;
                                    output.write(data, 0, count);
                                    // totalTransferSize covers every item in this pass. For
                                    // example, 30 MB written out of 120 MB to restore gives 25.0.
                                    mediaContentInfo.setRestoreProgress(((double) totalTransferSize / (double) mediaContentInfo.getBytesToRestore()) * 100);
                                }
                                // The item's listed size, not the number of bytes read, is added
                                // to the restored total.
                                mediaContentInfo.updateRestoreTotalBytes(mediaItem.getFileSize());
                                mediaItem.setExistsOnTarget(true);
                                output.flush();
                                output.close();
                                input.close();
                            } else {
                                failedAndSkipped.add(mediaItem.getFileName());
                                FileUtil.deleteFile(mediaItem.getTargetFile());
                            }
                        } catch (Exception e) {
                            TransferLog.e("restore documents failed", e);
                            failedAndSkipped.add(mediaItem.getFileName());
                            FileUtil.deleteFile(mediaItem.getTargetFile());
                        }
                    }
                }

                // Reloads are started while reloadTimes is 0, 1 or 2. Once it reaches 3, the
                // failures are stored as skipped, the counter and flag are reset, and the content
                // completes.
                if (failedAndSkipped.size() > 0 && reloadTimes < 3 && !isCanceled()) {
                    reloadDownloadUrl(currentContent);
                    ++reloadTimes;
                    return null;
                }
                mediaContentInfo.setSkippedItems(failedAndSkipped);
                isRelaodDownloadUrl = false;
                reloadTimes = 0;
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if(!isCanceled() && !isReloading()) {
                    // The content succeeds only when no item failed or was skipped; otherwise it
                    // ends with ERROR_NOT_ALL_FILES_TRANSFERRED.
                    boolean backupSuccessful = mediaContentInfo.getSkippedAndFailedItems().size() == 0;
                    IOSContentInformation contentInfo = IOSContentTypeList.getInstance().get(currentContent);
                    contentInfo.setRestoreCompleted(backupSuccessful ? BackupResult.SUCCESS : BackupResult.ERROR_NOT_ALL_FILES_TRANSFERRED);
                    importDone(currentContent, backupSuccessful ? BackupResult.SUCCESS : BackupResult.ERROR_NOT_ALL_FILES_TRANSFERRED);
                }
            }
        }.execute(media);
    }

    /**
     * Setting the preparing state also clears an earlier cancellation before the login steps run
     * on a SignInThread.
     */
    private void startThreadToSignIn(String userName, String passWord) {
        mServiceState = IOSServiceState.STATE_PREPARING_TRANSFER;
        SignInThread signInThread = new SignInThread();
        signInThread.setInputValue("username", userName);
        signInThread.setInputValue("password", passWord);
        signInThread.start();
    }

    /**
     * Schedules one ValidationTask after VALIDATION_INTERVAL. The task calls this method again, so
     * validation repeats every interval.
     */
    private void startValidationTimer() {
        mTimer = new Timer();
        mTimer.schedule(new ValidationTask(), VALIDATION_INTERVAL);
    }

    /**
     * Leaves the foreground, removing its notification, and also hides the iCloud transfer
     * notification.
     */
    private void stopForeground() {
        stopForeground(true);
        NotificationHandler notificationHandler = NotificationHandler
                .getInstance(getApplicationContext());
        notificationHandler.hideNotification(NotificationHandler.NotificationType.TYPE_ICLOUD);
    }

    /**
     * Copies each selected media type's holder total into its bytesToRestore, which
     * startMediaTransfer divides by for progress. It reads the fetched media map, so the fetch
     * must have completed first.
     */
    private void updateMediaBytesToRestore() {
        List<IOSContentInformation> contentInformations = IOSContentTypeList.getInstance().getContentList();
        for (IOSContentInformation contentInformation : contentInformations) {
            if (contentInformation.mustRestore()) {
                Content type = contentInformation.getContentType();
                switch (type) {
                case PHOTOS:
                case VIDEO:
                case DOCUMENTS:
                    contentInformation.setBytesToRestore(mIteration.getMediaInformation()
                            .get(contentInformation.getContentType()).getTotalSize());
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Starts one thread per photo. Each thread passes its bytes, or null, to the shared
     * DownloadedDataSync, so importContacts can write photos as they arrive.
     */
    protected void addPhotoDownload(final String urlString,
                                    final long rawContactId,
                                    final Map<String, String> authorizationNameValuePairs,
                                    final DownloadedDataSync transferProgress) {
        new Thread() {
            @Override
            public void run() {
                runPhotoDownload(urlString, rawContactId, authorizationNameValuePairs, transferProgress);
            }
        }.start();
    }

    public void addRestoreProgressListener(IOSContentProgressListener progressListener) {
        TransferLog.d("Added restore progress listener");
        mRestoreProgressEngine.addProgressListener(progressListener);
    }

    public void removeRestoreProgressListener(IOSContentProgressListener progressListener) {
        mRestoreProgressEngine.removeProgressListener(progressListener);
    }

    /**
     * Only sets the cancelled state and leaves the foreground. Running loops notice the change at
     * their next isCanceled check, and a network call already in progress finishes first.
     */
    public void cancel() {
        TransferLog.d();
        mServiceState = IOSServiceState.STATE_CANCELLED;
        stopForeground();
    }

    public void cancelRestore() {
        TransferLog.d();
        // Resets the restore progress engine before cancelling.
        mRestoreProgressEngine.reset(true);
        cancel();
    }

    public void doSignIn(String userName, String passWord) {
        // The password is kept for a later redirect restart but never written to the log.
        TransferLog.secureLog("username = [" + userName + "] / password = [***]");
        mPassword = passWord;
        mUsername = userName;
        startThreadToSignIn(userName, passWord);
    }

    /**
     * Resets the iteration, creates the login handler on first use or resets its session after
     * that, and asks the listener for a login when prepareSession reports InProgress. It must run
     * before doSignIn or inputAuthenticationCode, because the SignInThread constructor uses
     * mICloudLoginHandler.
     */
    public void doStart() {
        mServiceState = IOSServiceState.STATE_PREPARING_TRANSFER;
        TransferLog.d();
        mIteration.setIterationState(ICloudIterationState.INITIAL);
        mIteration.setIterationResult(null);
        if (mICloudLoginHandler == null) {
            mICloudLoginHandler = new ICloudLoginHandler(mCallbacks);
        } else {
            resetSession();
        }

        Enum state = mICloudLoginHandler.prepareSession();
        if (state == ICloudLoginState.InProgress) {
            mIteration.setIterationResult(ICloudIterationResult.LOGIN_REQUIRED);
            signalOnActionNeeded(mIteration);
        }
    }

    public void doStartSyncDataFetch() {
        TransferLog.d();
        // FetchThread uses getICloudInfo from the login handler, so a sign-in must have finished
        // first.
        new FetchThread().start();
    }

    /**
     * Counts fetched event details, not all events.
     */
    public long getCalenderCount() {
        return mAllEventDetailsList.size();
    }

    public long getContentsCount() {
        return mAllContactsList.size();
    }

    public FakedProgressEngine getRestoreProgressEngine() {
        return mRestoreProgressEngine;
    }

    public IOSServiceState getServiceState() {
        return mServiceState;
    }

    /**
     * Imports the fetched calendar data through CalendarImporter on an AsyncTask. Calendars and
     * then events are prepared. If either step fails, the content is completed as ERROR_OTHER from
     * the background thread and onPostExecute does nothing more. Each importable event is first
     * checked with an assert batch before it is imported.
     */
    protected void importCalendar(IOSContentInformation mediaContentInfo) {
        TransferLog.d("Import from " + mAllEventsList.size() + " events ("
                + mAllEventDetailsList.size() + " details) and "
                + mAllEventCollectionsMap.size() + " collections");
        ContentResolver contentResolver = getApplicationContext().getContentResolver();
        final CalendarImporter calendarImporter = new CalendarImporter(
                mCallbacks,
                mAllEventCollectionsMap,
                mAllEventsList,
                mAllEventDetailsList);

        new AsyncTask<ICloudMediaHolder, Integer, Void>() {
            private boolean mPrepFailed = false;

            @Override
            protected Void doInBackground(ICloudMediaHolder... params) {
                boolean prepResult = calendarImporter.prepareCalendars(getApplicationContext(),
                        contentResolver, 0, null, null, true, false);
                if (!prepResult) {
                    IOSContentInformation contentInformation = IOSContentTypeList.getInstance()
                            .get(mediaContentInfo.getContentType());
                    contentInformation.setRestoreCompleted(BackupResult.ERROR_OTHER);
                    importDone(mediaContentInfo.getContentType(), BackupResult.ERROR_OTHER);
                    TransferLog.d("FAILED to prepare calendars for importing events to");
                    mPrepFailed = true;
                    return null;
                }
                prepResult = calendarImporter.prepareEvents();
                if (!prepResult) {
                    IOSContentInformation contentInformation = IOSContentTypeList.getInstance()
                            .get(mediaContentInfo.getContentType());
                    contentInformation.setRestoreCompleted(BackupResult.ERROR_OTHER);
                    importDone(mediaContentInfo.getContentType(), BackupResult.ERROR_OTHER);
                    TransferLog.d("FAILED to prepare events for importing");
                    mPrepFailed = true;
                    return null;
                }

                int eventCount = calendarImporter.getImportableEventCount();
                int importCount = 0;
                int alreadyExistsCount = 0;
                for (int i = 0; i < eventCount; i++) {
                    if (isCanceled()) {
                        TransferLog.d("Calendar import canceled.");
                        return null;
                    }
                    try {
                        ArrayList<ContentProviderOperation> testQuery =
                                calendarImporter.getEventAssertQuery(i);
                        if (testQuery != null) {
                            // An assert batch whose expected count is not met throws
                            // OperationApplicationException. That exception is counted as the
                            // event already existing, and the event is skipped.
                            contentResolver.applyBatch("com.android.calendar", testQuery);
                        }
                    } catch (OperationApplicationException e) {
                        alreadyExistsCount++;
                        continue;
                    } catch (Exception e) {
                        // Any other error from the check is logged, and the event is imported
                        // anyway.
                        TransferLog.e(e.getMessage(), e);
                    }

                    long eventId = calendarImporter.importEvent(contentResolver, i);
                    // importEvent returns 0 when the event could not be inserted.
                    if (eventId == 0) {
                        TransferLog.d("FAILED to import event " + i);
                    } else {
                        importCount++;
                    }
                }
                TransferLog.d(new StringBuffer()
                        .append("Calendar, ").append("imported ").append(importCount)
                        .append(" of ").append(" events").append(" and ")
                        .append(alreadyExistsCount).append("already existed.").toString());

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // A cancelled import leaves the content without a result and does not advance the
                // chain.
                if (isCanceled()) {
                    TransferLog.d("Calendar import canceled");
                    return;
                }
                if (mPrepFailed) {
                    return;
                }
                IOSContentInformation contentInformation = IOSContentTypeList.getInstance()
                        .get(mediaContentInfo.getContentType());
                contentInformation.setRestoreCompleted(BackupResult.SUCCESS);
                importDone(mediaContentInfo.getContentType(), BackupResult.SUCCESS);
                TransferLog.d("Calendar import completed.");
            }
        }.execute();
    }

    /**
     * Imports the fetched contacts on an AsyncTask in two phases. First, each contact is
     * converted, checked against existing names, inserted with one batch, and its photo download
     * started. Then the task waits on the DownloadedDataSync for every started photo and writes
     * each one into its new raw contact's display photo.
     */
    protected void importContacts(IOSContentInformation mediaContentInfo) {
        TransferLog.d("Import " + mAllContactsList.size() + " contacts");
        final DownloadedDataSync photosDataSync = new DownloadedDataSync();
        ContentResolver contentResolver = getApplicationContext().getContentResolver();
        new AsyncTask<ICloudMediaHolder, Integer, Void>() {
            @Override
            protected Void doInBackground(ICloudMediaHolder... params) {
                int completionCount = 0;
                int expectedPhotoDownloadCount = 0;
                try {
                    for (JSONObject jsonContact : mAllContactsList) {
                        if (isCanceled()) {
                            return null;
                        }
                        StructuredContactData contact = ICloudContactConversion.makeStructuredContact(jsonContact);
                        // Every imported contact is placed in a fixed local phone account type and
                        // name.
                        contact.contactInfo.accountType = "com.sonyericsson.localcontacts";
                        contact.contactInfo.accountName = "Phone contacts";

                        try {
                            ContactEntity entry = contact.getFirstEntityOfType("vnd.android.cursor.item/name");
                            if (entry != null) {
                                // The name entity's assert batch throws
                                // OperationApplicationException when that name already exists. The
                                // contact is then skipped entirely, including its progress step.
                                ArrayList<ContentProviderOperation> operations = entry.getAssertQuery();
                                contentResolver.applyBatch("com.android.contacts", operations);
                            }
                        } catch (OperationApplicationException e) {
                            TransferLog.d("Contact with this name already exists");
                            continue;
                        } catch (Exception e) {
                            TransferLog.e(e.getMessage(), e);
                        }

                        try {
                            ArrayList<ContentProviderOperation> operations = contact.getContactCreationBatch();
                            ContentProviderResult[] contentProviderResults = contentResolver.applyBatch("com.android.contacts", operations);
                            // The first result of the creation batch is the raw contact insert.
                            // Its id is the one the photo is later written to.
                            Uri rawUri = contentProviderResults[0].uri;
                            long rawContactId = ContentUris.parseId(rawUri);

                            JSONObject photoJson = jsonContact.optJSONObject("photo");
                            if (photoJson != null) {
                                String photoDownloadUrl = photoJson.optString("url", "");
                                if (!photoDownloadUrl.isEmpty()) {
                                    // Counted only when a download actually starts, because the
                                    // second phase waits for exactly this many results.
                                    expectedPhotoDownloadCount++;
                                    addPhotoDownload(photoDownloadUrl, rawContactId,
                                            mContactPhotoAuthorizationHeaders, photosDataSync);
                                }
                            }
                        } catch (Exception e) {
                            TransferLog.e("Exception in applyBatch", e);
                        }

                        completionCount++;
                        // For example, the 50th contact processed out of 200 gives 25.0. Skipped
                        // duplicates do not advance the count.
                        double progress = (double) completionCount / (double) mAllContactsList.size();
                        mediaContentInfo.setRestoreProgress(progress * 100);
                    }
                } catch (Exception e) {
                    TransferLog.e(e.getMessage(), e);
                } // End of processing JSON objects;

                TransferLog.d("Contact batches done, will write contact photos");

                // Blocks until a result is queued, and returns null once
                // expectedPhotoDownloadCount results have been taken, which ends the loop. With no
                // photos expected, it returns null at once.
                DownloadedData downloadedData =
                        photosDataSync.getNextDownload(expectedPhotoDownloadCount);
                while (downloadedData != null) {
                    if (isCanceled()) {
                        return null;
                    }
                    if (downloadedData.data != null) {
                        Uri rawContactUri = ContentUris
                                .withAppendedId(ContactsContract.RawContacts.CONTENT_URI, downloadedData.idNumber);
                        // The raw contact's display_photo path lets the contacts provider store
                        // the full-size photo through a writable asset descriptor.
                        Uri photoUri = Uri.withAppendedPath(rawContactUri, "display_photo");

                        try {
                            AssetFileDescriptor fileDescriptor = contentResolver.openAssetFileDescriptor(photoUri, "rw");
                            OutputStream outputStream = fileDescriptor.createOutputStream();
                            outputStream.write(downloadedData.data);
                            outputStream.flush();
                            outputStream.close();
                            fileDescriptor.close();
                        } catch (Exception e) {
                            TransferLog.e("Exception writing photo asset " + downloadedData.idNumber, e);
                        }
                    } else {
                        TransferLog.d("NULL photo download for " + downloadedData.idNumber);
                    }

                    downloadedData = photosDataSync.getNextDownload(expectedPhotoDownloadCount);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // A cancelled import does not record a result or start the next content.
                if (isCanceled()) {
                    TransferLog.d("Contact import canceled");
                    return;
                }

                IOSContentInformation contentInformation = IOSContentTypeList.getInstance()
                        .get(mediaContentInfo.getContentType());
                contentInformation.setRestoreCompleted(BackupResult.SUCCESS);
                importDone(mediaContentInfo.getContentType(), BackupResult.SUCCESS);
                TransferLog.d("Contact import complete");
            }
        }.execute();
    }

    /**
     * Starts a new SignInThread whose only input is the authCode, to answer the security_code
     * request left by the earlier pass.
     */
    public synchronized void inputAuthenticationCode(final String authenticationCode) {
        TransferLog.secureLog("authCode = [***]");
        SignInThread signInThread = new SignInThread();
        signInThread.setInputValue("authCode", authenticationCode);
        signInThread.start();
    }

    /**
     * Reads until read returns -1 and collects the bytes. Returns null on a read error.
     */
    protected byte[] readAllToBytes(InputStream inputStream) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int nRead = inputStream.read(buffer);
            while (nRead > 0) {
                outputStream.write(buffer, 0, nRead);
                nRead = inputStream.read(buffer);
            }
            buffer = outputStream.toByteArray();
            return buffer;
        } catch (Exception e) {
            TransferLog.e("Exception reading byte array from input stream", e);
            return null;
        }
    }

    /**
     * Uses the same loop as readAllToBytes but decodes the bytes as UTF-8. Returns an empty string
     * on error.
     */
    protected String readAllToString(InputStream inputStream) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int nRead = inputStream.read(buffer);
            while (nRead > 0) {
                outputStream.write(buffer, 0, nRead);
                nRead = inputStream.read(buffer);
            }
            return outputStream.toString(StandardCharsets.UTF_8.toString());
        } catch (Exception e) {
            TransferLog.e("Exception reading string from input stream", e);
            return "";
        }
    }

    public void readyToRestore() {
        mServiceState = IOSServiceState.STATE_READY_TO_RESTORE;
    }

    /**
     * Clears the listener only when it is the one passed in, so an old listener cannot remove a
     * newer one.
     */
    public synchronized void removeListener(ICloudConnectionServiceListener listener) {
        if (listener == mListener) {
            mListener = null;
        }
    }

    /**
     * Uses mICloudLoginHandler, so it works only after doStart has created it.
     */
    public void resetErrorState() {
        TransferLog.d();
        mIteration.setError(ICloudErrorState.NO_ERROR);
        mICloudLoginHandler.resetTwoFactorFailed();
    }

    /**
     * Downloads one contact photo with the authorization headers. After the request it always
     * passes a result to transferProgress: the bytes on a 2xx reply and null otherwise. The
     * waiting loop in importContacts therefore counts each started download.
     */
    protected void runPhotoDownload(
            String urlString,
            long rawContactId,
            Map<String, String> authorizationNameValuePairs,
            DownloadedDataSync transferProgress) {
        byte[] returnData = null;

        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            Set<String> headers = authorizationNameValuePairs.keySet();
            for (String header : headers) {
                String headerVal = authorizationNameValuePairs.get(header);
                if (headerVal != null) {
                    conn.setRequestProperty(header, headerVal);
                }
            }
            conn.setDoInput(true);
            conn.setRequestMethod("GET");
            HttpURLConnection connection = conn;
            int responseCode = connection.getResponseCode();
            if (responseCode >= 200 && responseCode <= 299) {
                InputStream dataStream = connection.getInputStream();
                byte[] fileContent = null;
                try (dataStream){
                    fileContent = readAllToBytes(dataStream);
                    if (fileContent != null) {
                        returnData = fileContent;
                    }
                }
            } else {
                // For other replies the error body is read only so that it can be logged.
                String result = "";
                InputStream errorStream = connection.getErrorStream();
                if (errorStream != null) {
                    try (errorStream){
                        result = readAllToString(errorStream);
                    }
                }
                TransferLog.d("Error response " + responseCode + " downloading photo for " + rawContactId + ": " + result);
            }
        } catch (Exception e) {
            TransferLog.e("Exception downloading photo for " + rawContactId, e);
        }
        transferProgress.addDownloadedData(returnData, rawContactId);
    }

    public synchronized void setListener(ICloudConnectionServiceListener listener) {
        mListener = listener;
    }

    /**
     * Enters the restoring state, takes a wake lock, returns to the foreground with the current
     * notification, sets the media byte totals, and starts the first content. It needs a completed
     * fetch, since updateMediaBytesToRestore reads the fetched media map.
     */
    public void startRestoreProcess() {
        mServiceState = IOSServiceState.STATE_RESTORING;
        WakeLockUtil.acquireWakeLock(this);
        NotificationHandler notificationHandler = NotificationHandler
                .getInstance(getApplicationContext());
        Notification notification = notificationHandler.getCurrentNotification();
        if (notification != null) {
            startForeground(notificationHandler.getCurrentNotificationId(), notification);
        }
        updateMediaBytesToRestore();
        restoreNextContentInQueue();
    }

    /**
     * Leaves the foreground and stops the service from a separate thread. onDestroy then releases
     * the wake lock and the timer.
     */
    public void stop() {
        new Thread(new Runnable() {
            public void run() {
                stopForeground(true);
                stopSelf();
            }
        }).start();
    }

    /**
     * Adapter through which the iCloud library logs and loads its JSON definitions. Each resource
     * name is looked up as a raw resource in the application's package.
     */
    static class CallbacksImpl implements ICloudLoginCallbacks {

        Context mContext;

        public CallbacksImpl(Context context) {
            mContext = context;
        }

        public void logException(String string, Exception e) {
            TransferLog.e(string, e);
        }

        public void logString(String string) {
            TransferLog.d(string);
        }

        public InputStream openJSONResourceStream(String resourceName) {
            InputStream stream = null;
            try {
                int resourceId = mContext.getResources()
                        .getIdentifier(resourceName, "raw", mContext.getPackageName());
                // getIdentifier returns 0 for an unknown name. openRawResource then throws, and
                // this method returns null.
                stream = mContext.getResources().openRawResource(resourceId);
            } catch (Exception e) {
                TransferLog.e("fail to open resource", e);
            }
            return stream;
        }
    }
    /**
     * Fetches the listing for one media content again and copies the new download URLs into the
     * items already chosen for transfer, then resumes restoring. Content other than PHOTOS and
     * DOCUMENTS is fetched again as video.
     */
    private class ReloadThread extends Thread {
        private Content mCurrentContent;

        public ReloadThread(Content currentContent) {
            mCurrentContent = currentContent;
        }

        @Override
        public void run() {
            ICloudInfo iCloudInfo = mICloudLoginHandler.getICloudInfo();
            ICloudMediaHolder newIMediaItems = null;
            switch (mCurrentContent) {
                case PHOTOS:
                    newIMediaItems = handlePhotos(iCloudInfo, false);
                    break;
                case DOCUMENTS:
                    newIMediaItems = handleDocuments(iCloudInfo, null);
                    break;
                default:
                    newIMediaItems = handlePhotos(iCloudInfo, true);
                    break;
            }

            // A cancellation during the new fetch leaves the state cancelled and ends the chain
            // here.
            if (isCanceled()) {
                TransferLog.d("transfer cancelled.");
                return;
            }

            ICloudMediaHolder pickedItems = mIteration.getMediaInformation().get(mCurrentContent);
            List<ICloudMediaItem> newItemsList = newIMediaItems.getICloudMediaItems();
            List<ICloudMediaItem> pickItemsList = pickedItems.getICloudMediaItems();
            for (ICloudMediaItem pickedItem : pickItemsList) {
                for (ICloudMediaItem newItem : newItemsList) {
                    // Items are paired by file name. A picked item with no match keeps its old
                    // URL, and with duplicate names the last match wins.
                    if (pickedItem.getFileName().equals(newItem.getFileName())) {
                        pickedItem.updateICloudPath(newItem.getICloudPath());
                    }
                }
            }
            // Leaving the reloading state before restoreNextContentInQueue lets the new transfer's
            // onPostExecute complete the content.
            mServiceState = IOSServiceState.STATE_RESTORING;
            restoreNextContentInQueue();
        }
    }

    /**
     * Result of one photo download: the bytes (null when the download failed) and the raw contact
     * id they belong to.
     */
    protected class DownloadedData {
        public byte[] data;
        public long idNumber;

        public DownloadedData(byte[] data, long idNumber) {
            super();
            this.data = data;
            this.idNumber = idNumber;
        }
    }

    /**
     * Monitor-based queue between the photo download threads and the contact import task.
     * Producers append and notify, and the consumer takes items in arrival order.
     */
    protected class DownloadedDataSync {
        private List<DownloadedData> downloadedDataList = new ArrayList<>();
        /**
         * Number of items handed to the consumer. It is compared with the expected total to decide
         * when to stop waiting.
         */
        private int totalReturned = 0;

        public DownloadedDataSync() {
        }

        public synchronized void addDownloadedData(byte[] data, long idNumber) {
            DownloadedData downloadedData = new DownloadedData(data, idNumber);
            downloadedDataList.add(downloadedData);
            notifyAll();
        }

        /**
         * Waits while nothing is queued and fewer than totalToTransfer items have been returned; a
         * negative total keeps waiting with no limit. For example, with a total of 3, the fourth
         * call returns null at once because totalReturned is already 3.
         */
        public synchronized DownloadedData getNextDownload(int totalToTransfer) {
            DownloadedData downloadedData = null;
            while ((downloadedData == null) && ((totalToTransfer < 0) || (totalToTransfer > totalReturned))) {
                if (!downloadedDataList.isEmpty()) {
                    downloadedData = downloadedDataList.get(0);
                    downloadedDataList.remove(0);
                } else {
                    try {
                        // wait releases the monitor, so addDownloadedData can add an item and call
                        // notifyAll. An interruption is logged and the loop waits again.
                        wait();
                    } catch (Exception e) {
                        TransferLog.e(e.getMessage(), e);
                    }
                }
            }
            if (downloadedData != null) {
                totalReturned++;
            }
            return downloadedData;
        }
    }

    /**
     * Builds the media map on a background thread by calling the matching handle method for each
     * entry in the content list. After each entry it posts progress and a running size total to
     * the main thread. At the end it posts the map into mIteration, reports
     * MANIFEST_FETCH_COMPLETED, and starts the validation timer.
     */
    private class FetchThread extends Thread {

        /**
         * Sums the holders of the five fetchable types. Types that were not fetched are absent
         * from the map and add nothing.
         */
        private long getPrepareTotalSize(Map<Content, ICloudMediaHolder> mediaInfo) {
            List<Content> types = new ArrayList<>();
            types.add(Content.CONTACTS);
            types.add(Content.CALENDAR);
            types.add(Content.PHOTOS);
            types.add(Content.VIDEO);
            types.add(Content.DOCUMENTS);

            long totalSize = 0;
            for (Content type : types) {
                ICloudMediaHolder mediaHolder = mediaInfo.get(type);
                if (mediaHolder != null) {
                    totalSize += mediaHolder.getTotalSize();
                }
            }
            return totalSize;
        }

        @Override
        public void run() {
            final Map<Content, ICloudMediaHolder> mediaInfo = new HashMap<>();
            IOSContentTypeList contentList = IOSContentTypeList.getInstance();

            for (IOSContentInformation info : contentList.getContentList()) {
                ICloudMediaHolder holder;
                switch (info.getContentType()) {
                    case CONTACTS:
                        holder = handleContacts(mICloudLoginHandler.getICloudInfo());
                        mediaInfo.put(Content.CONTACTS, holder);
                        break;

                    case CALENDAR:
                        holder = handleCalendar(mICloudLoginHandler.getICloudInfo());
                        mediaInfo.put(Content.CALENDAR, holder);
                        break;

                    case PHOTOS:
                        holder = handlePhotos(mICloudLoginHandler.getICloudInfo(), false);
                        mediaInfo.put(Content.PHOTOS, holder);
                        break;

                    case DOCUMENTS:
                        holder = handleDocuments(mICloudLoginHandler.getICloudInfo(),null);
                        mediaInfo.put(Content.DOCUMENTS, holder);
                        break;

                    case VIDEO:
                        holder = handlePhotos(mICloudLoginHandler.getICloudInfo(), true);
                        mediaInfo.put(Content.VIDEO, holder);
                        break;

                    default:
                        break;
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Progress is map entries over list entries, so 2 of 4 gives 0.5. Types
                        // with no case add no map entry, which keeps this below 1 until the final
                        // post sends 1.0.
                        double progress = (double) mediaInfo.size() / contentList.getContentList().size();
                        signalOnProgressUpdated(progress,
                                ICloudIterationState.DOWNLOAD_MANIFEST_FILES);
                        long totalSize = getPrepareTotalSize(mediaInfo);
                        signalOnProcessSizeAndTypeUpdated(totalSize, info.getContentType().toString());
                    }
                });
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    signalOnProgressUpdated(1.0d, ICloudIterationState.DOWNLOAD_MANIFEST_FILES);
                    mIteration.setIterationResult(ICloudIterationResult.MANIFEST_FETCH_COMPLETED);
                    mIteration.setMediaInformation(mediaInfo);
                    signalOnActionNeeded(mIteration);
                    // A cancelled fetch resets the login session here. The iteration result is
                    // delivered either way.
                    if (isCanceled()) {
                        mICloudLoginHandler.reset();
                    }
                    startValidationTimer();
                }
            });
        }
    }

    /**
     * Drives the login state machine. It runs steps while the state is InProgress or RequireInput,
     * answering each requested input from this thread's values or from the device locale. Finished
     * reports LOGIN_SUCCESS; Redirect resets the handler and restarts sign-in with the stored
     * credentials. Other end states become listener errors on the main thread.
     */
    private class SignInThread extends Thread {
        private Map<String, String> mInputValue;

        public SignInThread() {
            mInputValue = new HashMap<>();
            // Clears the handler's last error, so getErrorCode after the loop reflects this pass
            // only. mICloudLoginHandler must already exist.
            mICloudLoginHandler.resetErrorCode();
        }

        private String getInputValue(String key) {
            return mInputValue.get(key);
        }

        @Override
        public void run() {
            Enum state = mICloudLoginHandler.prepareSession();

            while (state == ICloudLoginState.InProgress || state == ICloudLoginState.RequireInput) {
                if (isCanceled()) {
                    TransferLog.d("sign-in cancelled.");
                    // Cancelling during sign-in puts the service back into the preparing state, so
                    // the next sign-in is not treated as cancelled.
                    mServiceState = IOSServiceState.STATE_PREPARING_TRANSFER;
                    return;
                }
                state = mICloudLoginHandler.runStep();

                while (state == ICloudLoginState.RequireInput) {
                    String required = mICloudLoginHandler.getRequiredInput();
                    String inputValue = null;

                    switch (required) {
                        case "locale":
                            Locale defaultLocale = Locale.getDefault();
                            // The locale is sent as language_country, for example en_US.
                            inputValue = defaultLocale.getLanguage() + "_" + defaultLocale.getCountry();
                            break;
                        case "login_email":
                            inputValue = getInputValue("username");
                            break;
                        case "login_password":
                            inputValue = getInputValue("password");
                            break;
                        case "security_code":
                            inputValue = getInputValue("authCode");
                            // With no code on this thread, the listener is asked for a two-factor
                            // code and this thread ends. inputAuthenticationCode later starts a
                            // thread that supplies the code.
                            if (inputValue == null) {
                                mIteration.setIterationResult(ICloudIterationResult.TWO_FACTOR_AUTH_REQUIRED);
                                signalOnActionNeeded(mIteration);
                                return;
                            }
                            break;
                        default:
                            break;
                    }

                    if (inputValue != null) {
                        state = mICloudLoginHandler.inputValue(required, inputValue);
                    }
                }
            }

            String errorMessage = mICloudLoginHandler.getErrorCode();
            TransferLog.d("ICloud loop exited with state = " + state.toString());
            if (state == ICloudLoginState.Finished) {
                mIteration.setIterationResult(ICloudIterationResult.LOGIN_SUCCESS);
                // Success is signalled directly from this thread, while the errors below are
                // posted to the main thread.
                signalOnActionNeeded(mIteration);
            } else if (state == ICloudLoginState.Redirect) {
                mICloudLoginHandler.reset();
                // The new sign-in thread is started from this one, and this thread ends without
                // signalling anything.
                startThreadToSignIn(mUsername, mPassword);
                return;
            } else {
                // Known error codes are mapped to specific errors. Any other code (a failed
                // request, an unexpected reply) and a null code are reported as a connection error.
                if (errorMessage != null) {
                    if (errorMessage.equals("login_failed")) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                signalOnError(ICloudErrorState.NOT_AUTHORIZED);
                            }
                        });
                    } else if (errorMessage.equals("account_disabled")) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                signalOnError(ICloudErrorState.ACCOUNT_DISABLED);
                            }
                        });
                    } else if (errorMessage.equals("two_factor_failed")) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                signalOnError(ICloudErrorState.TWO_FACTOR_AUTHORIZATION_ERROR);
                            }
                        });
                    } else if (errorMessage.equals("verification_code_limit")) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                signalOnError(ICloudErrorState.VERIFICATION_CODE_LIMIT);
                            }
                        });
                    } else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                signalOnError(ICloudErrorState.CONNECTION_ERROR);
                            }
                        });
                    }
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            signalOnError(ICloudErrorState.CONNECTION_ERROR);
                        }
                    });
                }
            }
        }

        public void setInputValue(String key, String value) {
            mInputValue.put(key, value);
        }
    }

    /**
     * Runs on the Timer thread: it validates the login session and then schedules the next run.
     */
    private class ValidationTask extends TimerTask {
        @Override
        public void run() {
            mICloudLoginHandler.validate();
            startValidationTimer();
        }
    }
}
