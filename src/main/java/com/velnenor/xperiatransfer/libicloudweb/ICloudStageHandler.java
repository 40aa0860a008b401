package com.velnenor.xperiatransfer.libicloudweb;

import static com.velnenor.xperiatransfer.libicloudweb.ICloudLoginHandler.*;

import android.text.TextUtils;

import com.velnenor.xperiatransfermobile2.reflection.SystemPropertiesHelper;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Runs one configured stage of the iCloud web flow: it builds the request from the stage JSON,
 * sends it with HttpURLConnection, keeps the cookies of the stage's session, checks the stage and
 * error conditions and extracts values from the reply into the session values and the ICloudInfo.
 * The login handler runs the stages of the raw "requests"/"validate" configs one by one; the
 * content handler runs one stage per action of the raw "&lt;content&gt;_actions" configs.
 *
 * <p>Stage keys:
 * <ul>
 * <li>{@code name}: the stage's key in the session values. Its map receives {@code full_url},
 * {@code http_result_code}, {@code response_body} and every {@code out_value_key} written.</li>
 * <li>{@code url_mode}: the HTTP method ("get", "post", ...); "none" sends no request, so only
 * {@code output_params} and {@code user_inputs} apply.</li>
 * <li>{@code url_components}: array of parts joined into the URL.</li>
 * <li>{@code http_headers}: object of header name to part; a "Cookie" header is joined with the
 * session's cookies.</li>
 * <li>{@code post_data}: the request body, a JSON template (object, array or string) whose value
 * parts are replaced by their values.</li>
 * <li>{@code session_stage}: name of the cookie session (one CookieManager in the session cookies);
 * defaults to the stage name. Its cookies are sent, and the reply's cookies are kept in it.</li>
 * <li>{@code stage_conditions}: checked before the request; {@code error_conditions}: checked
 * after it. Each has {@code compare_type} ("http_result" of this stage, or of the stage named by
 * {@code session_stage}; or "string", a value read like an extraction source),
 * {@code compare_value} ("success" matches any 2xx result), {@code compare_result} ("equal",
 * default, or "not_equal"), {@code compare_action} ("abort_session", default, sets the session's
 * abortError to {@code error_code}; "skip_stage" ends the stage; "redirect" ends it and restarts
 * the login with the China configs) and {@code error_code}. The first condition that holds ends the
 * stage, and runStage then returns false.</li>
 * <li>{@code extract_values}: each reads a source (the response body; with {@code source_type}
 * "http_header" the reply header {@code source_name}; with a {@code value_type} that value),
 * optionally parses it ({@code in_parse_type} "json_object_path" walks
 * {@code in_parse_path_components} of {@code type} "object_member" by {@code name}) and stores it.
 * With {@code extract_type} "json_members" the result is an object and each entry of
 * {@code extract_params} stores its member {@code name}.</li>
 * <li>{@code output_params}: value parts stored without reading the reply.</li>
 * <li>{@code user_inputs}: read by ICloudLoginHandler ({@code name}, {@code out_value_key}).</li>
 * </ul>
 * Storing writes {@code out_value_key} into the stage's values and/or {@code target_type}
 * ("account", "client", "authorization", "content_type" with {@code target_name}) at
 * {@code target_path} (see {@link #writeInfo}).
 *
 * <p>A value part is a plain JSON value or an object with {@code value_type}: "string"
 * ({@code value}), "host" (the base URL of host {@code value}), "session_value"
 * ({@code in_value_key} of the stage {@code session_stage}, or of the first of
 * {@code session_stages} that has it; action inputs are the stage "input"), "session_cookie" (the
 * cookie header of all cookies of session {@code session_stage}), "icloud_info"
 * ({@code source_type}, {@code source_name}, {@code source_path} as for targets) or "random_uuid".
 * {@code encoding} "url" URL-encodes the value; {@code out_parse_type} "json" inserts it into a
 * body as parsed JSON (numbers, arrays) rather than as a string.
 *
 * <p>Hosts: the configs name Apple's hosts symbolically ("host" values). By default a host H is
 * reached at {@code https://H}. When the Android system property {@value #SERVER_PROPERTY} holds
 * a base URL such as {@code http://127.0.0.1:8080}, every host H is reached at
 * {@code <base URL>/H} instead, so a run can point the whole flow at one stand-in server
 * ({@code adb shell setprop}, or ShadowSystemProperties.override under Robolectric). Content,
 * photo and document URLs come from the server's replies.
 */
public class ICloudStageHandler {

    /**
     * System property with the base URL of a server that stands in for all configured hosts.
     */
    public static final String SERVER_PROPERTY = "debug.xt.icloud.server";

    private static final String URLMODE_NONE = "none";
    private static final String VALUETYPE_HOST = "host";
    private static final String SOURCETYPE_HTTPHEADER = "http_header";
    private static final String OUTPARSETYPE_JSON = "json";
    private static final String ACTION_REDIRECT = "redirect";
    private static final String TARGETPATH_ORIGINHEADER = "origin_header";
    /**
     * Used for both the connect and the read timeout, so one stalled request can block for up to a
     * minute in each phase.
     */
    private static final int TIMEOUT_MS = 60000;
    /**
     * The switch keys in writeInfo and readInfo are "type/path", so these prefixes plus a target
     * path constant form the case labels. A content_type target never reaches that switch.
     */
    private static final String ACCOUNT = CONFIG_TARGETTYPE_ACCOUNT + "/";
    private static final String CLIENT = CONFIG_TARGETTYPE_CLIENT + "/";
    private static final String AUTHORIZATION = CONFIG_TARGETTYPE_AUTHORIZATION + "/";

    private final ICloudLoginCallbacks mCallbacks;

    /**
     * What one stage run reads and writes: the session maps, its own values and the reply.
     */
    private static class StageRun {
        /**
         * runStage sets the first three before anything else. stageValues is set only once the
         * stage conditions have passed.
         */
        Map<String, Map<String, String>> sessionValues;
        Map<String, CookieManager> sessionCookies;
        ICloudInfo info;
        Map<String, String> stageValues;
        /**
         * Both stay null when url_mode is "none". An extraction that reads the body or a header
         * then finds null and stores nothing.
         */
        String responseBody;
        Map<String, List<String>> responseHeaders;
    }

    public ICloudStageHandler(ICloudLoginCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    public ICloudLoginCallbacks getCallbacks() {
        return mCallbacks;
    }

    public void logException(String information, Exception exception) {
        mCallbacks.logException(information, exception);
    }

    public void logString(String message) {
        mCallbacks.logString(message);
    }

    /**
     * Runs the stage. Returns false when a condition ended it (skipped, aborted with
     * sessionInfo.abortError set, or redirected), true when it ran through. A failed connection
     * or a malformed config throws.
     */
    public boolean runStage(JSONObject stage, Map<String, Map<String, String>> sessionValues,
            Map<String, CookieManager> sessionCookies, ICloudInfo info,
            ICloudSessionInfo sessionInfo) throws IOException, JSONException {
        String stageName = stage.getString(CONFIG_KEY_STAGENAME);
        StageRun run = new StageRun();
        run.sessionValues = sessionValues;
        run.sessionCookies = sessionCookies;
        run.info = info;
        // run.stageValues is still null here. An http_result condition without session_stage
        // therefore never matches a code or "success", and with "not_equal" it always holds.
        if (conditionHolds(stage.optJSONArray(CONFIG_KEY_STAGECONDITIONS), run, sessionInfo)) {
            logString("Stage " + stageName + " not run");
            return false;
        }

        // The map is created only for a stage that runs; an action's map is the caller's result.
        run.stageValues = sessionValues.get(stageName);
        // An existing map is reused, so values from an earlier run of the same stage name survive
        // unless this run overwrites their keys.
        if (run.stageValues == null) {
            run.stageValues = new HashMap<String, String>();
            sessionValues.put(stageName, run.stageValues);
        }
        // A missing url_mode is not "none", so the request is sent, and the method defaults to
        // GET.
        if (!URLMODE_NONE.equalsIgnoreCase(stage.optString(CONFIG_KEY_URLMODE))) {
            sendRequest(stage, stageName, run);
            // Checked after the reply is recorded, so http_result without session_stage sees this
            // reply's code. A holding condition skips all extractions and outputs.
            if (conditionHolds(stage.optJSONArray(CONFIG_KEY_ERRORCONDITIONS), run, sessionInfo)) {
                logString("Stage " + stageName + " ended by its reply");
                return false;
            }
        }

        // Extractions run before outputs, so an output can read, as a session_value of this stage,
        // a value extracted just above.
        JSONArray extractions = stage.optJSONArray(CONFIG_KEY_EXTRACTVALUES);
        for (int i = 0; extractions != null && i < extractions.length(); i++) {
            extract(extractions.getJSONObject(i), run);
        }
        JSONArray outputs = stage.optJSONArray(CONFIG_KEY_OUTPUTPARAMS);
        for (int i = 0; outputs != null && i < outputs.length(); i++) {
            JSONObject output = outputs.getJSONObject(i);
            // An output needs a value_type; resolveValue throws without it.
            store(output, resolveValue(output, run), run);
        }
        return true;
    }

    /**
     * Base URL of a configured host (or of an address of the app without its "https://"),
     * "https://host" unless SERVER_PROPERTY names a stand-in.
     */
    public static String resolveHost(String host) {
        String server = SystemPropertiesHelper.get(SERVER_PROPERTY, "");
        return server.isEmpty() ? "https://" + host : server + "/" + host;
    }

    /**
     * Checks the conditions in order and carries out the action of the first one that holds.
     */
    private boolean conditionHolds(JSONArray conditions, StageRun run,
            ICloudSessionInfo sessionInfo) throws IOException, JSONException {
        for (int i = 0; conditions != null && i < conditions.length(); i++) {
            JSONObject condition = conditions.getJSONObject(i);
            String compareValue = condition.optString(CONFIG_KEY_COMPAREVALUE);
            boolean matches;
            // A missing header, a reply that is not JSON, or a path that leads nowhere compares as
            // "". A compare_value of "" therefore matches all of them.
            if (CONFIG_COMPARETYPE_STRING.equals(condition.optString(CONFIG_KEY_COMPARETYPE))) {
                Object value = parse(readSource(condition, run), condition);
                matches = compareValue.equals(value == null ? "" : value.toString());
            } else {
                // A named stage that has not run has no map, and its result reads as absent.
                Map<String, String> values = condition.has(CONFIG_KEY_SESSIONSTAGE)
                        ? run.sessionValues.get(condition.getString(CONFIG_KEY_SESSIONSTAGE))
                        : run.stageValues;
                String result = values == null ? null : values.get(SESSIONVALUE_KEY_HTTPRESULTCODE);
                // "success" matches any three-digit code starting with 2: "204" matches, "2000"
                // and "304" do not.
                matches = CONFIG_HTTPRESULT_SUCCESS.equals(compareValue)
                        ? result != null && result.matches("2\\d\\d")
                        : compareValue.equals(result);
            }
            // The inversion applies to both compare types, after the match is computed.
            if (CONFIG_COMPARE_NOTEQUAL.equals(condition.optString(CONFIG_KEY_COMPARERESULT))) {
                matches = !matches;
            }
            if (!matches) {
                continue;
            }

            // Only "abort_session" and "redirect" do anything beyond ending the stage.
            // "skip_stage" and any other action just end it.
            String action = condition.optString(CONFIG_KEY_COMPAREACTION,
                    CONFIG_ACTION_ABORTSESSION);
            if (CONFIG_ACTION_ABORTSESSION.equals(action)) {
                // Without an error_code, the session ends with ERROR_UNKNOWN.
                sessionInfo.abortError = condition.optString(CONFIG_KEY_ERRORCODE, ERROR_UNKNOWN);
            } else if (ACTION_REDIRECT.equals(action)) {
                // The service resets the login handler on Redirect, which then loads the _cn
                // configs.
                ICloudLoginHandler.isNeedRedirectToCNURL = true;
                ICloudLoginHandler.mCurrentState = ICloudLoginState.Redirect;
            }
            // The first condition that holds decides, and the rest are not checked.
            return true;
        }
        return false;
    }

    /**
     * Sends the stage's request with the cookies of its session and records the reply.
     */
    private void sendRequest(JSONObject stage, String stageName, StageRun run)
            throws IOException, JSONException {
        StringBuilder url = new StringBuilder();
        JSONArray components = stage.getJSONArray(CONFIG_KEY_URLCOMPONENTS);
        for (int i = 0; i < components.length(); i++) {
            url.append(fill(components.get(i), run));
        }
        String fullUrl = url.toString();
        // URI.create throws IllegalArgumentException for text that is not a valid URI, so parts
        // with spaces or reserved characters need the "url" encoding.
        URI uri = URI.create(fullUrl);

        // Stages that name the same session_stage share one CookieManager and so one cookie jar.
        String sessionName = stage.optString(CONFIG_KEY_SESSIONSTAGE, stageName);
        CookieManager cookies = run.sessionCookies.get(sessionName);
        if (cookies == null) {
            cookies = new CookieManager();
            run.sessionCookies.put(sessionName, cookies);
        }
        List<String> cookieParts = new ArrayList<String>();
        // Only the session's cookies that match this URI's domain and path are returned, under the
        // "Cookie" key.
        List<String> sessionCookieParts = cookies.get(uri, new HashMap<String, List<String>>())
                .get("Cookie");
        if (sessionCookieParts != null) {
            cookieParts.addAll(sessionCookieParts);
        }

        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Locale.US keeps the upper-casing independent of the device language, so "post"
            // always becomes "POST".
            connection.setRequestMethod(
                    stage.optString(CONFIG_KEY_URLMODE, "get").toUpperCase(Locale.US));
            JSONObject headers = stage.optJSONObject(CONFIG_KEY_HTTPHEADERS);
            Iterator<String> names = headers == null ? null : headers.keys();
            while (names != null && names.hasNext()) {
                String name = names.next();
                String value = String.valueOf(fill(headers.get(name), run));
                // A configured Cookie header is added to the session's cookies, not set in place
                // of them. An empty one is dropped so the joined header has no empty part.
                if ("Cookie".equalsIgnoreCase(name)) {
                    if (!value.isEmpty()) {
                        cookieParts.add(value);
                    }
                } else {
                    connection.setRequestProperty(name, value);
                }
            }
            if (!cookieParts.isEmpty()) {
                // Session cookie "a=1" and configured header "b=2" are sent as "a=1; b=2".
                connection.setRequestProperty("Cookie", TextUtils.join("; ", cookieParts));
            }

            Object postData = stage.opt(CONFIG_KEY_POSTDATA);
            if (postData != null) {
                // An object or array template is sent as its JSON text; a string template is sent
                // as it is.
                byte[] body = String.valueOf(fill(postData, run)).getBytes(StandardCharsets.UTF_8);
                // The output flag must be set before getOutputStream is called.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }

            int resultCode = connection.getResponseCode();
            // getInputStream throws for codes of 400 and above, so the error stream is read
            // instead. It may be null, which leaves the body "".
            InputStream in = resultCode >= 400 ? connection.getErrorStream()
                    : connection.getInputStream();
            run.responseBody = "";
            if (in != null) {
                try (InputStream reply = in) {
                    run.responseBody = IOUtils.toString(reply, StandardCharsets.UTF_8);
                }
            }
            run.responseHeaders = connection.getHeaderFields();
            // Set-Cookie headers are kept for every reply, error codes included, before any
            // condition is checked.
            cookies.put(uri, run.responseHeaders);

            // These keys are written only when a request is sent, so a "none" stage never has an
            // http_result of its own.
            run.stageValues.put(SESSIONVALUE_KEY_FULLURL, fullUrl);
            run.stageValues.put(SESSIONVALUE_KEY_HTTPRESULTCODE, Integer.toString(resultCode));
            run.stageValues.put(SESSIONVALUE_KEY_RESPONSEBODY, run.responseBody);
            logString("Stage " + stageName + " HTTP " + resultCode);
        } finally {
            // Runs on every path, including a failed write or read.
            connection.disconnect();
        }
    }

    /**
     * Replaces every value part in a JSON template by its value. A part with out_parse_type
     * "json" is inserted as parsed JSON.
     */
    private Object fill(Object node, StageRun run) throws IOException, JSONException {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            if (object.has(CONFIG_KEY_VALUETYPE)) {
                String value = resolveValue(object, run);
                // With "json", the value "5" is inserted as the number 5 and "[1,2]" as an array,
                // instead of the strings "5" and "[1,2]".
                return OUTPARSETYPE_JSON.equals(object.optString(CONFIG_KEY_OUTPARSETYPE))
                        ? new JSONTokener(value).nextValue() : value;
            }
            // A new object is built so the stage config stays an unfilled template and can run
            // again.
            JSONObject filled = new JSONObject();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                filled.put(key, fill(object.get(key), run));
            }
            return filled;
        }
        if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            JSONArray filled = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                filled.put(fill(array.get(i), run));
            }
            return filled;
        }
        // Strings, numbers and booleans of the template are kept as they are.
        return node;
    }

    /**
     * The value of a value part; missing session values and info read as "".
     */
    private String resolveValue(JSONObject spec, StageRun run) throws IOException, JSONException {
        String type = spec.getString(CONFIG_KEY_VALUETYPE);
        String value = "";
        switch (type) {
            case CONFIG_VALUETYPE_STRING:
                value = spec.optString(CONFIG_KEY_VALUE);
                break;
            case VALUETYPE_HOST:
                value = resolveHost(spec.getString(CONFIG_KEY_VALUE));
                break;
            case CONFIG_VALUETYPE_SESSIONVALUE:
                // The stages are tried in order. The first one whose map has the key wins, even
                // when its value is "".
                JSONArray stages = spec.optJSONArray(CONFIG_KEY_SESSIONSTAGES);
                if (stages == null) {
                    stages = new JSONArray().put(spec.getString(CONFIG_KEY_SESSIONSTAGE));
                }
                for (int i = 0; i < stages.length(); i++) {
                    Map<String, String> values = run.sessionValues.get(stages.getString(i));
                    String found = values == null ? null
                            : values.get(spec.getString(CONFIG_KEY_INVALUEKEY));
                    if (found != null) {
                        value = found;
                        break;
                    }
                }
                break;
            case CONFIG_VALUETYPE_SESSIONCOOKIE:
                CookieManager cookies =
                        run.sessionCookies.get(spec.getString(CONFIG_KEY_SESSIONSTAGE));
                if (cookies != null) {
                    List<String> pairs = new ArrayList<String>();
                    // Every cookie in the store is joined, whatever domain or path it was set for,
                    // e.g. "a=1; b=2".
                    for (HttpCookie cookie : cookies.getCookieStore().getCookies()) {
                        pairs.add(cookie.getName() + "=" + cookie.getValue());
                    }
                    value = TextUtils.join("; ", pairs);
                }
                break;
            case CONFIG_VALUETYPE_ICLOUDINFO:
                value = readInfo(run.info, spec.getString(CONFIG_KEY_SOURCETYPE),
                        spec.optString(CONFIG_KEY_SOURCENAME),
                        spec.getString(CONFIG_KEY_SOURCEPATH));
                break;
            case CONFIG_VALUETYPE_RANDOMUUID:
                // 36 characters: upper-case hex digits in groups separated by hyphens.
                value = UUID.randomUUID().toString().toUpperCase(Locale.US);
                break;
            default:
                throw new JSONException("Unknown value type " + type);
        }
        // Encoding applies to every value type, after the value is resolved.
        if (CONFIG_ENCODING_URL.equals(spec.optString(CONFIG_KEY_ENCODING))) {
            // "%20" rather than "+" for a space, so that the value also fits into a URL path.
            value = URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        }
        return value;
    }

    /**
     * The text an extraction or string condition reads: a value part, a reply header or the body.
     */
    private String readSource(JSONObject spec, StageRun run) throws IOException, JSONException {
        // A value_type takes precedence over a source_type of "http_header".
        if (spec.has(CONFIG_KEY_VALUETYPE)) {
            return resolveValue(spec, run);
        }
        if (SOURCETYPE_HTTPHEADER.equals(spec.optString(CONFIG_KEY_SOURCETYPE))) {
            String name = spec.getString(CONFIG_KEY_SOURCENAME);
            if (run.responseHeaders != null) {
                // Header names are compared ignoring case. The status line's null key never
                // matches, since equalsIgnoreCase(null) is false. Only the first value of a header
                // is read.
                for (Map.Entry<String, List<String>> header : run.responseHeaders.entrySet()) {
                    if (name.equalsIgnoreCase(header.getKey()) && !header.getValue().isEmpty()) {
                        return header.getValue().get(0);
                    }
                }
            }
            return null;
        }
        return run.responseBody;
    }

    /**
     * Walks the JSON path of the spec, if it has one; returns null when the text is not JSON or
     * the path leads nowhere.
     */
    private Object parse(String text, JSONObject spec) throws JSONException {
        // Without the JSON path parse type, the text is returned unchanged; a null text stays
        // null.
        if (text == null
                || !CONFIG_PARSETYPE_JSONPATH.equals(spec.optString(CONFIG_KEY_INPARSETYPE))) {
            return text;
        }
        Object node;
        try {
            node = new JSONTokener(text).nextValue();
        } catch (JSONException e) {
            logString("Reply is not JSON");
            return null;
        }
        JSONArray path = spec.optJSONArray(CONFIG_KEY_PATHCOMPONENTS);
        for (int i = 0; path != null && i < path.length() && node != null; i++) {
            JSONObject component = path.getJSONObject(i);
            // Only object members can be walked. An array node, a missing member or any other
            // component type ends the walk with null.
            node = (node instanceof JSONObject)
                    && CONFIG_PATHTYPE_OBJECTMEMBER.equals(component.optString(CONFIG_KEY_PATHTYPE))
                    ? ((JSONObject) node).opt(component.getString(CONFIG_KEY_MEMBERNAME)) : null;
        }
        // A JSON null reads as absent, so nothing is stored for it.
        return node == JSONObject.NULL ? null : node;
    }

    private void extract(JSONObject spec, StageRun run) throws IOException, JSONException {
        Object value = parse(readSource(spec, run), spec);
        if (!CONFIG_EXTRACTTYPE_JSON.equals(spec.optString(CONFIG_KEY_EXTRACTTYPE))) {
            // A JSON result is stored as its JSON text, a number as its digits, e.g. 5 as "5".
            store(spec, value == null ? null : value.toString(), run);
        } else if (value instanceof JSONObject) {
            JSONArray params = spec.getJSONArray(CONFIG_KEY_EXTRACTPARAMS);
            for (int i = 0; i < params.length(); i++) {
                JSONObject param = params.getJSONObject(i);
                Object member = ((JSONObject) value).opt(param.getString(CONFIG_KEY_MEMBERNAME));
                // Missing or null members are skipped one by one, and the other members are still
                // stored.
                if (member != null && member != JSONObject.NULL) {
                    store(param, member.toString(), run);
                }
            }
        }
    }

    /**
     * Writes a found value to the stage's values and/or the ICloudInfo; a missing value writes
     * nothing, so no content entry is created for a service the account lacks.
     */
    private void store(JSONObject spec, String value, StageRun run) throws JSONException {
        // An empty string is still stored; only null is skipped.
        if (value == null) {
            return;
        }
        // A spec may have both keys, and then the value goes to both places.
        if (spec.has(CONFIG_KEY_OUTVALUEKEY)) {
            run.stageValues.put(spec.getString(CONFIG_KEY_OUTVALUEKEY), value);
        }
        if (spec.has(CONFIG_KEY_TARGETTYPE)) {
            writeInfo(run.info, spec.getString(CONFIG_KEY_TARGETTYPE),
                    spec.optString(CONFIG_KEY_TARGETNAME), spec.getString(CONFIG_KEY_TARGETPATH),
                    value);
        }
    }

    /**
     * Target paths: account dsid, adsid, first_name, last_name, full_name, locale, country_code,
     * notification_id; client client_id, build_number, mastering_number, locale, source_url;
     * authorization header_string (cookie header), origin_header; content_type (entry name) url,
     * status, and any other name into its contentSpecificValues.
     */
    private static void writeInfo(ICloudInfo info, String type, String name, String path,
            String value) throws JSONException {
        if (CONFIG_TARGETTYPE_CONTENTTYPE.equals(type)) {
            ICloudContentInfo content = info.getOrAddContent(name);
            if (CONFIG_TARGETPATH_URL.equals(path)) {
                content.url = value;
            } else if (CONFIG_TARGETPATH_STATUS.equals(path)) {
                content.status = value;
            } else {
                content.contentSpecificValues.put(path, value);
            }
            return;
        }
        switch (type + "/" + path) {
            case ACCOUNT + CONFIG_TARGETPATH_DSID:
                info.account.dsid = value;
                break;
            case ACCOUNT + CONFIG_TARGETPATH_ADSID:
                info.account.aDsID = value;
                break;
            case ACCOUNT + CONFIG_TARGETPATH_FIRSTNAME:
                info.account.firstName = value;
                break;
            case ACCOUNT + CONFIG_TARGETPATH_LASTNAME:
                info.account.lastName = value;
                break;
            case ACCOUNT + CONFIG_TARGETPATH_FULLNAME:
                info.account.fullName = value;
                break;
            case ACCOUNT + CONFIG_TARGETPATH_LOCALE:
                info.account.locale = value;
                break;
            case ACCOUNT + CONFIG_TARGETPATH_COUNTRYCODE:
                info.account.countryCode = value;
                break;
            case ACCOUNT + CONFIG_TARGETPATH_NOTIFICATIONID:
                info.account.notificationId = value;
                break;
            case CLIENT + CONFIG_TARGETPATH_CLIENTID:
                info.client.clientId = value;
                break;
            case CLIENT + CONFIG_TARGETPATH_BUILDNUMBER:
                info.client.buildNumber = value;
                break;
            case CLIENT + CONFIG_TARGETPATH_MASTERINGNUMBER:
                info.client.masteringNumber = value;
                break;
            case CLIENT + CONFIG_TARGETPATH_CLIENTLOCALE:
                info.client.locale = value;
                break;
            case CLIENT + CONFIG_TARGETPATH_SOURCEURL:
                info.client.sourceUrl = value;
                break;
            case AUTHORIZATION + CONFIG_TARGETPATH_HEADERSTRING:
                info.authorization.cookieHeader = value;
                break;
            case AUTHORIZATION + TARGETPATH_ORIGINHEADER:
                info.authorization.originHeader = value;
                break;
            default:
                // Throwing ends runStage, so a misspelled target stops the whole stage run.
                throw new JSONException("Unknown target " + type + "/" + path);
        }
    }

    /**
     * Reads what writeInfo writes; a content entry that does not exist reads as "".
     */
    private static String readInfo(ICloudInfo info, String type, String name, String path)
            throws JSONException {
        if (CONFIG_TARGETTYPE_CONTENTTYPE.equals(type)) {
            // Unlike writeInfo, this looks the entry up without adding it.
            ICloudContentInfo content = info.content.get(name);
            String value = content == null ? null
                    : CONFIG_TARGETPATH_URL.equals(path) ? content.url
                    : CONFIG_TARGETPATH_STATUS.equals(path) ? content.status
                    : content.contentSpecificValues.get(path);
            return value == null ? "" : value;
        }
        switch (type + "/" + path) {
            case ACCOUNT + CONFIG_TARGETPATH_DSID:
                return info.account.dsid;
            case ACCOUNT + CONFIG_TARGETPATH_ADSID:
                return info.account.aDsID;
            case ACCOUNT + CONFIG_TARGETPATH_FIRSTNAME:
                return info.account.firstName;
            case ACCOUNT + CONFIG_TARGETPATH_LASTNAME:
                return info.account.lastName;
            case ACCOUNT + CONFIG_TARGETPATH_FULLNAME:
                return info.account.fullName;
            case ACCOUNT + CONFIG_TARGETPATH_LOCALE:
                return info.account.locale;
            case ACCOUNT + CONFIG_TARGETPATH_COUNTRYCODE:
                return info.account.countryCode;
            case ACCOUNT + CONFIG_TARGETPATH_NOTIFICATIONID:
                return info.account.notificationId;
            case CLIENT + CONFIG_TARGETPATH_CLIENTID:
                return info.client.clientId;
            case CLIENT + CONFIG_TARGETPATH_BUILDNUMBER:
                return info.client.buildNumber;
            case CLIENT + CONFIG_TARGETPATH_MASTERINGNUMBER:
                return info.client.masteringNumber;
            case CLIENT + CONFIG_TARGETPATH_CLIENTLOCALE:
                return info.client.locale;
            case CLIENT + CONFIG_TARGETPATH_SOURCEURL:
                return info.client.sourceUrl;
            case AUTHORIZATION + CONFIG_TARGETPATH_HEADERSTRING:
                return info.authorization.cookieHeader;
            case AUTHORIZATION + TARGETPATH_ORIGINHEADER:
                return info.authorization.originHeader;
            default:
                throw new JSONException("Unknown source " + type + "/" + path);
        }
    }
}
