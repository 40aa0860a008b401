package com.velnenor.xperiatransfermobile2.util.idd;

import android.os.Build;

import com.velnenor.xperiatransfermobile2.communication.connection.ConnectionController;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.ios.iossync.backup.BackupResult;
import com.velnenor.xperiatransfermobile2.ios.iossync.lockdown.DeviceProperties;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.IOSContentInformation;
import com.velnenor.xperiatransfermobile2.util.ContentInformationSorter;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.IOSContentInformationSorter;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.XTConstants;
import com.velnenor.xperiatransfermobile2.util.idd.IddConstants.AppStartEvent;
import com.velnenor.xperiatransfermobile2.util.idd.IddConstants.CancelReason;
import com.velnenor.xperiatransfermobile2.util.idd.IddConstants.Company;
import com.velnenor.xperiatransfermobile2.util.idd.IddConstants.CriticalTimeActivities;
import com.velnenor.xperiatransfermobile2.util.idd.IddConstants.ErrorTypes;
import com.velnenor.xperiatransfermobile2.util.idd.IddConstants.Event;
import com.velnenor.xperiatransfermobile2.util.idd.IddConstants.HelpTopics;
import com.velnenor.xperiatransfermobile2.util.idd.IddConstants.Status;
import com.velnenor.xperiatransfermobile2.util.idd.IddConstants.SubStatus;
import com.velnenor.xperiatransfermobile2.util.idd.IddConstants.TransferMethod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used to collect data for IDD. Connection state, number of transferred
 * items, time of transfer start, time of transfer end and other information
 * which would be send to IDD for later analysis.
 *
 * All content of this class is static.
 */
public class IddManager {

    /**
     * Send IDD event when critical activity interrupted
     */
    public static void sendIfCritical(Event event, CriticalTimeActivities activity) {
        // The containsKey check avoids unboxing a null Boolean for an activity that was never
        // registered.
        if (sCriticalTimeActivities.containsKey(activity) && sCriticalTimeActivities.get(activity)){
            addIddData("error_reason", activity.getName());
            sendIddEvent(event);
            TransferLog.d("Idd: Activity interrupted. Type: " + activity);
        } else {
            TransferLog.d("Idd: Activity OK. Type: " + activity);
        }
    }

    private static class IddSender implements Runnable{

        private JSONObject mJsonObject;

        private void addAppDataJSON (JSONObject jsonObject) throws
                ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, JSONException {
            // Resolved by reflection because the Idd class is present only on some system images;
            // any failure is caught in run().
            Class<?> idd = Class.forName(IDD_CLASS_NAME);
            Method method = idd.getMethod(IDD_METHOD_NAME, String.class, String.class, int.class, JSONObject.class);

            if (method != null) {
                final String APP_ID = "com.velnenor.xperiatransfermobile2";
                final String APP_VERSION = "1.3.0.A.3.3";
                final int VERSION = 2493443;
                // Invoked with a null receiver, so the target must be a static method.
                method.invoke(null, APP_ID, APP_VERSION, VERSION, jsonObject);
            }
            TransferLog.d("JSON: " + jsonObject.toString(4));
            TransferLog.d("Idd has been called.");
        }

        /**
         * Passes the collected data to IDD.
         */
        @Override
        public void run() {
            // Throwable is caught so an error from the reflective call cannot kill the background
            // thread.
            try {
                addAppDataJSON(mJsonObject);
            } catch (Throwable e) {
                TransferLog.e("Error when sending data to IDD", e);
            }
        }

        private IddSender(JSONObject jsonObject) {
            mJsonObject = jsonObject;
        }
    }

    /** Key for JSON schema version */
    private static final String JSON_VERSION = "json_version";
    /** Value for JSON schema version */
    private static final int JSON_VERSION_VALUE = 2;
    /** Key for event type */
    private static final String TYPE = "type";

    /** Full path of IDD method for adding JSON data */
    private static final String IDD_CLASS_NAME = "com.sonyericsson.idd.api.Idd";
    /** Name of IDD method for adding data */
    private static final String IDD_METHOD_NAME = "addAppDataJSON";

    /** Bytes to MB divider */
    private static final long DIVIDE_MB = 1048576L;

    /** Collection of all IDD data collected during current transfer */
    private static JSONObject sCollectedData = new JSONObject();
    /** States of data if it's currently close to critical state */
    private static Map<CriticalTimeActivities,Boolean> sCriticalTimeActivities = new HashMap<>();

    /** Key for IDD data */
    public static final String IDD_DATA = "idd_data";

    /**
     * Stores the cancel reason
     */
    public static void addCancelReason(String cancelReason) {
        addIddData("cancel_reason", cancelReason);
    }

    /**
     * Stores the iCloud preparing type that is sent later for statistics.
     */
    public static void addICloudPreparingType(String type) {
        try {
            sCollectedData.put("category_type", type);
        } catch (JSONException e) {
            TransferLog.e("Storing Idd data JSON exception", e);
        }
    }

    /**
     * Map data to the IDD JSON session.
     * Can be gather data used for the transfer or any other important statistics
     *
     * @param key data key
     * @param value data value
     */
    private static void addIddData(String key, String value) {
        try {
            sCollectedData.put(key, value);
        } catch (JSONException e) {
            TransferLog.e("Storing Idd data JSON exception", e);
        }
    }

    public static void addIddDataAppInstallError(int errorCode) {
        addIddData(IddConstants.KEY_APP_INSTALL_ERROR_CODE, Integer.toString(errorCode));
    }

    public static void addIddDataAppStartEntryPoint(String entryPoint) {
        addIddData("app_start_entry_point", entryPoint);
    }

    public static void addIddDataAppStartEntryPoint(int entryPoint) {
        final String value;
        // Codes 2 and 7 both map to Android; codes not listed are reported as "Unknown".
        switch (entryPoint) {
            case XTConstants.TRANSFER_TYPE_NOT_SET:
                value = "Welcome screen";
                break;
            case XTConstants.TRANSFER_TYPE_IOS:
                value = "iOS";
                break;
            case XTConstants.TRANSFER_TYPE_ICLOUD:
                value = "iCloud";
                break;
            case XTConstants.TRANSFER_TYPE_ANDROID:
            case 7:
                value = "Android";
                break;
            default:
                value = "Unknown";
                break;
        }
        addIddDataAppStartEntryPoint(value);
    }

    /**
     * Stores the app start event.
     *
     * @param event app start event to be sent to IDD
     */
    public static void addIddDataAppStartEvent(AppStartEvent event) {
        addIddData("app_start_event", event.getValue());
    }

    /**
     * Stores Idd information about content types according to IddConstants.
     *
     * @param completeContentList list of sender content.
     */
    public static void addIddDataContentTransferResult(List<ContentInformation> completeContentList) {
        LinkedList<ContentInformation> contentList = getSortedContentInfoList(completeContentList);
        boolean isAllTransferedSuccessfully = true;
        long total = 0;
        JSONObject transferObjects = new JSONObject();
        JSONObject sizeObject = new JSONObject();
        try {
            for (ContentInformation file : contentList) {
                if (file.isSelectedForTransfer()) {
                    // A type counts as successful only when both the transfer and the content
                    // processing are finished; one failure marks the whole transfer failed.
                    if (!(file.isTransferDone() && file.isContentFinished())) {
                        isAllTransferedSuccessfully = false;
                    }
                    // Keys are content type enum names, so two entries of the same type overwrite
                    // each other and the last one in sorted order wins.
                    transferObjects.put(file.getContentType().name(), file.isTransferDone() && file.isContentFinished());
                    long size = file.getTotalBytesProcessed();
                    // Sizes above 1 MB are whole megabytes rounded down, e.g. 5 242 880 bytes
                    // gives 5; any non-zero size up to 1 MB reports 1 so small content is not
                    // shown as 0; exactly 1048576 bytes also gives 1.
                    if (size > DIVIDE_MB) {
                        sizeObject.put(file.getContentType().name(), size / DIVIDE_MB);
                    } else {
                        sizeObject.put(file.getContentType().name(), size == 0 ? 0 : 1);
                    }
                    total += size;
                }
            }
            sCollectedData.put("content_types_transfer_result", transferObjects);
            sCollectedData.put("content_types_transferred_size", sizeObject);
            // The total is in bytes here; addIddTransferDataSize converts it to megabytes with
            // truncation.
            addIddTransferDataSize(total);
            // Must run after the loop so the status reflects every selected type; an empty or
            // unselected list counts as success.
            setTransferStatus(isAllTransferedSuccessfully);
        } catch (JSONException e) {
            TransferLog.e("Storing Idd data JSON exception", e);
        }
    }

    /**
     * Adds a help topic, opened by user, to Idd.
     * @param topic The topic to add info to.
     */
    public static void addIddDataHelpTopic(HelpTopics topic) {
        addIddData("help_topic", topic.getName());
    }

    /**
     * Stores Idd information about content types according to IddConstants.
     *
     * @param completeContentList list of transferred content type.
     */
    public static void addIddDataIosContentTransferResult(List<IOSContentInformation> completeContentList) {
        boolean isAllTransferedSuccessfully = true;
        long total = 0;
        LinkedList<IOSContentInformation> contentList = getSortedIosContentInfoList(completeContentList);
        JSONObject transferObjects = new JSONObject();
        JSONObject bytesSize = new JSONObject();
        try {
            for (IOSContentInformation file : contentList) {
                if (file.isSelectedForTransfer()) {
                    // Any restore result other than SUCCESS, including null, counts as a failure.
                    if (file.getRestoreResult() != BackupResult.SUCCESS) {
                        isAllTransferedSuccessfully = false;
                    }
                    transferObjects.put(file.getContentType().name(), file.getRestoreResult() == BackupResult.SUCCESS);
                    long value = file.getRestoreTotalBytes();
                    if (value > DIVIDE_MB) {
                        bytesSize.put(file.getContentType().name(), value / DIVIDE_MB);
                    } else {
                        bytesSize.put(file.getContentType().name(), value == 0 ? 0 : 1);
                    }
                    total += value;
                }
            }
            sCollectedData.put("content_types_transfer_result", transferObjects);
            sCollectedData.put("content_types_transferred_size", bytesSize);
            addIddTransferDataSize(total);
            setTransferStatus(isAllTransferedSuccessfully);
        } catch (JSONException e) {
            TransferLog.e("Storing Idd data JSON exception", e);
        }
    }

    public static void addIddDataIosContentTransferResultCanceled(List<IOSContentInformation> completeContentList, long transferTime) {
        long total = 0;
        try {
            // Previous model and release are blanked so a canceled iOS transfer does not report
            // values from an earlier session.
            addIddData("previous_model", "");
            addIddData("previous_release", "");

            for (IOSContentInformation file : completeContentList) {
                if (file.isSelectedForTransfer()) {
                    long value = file.getRestoreTotalBytes();
                    total += value;
                }
            }

            // Truncating to whole megabytes first means speeds are in MB per time unit and
            // anything under 1 MB totals 0.
            long processSize = total/DIVIDE_MB;

            long transferSpeed = 0;
            // Zero transfer time reports a speed of 0 instead of dividing by zero.
            if (transferTime != 0){
                transferSpeed = processSize/transferTime;
            }
            sCollectedData.put("process_size", processSize);
            sCollectedData.put("process_time", transferTime);
            sCollectedData.put("transfer_speed", transferSpeed);
        } catch (JSONException e) {
            TransferLog.e("Storing Idd data JSON exception", e);
        }
    }

    /**
     * Stores Idd information received from the sender.
     */
    public static void addIddDataSenderInfo(JSONObject obj) {
        try {
            // Only keys present in the sender object are copied; missing ones keep whatever value
            // was stored before.
            if (obj.has("previous_manufacturer")) {
                sCollectedData.put("previous_manufacturer", obj.get("previous_manufacturer"));
            }
            if (obj.has("previous_model")) {
                sCollectedData.put("previous_model", obj.get("previous_model"));
            }
            if (obj.has("previous_release")) {
                sCollectedData.put("previous_release", obj.get("previous_release"));
            }
            if (obj.has("previous_device")) {
                sCollectedData.put("previous_device", obj.get("previous_device"));
            }
            if (obj.has("previous_product")) {
                sCollectedData.put("previous_product", obj.get("previous_product"));
            }
            if (obj.has("prepare_time")) {
                sCollectedData.put("prepare_time", obj.get("prepare_time"));
            }
        } catch (JSONException e) {
            TransferLog.e("Storing Idd data JSON exception", e);
        }
    }

    /**
     * Stores Idd information about the iOS sender device.
     */
    public static void addIddDataSenderInfo(DeviceProperties properties) {
        addIddData("previous_model", properties.getDeviceClass());
        addIddData("previous_product", properties.getBuildVersion());
        addIddData("previous_manufacturer", Company.APPLE.getName());
        addIddData("previous_device", properties.getDeviceName());
        addIddData("previous_release", properties.getProductVersion());
    }

    public static void addIddDataSenderInfoForICloud(){
        addIddData("previous_model", "Unknown");
        addIddData("previous_release", "Unknown");
    }

    /**
     * Stores the sub status
     */
    public static void addIddDataSubStatus(SubStatus subStatus){
        addIddData("sub_status", subStatus.getName());
    }

    /**
     * Adds the battery empty cancel reason if the battery is empty
     */
    public static void addIddDataTransferBatteryState(Boolean isBatteryEmpty){
        // Boxed Boolean is unboxed here, so a null argument throws.
        if (isBatteryEmpty) {
            addIddData("cancel_reason", CancelReason.KEY_BATTERY_EMPTY.getName());
        }
    }

    /**
     * Adds Idd Cancel state and reason to the Idd session
     */
    public static void addIddDataTransferCanceled() {
        addIddData("status", Status.CANCELED.getName());
        addIddData("cancel_reason", CancelReason.KEY_CUSTOMER_SELECT_CANCEL_BUTTON.getName());
    }

    public static void addIddDataTransferableContentSizeAndCount(List<ContentInformation> completeContentList) {
        LinkedList<ContentInformation> contentList = getSortedContentInfoList(completeContentList);
        JSONObject transferObjects = new JSONObject();
        JSONObject bytesSize = new JSONObject();
        try {
            for (ContentInformation file : contentList) {
                if (file.isSelectedForTransfer()) {
                    transferObjects.put(file.getContentType().name(), file.getFileCount());
                    long value = file.getTotalFileSize();
                    if (value > DIVIDE_MB) {
                        bytesSize.put(file.getContentType().name(), value / DIVIDE_MB);
                    } else {
                        bytesSize.put(file.getContentType().name(), value == 0 ? 0 : 1);
                    }
                }
            }
            sCollectedData.put("content_types_transferable_count", transferObjects);
            sCollectedData.put("content_types_transferable_size", bytesSize);
        } catch (JSONException e) {
            TransferLog.e("Storing Idd data JSON exception", e);
        }
    }

    public static void addIddDataTransferableIosContentSizeAndCount(List<IOSContentInformation> completeContentList) {
        LinkedList<IOSContentInformation> contentList =  getSortedIosContentInfoList(completeContentList);
        JSONObject transferObjects = new JSONObject();
        JSONObject bytesSize = new JSONObject();
        try {
            for (IOSContentInformation file : contentList) {
                if (file.isSelectedForTransfer()) {
                    transferObjects.put(file.getContentType().name(), file.getCount());
                    long value = file.getSize();
                    if (value > DIVIDE_MB) {
                        bytesSize.put(file.getContentType().name(), value / DIVIDE_MB);
                    } else {
                        bytesSize.put(file.getContentType().name(), value == 0 ? 0 : 1);
                    }
                }
            }
            sCollectedData.put("content_types_transferable_count", transferObjects);
            sCollectedData.put("content_types_transferable_size", bytesSize);
        } catch (JSONException e) {
            TransferLog.e("Storing Idd data JSON exception", e);
        }
    }

    private static LinkedList<ContentInformation> getSortedContentInfoList(List<ContentInformation> completeList) {
        // Sorting works on a copy so the caller's list order is left unchanged.
        final LinkedList<ContentInformation> contentList = new LinkedList<>(completeList);
        return (LinkedList<ContentInformation>) new ContentInformationSorter(contentList).sortContentByAlphabeticalOrder().getList();
    }

    private static LinkedList<IOSContentInformation> getSortedIosContentInfoList(List<IOSContentInformation> completeList) {
        final LinkedList<IOSContentInformation> contentList =  new LinkedList<>(completeList);
        return (LinkedList<IOSContentInformation>) new IOSContentInformationSorter(contentList).sortContentByAlphabeticalOrder().getList();
    }

    /**
     * Stores prepare time to send to IDD.
     */
    public static void addIddPrepareTime(int prepareTime) {
        try {
            sCollectedData.put("prepare_time", prepareTime);
        } catch (JSONException e) {
            TransferLog.e("Storing Idd data JSON exception", e);
        }
    }

    /**
     * Store 'Previous Manufacturer' to Idd session
     * @param company Company name that is sent as 'Previous Manufacturer', from common IDD value list
     */
    public static void addIddPreviousManufacturer(Company company){
        try {
            sCollectedData.put("previous_manufacturer", company.getName());
        } catch (JSONException e) {
            TransferLog.e("Storing Idd data JSON exception", e);
        }
    }

    /**
     * Stores total transferred data size in MB.
     *
     * @param dataSize data size not converted in MB
     */
    public static void addIddTransferDataSize(long dataSize) {
        try {
            sCollectedData.put("transfer_data_size", dataSize / DIVIDE_MB);
        } catch (JSONException e) {
            TransferLog.e("Storing Idd data JSON exception", e);
        }
    }

    /**
     * Maps the connection state to an IDD transfer method and stores it.
     */
    public static void addIddTransferMethod(ConnectionController.ConnectionState state) {
        addIddTransferMethod(getIddValueFromState(state));
    }

    /**
     * Stores transfer method in collected data
     */
    public static void addIddTransferMethod(TransferMethod transferMethod) {
        try {
            sCollectedData.put("transfer_method", transferMethod.getName());
        } catch (JSONException e) {
            TransferLog.e("Storing Idd data JSON exception", e);
        }
    }

    /**
     * Stores time of transfer.
     */
    public static void addIddTransferTime(int transferTime) {
        try {
            sCollectedData.put("transfer_time", transferTime);
        } catch (JSONException e) {
            TransferLog.e("Storing Idd data JSON exception", e);
        }
    }

    /**
     * Mapped connection to IDD transfer method.
     *
     * @param connection mapped connection to the IDD data
     */
    private static TransferMethod getIddValueFromState(ConnectionController.ConnectionState connection) {
        switch (connection) {
            case WIRELESS:
                return TransferMethod.ANDROID_WIRELESS;
            case USB_CABLE:
                return TransferMethod.ANDROID_CABLE;
            default:
                return TransferMethod.NOT_KNOWN;
        }
    }

    /**
     * Generates a random session id and stores in the data map if didn't exist.
     */
    private static void addSessionId() {
        try {
            // Only generated once per collected session; clearIddData(true) keeps it so
            // consecutive events of one transfer share the same id.
            if (!sCollectedData.has("session_id")) {
                final Random random = new Random();
                // Result lies in [Integer.MAX_VALUE / 2, 2 * (Integer.MAX_VALUE / 2) - 1], i.e.
                // 1073741823 to 2147483645, so the id is always positive and never overflows an
                // int.
                sCollectedData.put("session_id", random.nextInt(Integer.MAX_VALUE / 2) + Integer.MAX_VALUE / 2);
            }
        } catch (JSONException e) {
            TransferLog.e("Storing session id JSON exception", e);
        }
    }

    /**
     * Clear data collected for last transfer.
     *
     * @param withoutSessionId true to keep the session id
     */
    public static void clearIddData(boolean withoutSessionId) {
        if(withoutSessionId) {
            // Removal goes through the iterator so the key set can shrink while it is walked
            // without a concurrent modification failure.
            Iterator<String> keys = sCollectedData.keys();
            while( keys.hasNext() ) {
                String key = keys.next();
                if(!key.equals("session_id")) {
                    keys.remove();
                }
            }
        } else {
            sCollectedData = new JSONObject();
        }
        // Critical activity flags are reset in both branches, so a cleared session never reports
        // an interruption from the previous transfer.
        sCriticalTimeActivities = new HashMap<>();
    }

    /**
     * Adds content information to the error message.
     *
     * @param content Content wrapper used to track progress information.
     * @param errorType Error enum value added to the message.
     * @return Combined message.
     */
    public static String createErrorMessageWithContentInfo(Content content, ErrorTypes errorType) {
        // Relies on the content's toString for the appended details; a null content appends
        // "null".
        return errorType.getName() + content;
    }

    /**
     * Set all critical time event false
     */
    public static void deactivateAllCriticalTimes() {
        // setCriticalTimeActive only overwrites existing keys here, so the map is not structurally
        // modified during iteration.
        for (CriticalTimeActivities type: sCriticalTimeActivities.keySet()) {
            setCriticalTimeActive(type,false);
        }
    }

    public static JSONObject getIddData() throws JSONException {
        JSONObject data = new JSONObject();

        // These keys use the previous_ prefix because this device's info is sent to the peer,
        // which stores it via addIddDataSenderInfo(JSONObject).
        data.put("previous_device", Build.DEVICE);
        data.put("previous_manufacturer", Build.MANUFACTURER);
        data.put("previous_model", Build.MODEL);
        data.put("previous_product", Build.PRODUCT);
        data.put("previous_release", Build.VERSION.RELEASE);

        return data;
    }

    /**
     * Checks if Idd addAppDataJSON method is available
     */
    private static boolean isIddSupported() {
        // LinkageError is caught as well, since loading the class can fail at link time on images
        // where it exists but cannot be resolved.
        boolean isIddSupported = true;
        try {
            Class<?> idd = Class.forName(IDD_CLASS_NAME);
            idd.getMethod(IDD_METHOD_NAME, String.class, String.class, int.class, JSONObject.class);
        } catch (ClassNotFoundException | NoSuchMethodException | LinkageError e) {
            TransferLog.d("Idd." + IDD_METHOD_NAME + " is not supported");
            isIddSupported = false;
        }
        return isIddSupported;
    }

    /**
     * Loads receiver device info if it wasn't already done.
     * Stores device model and OS version in collected data map
     */
    private static void loadIddDataReceiverInfo() {
        try {
            // Existing values are kept so the receiver info is only read once per session.
            if (!sCollectedData.has("receiver_model")) {
                sCollectedData.put("receiver_model", Build.MODEL);
            }

            if (!sCollectedData.has("receiver_release")) {
                sCollectedData.put("receiver_release", Build.VERSION.RELEASE);
            }
        } catch (JSONException e) {
            TransferLog.e("Storing Idd data JSON exception", e);
        }
    }

    /**
     * Send IDD event with custom data
     */
    private static void sendDataToIdd(String eventType, JSONObject jsonObject) throws JSONException {
        // Checked on every send, so events are silently skipped when Idd is missing or disabled
        // for the device.
        if(isIddSupported() && DeviceManager.shouldIddEnabled()) {
            jsonObject.put(TYPE, eventType);
            jsonObject.put(JSON_VERSION, JSON_VERSION_VALUE);
            if (eventType.equals(Event.XT2_CANCEL.getName())) {
                // The JSON is handed to a new thread without copying; later puts from the caller
                // would race with the sender reading it, so callers pass a freshly built object.
                TransferLog.d("json-te-test: " + jsonObject.toString(4));
            }
            new Thread(new IddSender(jsonObject)).start();
        }
    }

    /**
     * Stores the error reason and sends an error event.
     *
     * @param errorReason reason of the error
     */
    public static void sendErrorEvent( String errorReason ){
        addIddData("error_reason", errorReason);
        sendIddEvent(Event.XT2_ERROR);
    }

    /**
     * Sends IDD event with already collected data which has to be described in particular Event
     * in sCollectedData map.
     *
     * @param event IDD event description
     */
    public static void sendIddEvent(Event event) {
        // Receiver info and session id are filled in before the key scan so that events requiring
        // them never fail for lack of these keys.
        loadIddDataReceiverInfo();
        addSessionId();
        JSONObject jsonObject = new JSONObject();
        try {
            boolean isAllDataCollected = true;
            // Only the event's required keys are copied; anything else in sCollectedData stays
            // local and is never sent with this event.
            for (String key : event.getRequiredKeys()) {
                if(sCollectedData.has(key)) {
                    jsonObject.put(key, sCollectedData.get(key));
                } else {
                    // Events that accept partial data get "Not available" for each missing key;
                    // all other events are dropped entirely if even one key is missing.
                    if (event.isPartlyPopulatedAccepted()) {
                        jsonObject.put(key, "Not available");
                    } else {
                        TransferLog.d("IDD: Missing data for key: " + key);
                        isAllDataCollected = false;
                    }
                }
            }
            if (isAllDataCollected) {
                sendDataToIdd(event.getName(), jsonObject);
            } else {
                TransferLog.d("IDD: Missing keys. No event will be sent for " + event);
            }
        } catch (JSONException e) {
            TransferLog.e("Preparing Idd event JSON exception", e);
        }
    }

    /**
     * Set state of data if it's currently close to critical state
     */
    public static void setCriticalTimeActive(CriticalTimeActivities activity, boolean isActive) {
        TransferLog.d("Critical time type: " + activity + ", active: " + isActive);
        sCriticalTimeActivities.put(activity, isActive);
    }

    /**
     * Sets state for Idd. Result is send later using send method. On this stage there are only two
     * state defined. Success and fail. Other states such as cancel or warning can be send with
     * a particular event sent from appropriate GUI.
     *
     * @param success true if transfer for all selected content finished with success.
     */
    private static void setTransferStatus(boolean success) throws JSONException {
        // Success always overwrites any earlier status, including CANCELED.
        if (success) {
                sCollectedData.put("status", Status.SUCCESS.getName());
        } else if (!sCollectedData.has("status")) {
            sCollectedData.put("status", Status.FAILED.getName());
        } else if (!sCollectedData.getString("status").equals(Status.CANCELED.getName())) {
            TransferLog.e("Idd result status value not removed from previous transfer");
        }

        // sub_status defaults to an empty string so events requiring it are not dropped for a
        // missing key.
        if (!sCollectedData.has("sub_status")) {
            sCollectedData.put("sub_status", "");
        }
    }

    /**
     * Set total data size and transfer speed (data size divided by transfer time)
     *
     * @param totalDataSize total data size
     * @param totalTimeInSeconds total time in seconds
     */
    public static void updateProcessSizeAndSpeed(long totalDataSize, long totalTimeInSeconds) {
        try {
            sCollectedData.put("process_size", totalDataSize);

            long transferSpeedInMegabitsPerSecond = 0;
            // Zero time leaves the speed at 0 instead of dividing by zero; the result is integer
            // division, e.g. 250 over 60 seconds gives 4.
            if (totalTimeInSeconds != 0){
                transferSpeedInMegabitsPerSecond = totalDataSize/totalTimeInSeconds;
            }

            sCollectedData.put("transfer_speed", transferSpeedInMegabitsPerSecond);
        } catch (JSONException e) {
            TransferLog.e("Storing Idd data JSON exception", e);
        }
    }
}
