/*
 * Runs named actions from a per-content JSON config through ICloudStageHandler. The constructor
 * finds the content entry by name and loads its contentType plus "_actions" resource through the
 * stage handler's callbacks. runAction sets up stage maps holding the caller's input and result
 * maps, then hands the action's stage_definition to runStage. Failures surface as a false return
 * and through the session's abortError.
 */
package com.velnenor.xperiatransfer.libicloudweb;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.CookieManager;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Run actions within a configured content instance (>= one content type in icloud)
 */
public class ICloudContentHandler {

    /**
     * True only when contentName was found in the info's content map.
     */
    protected boolean mActive;
    protected JSONObject mConfigJson;
    protected ICloudInfo mICloudInfo;
    protected ICloudStageHandler mStageHandler;

    protected ICloudContentInfo mContentInfo;
    protected ICloudSessionInfo mSessionInfo;

    public ICloudContentHandler(ICloudStageHandler stageHandler, ICloudInfo info, String contentName) {
        mStageHandler = stageHandler;
        mICloudInfo = info;
        // Null when the name is absent, which leaves the handler inactive.
        mContentInfo = mICloudInfo.content.get(contentName);
        mSessionInfo = new ICloudSessionInfo();

        if (mContentInfo != null)
            mActive = true;

        // If the content entry is missing, or the resource can't be read or parsed, the exception
        // is logged and mConfigJson stays null.
        try {
            mConfigJson = new JSONObject(getConfigJSON());
        } catch (Exception e) {
            mStageHandler.logException("CONTENT HANDLER exception reading config json", e);
        }


    }

    public boolean isActive() {
        return mActive;
    }

    public String getErrorCode() {
        return mSessionInfo.abortError;
    }

    public void resetErrorCode() {
        mSessionInfo.abortError = null;
    }

    /**
     * For contentType "contacts" this opens the resource "contacts_actions".
     */
    protected InputStream getConfigFileStream() {
        return mStageHandler.getCallbacks().openJSONResourceStream(mContentInfo.contentType + "_actions");
    }

    protected String getConfigJSON() {
        return readAllToString(getConfigFileStream());
    }


    /**
     * Reads 4096-byte chunks until read returns -1 or 0 and decodes everything at the end. A
     * multi-byte UTF-8 character split across chunks therefore still decodes correctly. Returns an
     * empty string on any exception.
     */
    protected String readAllToString(InputStream stream) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            byte[] readBuffer = new byte[4096];

            int readCount = stream.read(readBuffer);

            while (readCount > 0) {
                out.write(readBuffer, 0, readCount);
                readCount = stream.read(readBuffer);
            }

            return out.toString(StandardCharsets.UTF_8.toString());
        } catch (Exception e) {
            mStageHandler.logException("Exception reading string from input stream", e);
        }

        return "";
    }


    /**
     * Runs a configured action with inputValues as the "input" stage
     * The result map will be passed and filled by your action
     * @param name of the action to run
     * @param inputValues for the action
     * @param result filled by the action
     * @return true if the action succeeded, false on error
     */
    public boolean runAction(String name, Map<String, String> inputValues, Map<String, String> result) {
        JSONObject actionJson = null;

        // Starts true and is cleared only when the stage ran through and no abortError is set.
        boolean exceptionThrown = true;
        // A config that failed to load in the constructor is treated as having no actions.
        JSONObject actions = mConfigJson == null ? null : mConfigJson.optJSONObject("actions");
        if (actions != null) {
            actionJson = actions.optJSONObject(name);

            if (actionJson != null) {
                try {
                    // The caller's maps are passed by reference. The result map is registered
                    // under the stage's own name, so whatever that stage stores lands directly in
                    // the caller's map.
                    Map<String, Map<String, String>> stageMaps = new HashMap<String, Map<String, String>>();
                    Map<String, CookieManager> cookieManagers = new HashMap<String, CookieManager>();

                    JSONObject stageConfig = actionJson.getJSONObject("stage_definition");
                    String stageName = stageConfig.getString("name");
                    stageMaps.put("input", inputValues);
                    stageMaps.put(stageName, result);

                    mStageHandler.runStage(stageConfig, stageMaps, cookieManagers, mICloudInfo, mSessionInfo);

                    try {
                        // Any status outside 200–299, for example 401, marks the session as
                        // expired. A missing or non-numeric code throws here and is only logged,
                        // leaving abortError unchanged.
                        int resultVal = Integer.parseInt(result.get("http_result_code"));
                        if (resultVal < 200 || resultVal >= 300)
                            mSessionInfo.abortError = "session_expired";
                    } catch (Exception e) {
                        mStageHandler.logException("Exception reading http result code", e);
                    }

                    // Nothing in this class clears abortError except resetErrorCode, so an error
                    // left from an earlier call also makes this call return false.
                    if (mSessionInfo.abortError == null)
                        exceptionThrown = false;
                } catch (Exception e) {
                    mStageHandler.logException("CONTENT HANDLER exception running action stage", e);
                }
            }
        }

        if (actionJson == null)
            mStageHandler.logString("Action " + name + " not found");

        return !exceptionThrown;
    }

}
