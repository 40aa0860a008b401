package com.velnenor.xperiatransfermobile2.util;

import android.content.Context;

import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.ContentChunkInformation;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Miscellaneous helper methods for getting information out from JSON.
 */
public class JSONUtil {
    /**
     * JSON ID representing supported content.
     */
    private static final String JSON_AVAILABLE_CONTENT = "availableContent";

    /**
     * JSON ID representing unsupported content.
     */
    public static final String JSON_UNAVAILABLE_CONTENT = "unavailableContent";

    /**
     * JSON ID representing content not supported due to wrong backup manager version.
     */
    public static final String JSON_BACKUPMANAGER_NOT_COMPATIBLE = "backupManagerNotCompatible";

    /**
     * JSON ID representing input source version does not match
     * with content min version code of content.
     */
    public static final String JSON_VERSION_NOT_MATCH_CONTENT = "versionNotMatchContent";

    /**
     * JSON ID representing minimum content version code of a content.
     */
    private static final String JSON_CONTENT_MIN_VERSION_CODE = "minVersionCode";

    /**
     * JSON ID representing content name.
     */
    private static final String JSON_CONTENT_NAME = "name";

    /**
     * JSON ID representing reason that certain content is unsupported.
     */
    private static final String JSON_UNAVAILABLE_CONTENT_REASON = "unavailableContentReason";

    /**
     * JSON reason that certain content is not supported by the device.
     */
    private static final String JSON_UNAVAILABLE_UNSUPPORTED = "contentIsNotSupported";

    /**
     * JSON reason that content minimum version code of content is higher than
     * apk version code of other device.
     */
    private static final String JSON_UNAVAILABLE_MIN_VERSION = "contentMinVersionTooLow";

    /**
     * JSON ID representing binary file names of a chunk of content files.
     */
    public static final String JSON_CHUNK_FILE_NAMES = "chunkFileNames";

    /**
     * Suffix of manifest file name.
     */
    public static final String JSON_MANIFEST_FILE_SUFFIX = "_manifest";

    /**
     * Email meta-data key.
     */
    public static final String JSON_EMAIL_SUBJECT = "emailSubject";

    /**
     * Email meta-data key.
     */
    public static final String JSON_EMAIL_FIRST_PART = "emailFirstPart";

    /**
     * Email meta-data key.
     */
    public static final String JSON_EMAIL_SECOND_PART = "emailSecondPart";

    /**
     * Email meta-data key.
     */
    public static final String JSON_EMAIL_THIRD_PART = "emailThirdPart";

    /**
     * Email meta-data key.
     */
    public static final String JSON_EMAIL_FOURTH_PART = "emailFourthPart";

    /**
     * Email meta-data key.
     */
    public static final String JSON_EMAIL_FIFTH_PART = "emailFifthPart";

    /**
     * Email meta-data key.
     */
    public static final String JSON_EMAIL_SIXTH_PART = "emailSixthPart";

    /**
     * Email meta-data key.
     */
    public static final String JSON_EMAIL_LAST_PART = "emailLastPart";

    /**
     * Email meta-data key.
     */
    public static final String JSON_EMAIL_PRIVACY = "emailPrivacyPolicy";

    /**
     * Email meta-data key.
     */
    public static final String JSON_EMAIL_RESOURCES = "emailResources";

    /**
     * JSON ID representing information file name.
     */
    public static final String JSON_INFORMATION_FILE = "informationFile";

    public static final String JSON_FILES_TO_DELETE = "filesToDelete";

    public static final String IOS_PROPS = "ios";

    public static final String IOS_UNSUPPORTED_CABLE_VERSIONS = "unsupported-cable-versions";

    /**
     * @param content The JSON data received from the other device.
     * @param context The context.
     * @param backupManagerVersion backup manager version
     * @return A JSON object of the supported and not supported content types
     */
    public static JSONObject getAvailableReceiverContentTypes(JSONArray content,
            Context context, int backupManagerVersion) {
        // The result always holds the four category keys unless a JSONException interrupts the
        // loop, in which case the object built so far is returned, possibly empty.
        JSONObject jsonSupportedTypes = new JSONObject();

        JSONArray supportedTypes = new JSONArray();
        JSONArray unsupportedTypes = new JSONArray();
        JSONArray backupManagerNotCompatible = new JSONArray();
        JSONArray versionNotMatchContent = new JSONArray();

        List<Content> srcSupportedContent = DeviceManager.getSupportedContent(context, false);
        try {
            for (int i = 0; i < content.length(); i++) {
                JSONObject receivedContent = content.getJSONObject(i);
                // Names this device does not know map to null and are dropped from every category,
                // so the other device never hears about them.
                Content contentType = Content.getContentFromName(
                        receivedContent.getString(JSON_CONTENT_NAME));
                if (contentType != null) {
                    // Passes when the content type needs no backup manager check, or when the
                    // given version is acceptable.
                    boolean bmvCheck = !contentType.shouldCheckForBackupManagerCompatibility()
                            || DeviceManager.isBackupManagerVersionOk(backupManagerVersion);
                    // The stricter of the two minimum versions applies: the one sent by the other
                    // device and this device's own. If the received value is 5 and the local one
                    // is 7, then 7 must be met.
                    int maxMinVersion = Math.max(receivedContent
                            .getInt(JSON_CONTENT_MIN_VERSION_CODE),
                            contentType.getMinVersionCode());
                    // Both apps must meet the minimum, so the lower of the two APK version codes
                    // is compared. With versions 9 and 6 against a minimum of 7, the content is
                    // not supported.
                    int minApkVersionCode = Math.min(
                            DeviceManager.getOtherDeviceApkVersion(),
                            DeviceManager.getApkVersionCode(context));
                    boolean isSupported = (minApkVersionCode >= maxMinVersion);
                    if (srcSupportedContent.contains(contentType) && isSupported && bmvCheck) {
                        supportedTypes.put(contentType.name());
                    } else if (bmvCheck) {
                        // This writes the reason into the caller's JSONArray element, changing the
                        // input array. Only the name is copied into the result arrays.
                        receivedContent.put(JSON_UNAVAILABLE_CONTENT_REASON,
                            isSupported ? JSON_UNAVAILABLE_UNSUPPORTED : JSON_UNAVAILABLE_MIN_VERSION);
                        // The content passed the version check, so it failed only because this
                        // device does not support it.
                        if (isSupported) {
                            unsupportedTypes.put(receivedContent
                                    .getString(JSON_CONTENT_NAME));
                        } else {
                            versionNotMatchContent
                                    .put(receivedContent.getString(JSON_CONTENT_NAME));
                        }
                    } else {
                        backupManagerNotCompatible
                                .put(receivedContent.getString(JSON_CONTENT_NAME));
                    }
                }
            }

            jsonSupportedTypes.put(JSON_UNAVAILABLE_CONTENT, unsupportedTypes);
            jsonSupportedTypes.put(JSON_BACKUPMANAGER_NOT_COMPATIBLE, backupManagerNotCompatible);
            jsonSupportedTypes.put(JSON_AVAILABLE_CONTENT, supportedTypes);
            jsonSupportedTypes.put(JSON_VERSION_NOT_MATCH_CONTENT, versionNotMatchContent);
        } catch (JSONException jsonError) {
            TransferLog.e("Exception caught when parsing received sender supported content.", jsonError);
        }

        return jsonSupportedTypes;
    }

    /**
     * @param context The context.
     * @return The content supported by this device in JSON format
     */
    public static JSONArray getAvailableSenderContentTypes(Context context) {
        // Each entry carries the name and minimum version code that
        // getAvailableReceiverContentTypes reads on the other side.
        JSONArray supportedContent = new JSONArray();

        for (Content con : DeviceManager.getSupportedContent(context, true)) {
            JSONObject contentJSONInfo = new JSONObject();

            try {
                contentJSONInfo.put(JSON_CONTENT_NAME, con.name());
                contentJSONInfo.put(JSON_CONTENT_MIN_VERSION_CODE, con.getMinVersionCode());
            } catch (JSONException e) {
                // If a put fails, the object is still added, possibly without some fields.
                TransferLog.e("Error generating available content JSON data.", e);
            }
            // Every supported content type yields exactly one entry, whether or not its fields
            // were filled.
            supportedContent.put(contentJSONInfo);
        }

        return supportedContent;
    }

    /**
     * Writes a key and a nested object, so the stringer must currently be inside an open object.
     * The result has informationFile plus one entry per chunk, each listing its chunk files
     * followed by the manifest name.
     */
    public static void addFilesToDeleteToJSON(
            JSONStringer json, List<ContentChunkInformation> chunkList, boolean hasInfoFile)
                    throws JSONException {
        json.key(JSON_FILES_TO_DELETE);
        json.object();
        json.key(JSON_INFORMATION_FILE).value(hasInfoFile);
        for (ContentChunkInformation chunkInformation : chunkList) {
            json.key(chunkInformation.getContentName());
            json.object();
            // Add chunk files to JSON
            json.key(JSON_CHUNK_FILE_NAMES);
            json.array();
            for (String chunkFileName : chunkInformation.getContentChunkNames()) {
                json.value(chunkFileName);
            }
            // The manifest file name is the content name plus "_manifest", and it is deleted along
            // with the chunks.
            json.value(chunkInformation.getContentName() + JSON_MANIFEST_FILE_SUFFIX);
            json.endArray();
            json.endObject();
        }
        json.endObject();
    }
}
