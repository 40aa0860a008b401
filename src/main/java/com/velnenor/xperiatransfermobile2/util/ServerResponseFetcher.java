package com.velnenor.xperiatransfermobile2.util;

import android.content.Context;

import com.velnenor.xperiatransfermobile2.communication.cloudaccess.HttpsConnectionUtil;
import com.velnenor.xperiatransfermobile2.communication.cloudaccess.InvalidAccessTokenException;
import com.velnenor.xperiatransfermobile2.content.ContentChunkInformation;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Builds JSON requests for the cloud server and turns its replies into results, signed URLs or
 * JSON objects.
 */
public class ServerResponseFetcher {

    private static final String ACCESS_TOKEN = "accessToken";

    private static final String API_KEY = "apiKey";

    private static final String CHECKSUM = "checksum";

    private static final String CHUNK_INDEX = "chunkIndex";

    private static final String CONTENT_TYPE = "contentType";

    private static final String REQUEST_TYPE = "requestType";

    private static final String SIGNATURE = "signature";

    private static final String IV = "initializationVector";

    private static final String APP_VERSION = "appVersion";

    /**
     * Returns true only for HTTP 200 or 202; any other code yields false rather than an exception.
     */
    public static boolean getJSONResponseForDelete(final Context context,
            final List<ContentChunkInformation> items, final String apiKey, final String accessToken,
            final boolean isImport)
            throws IOException {
        final JSONStringer jsonObject = createJSONForDelete(context, items, apiKey, accessToken,
                isImport);
        final CloudPostOperation postOperation = new CloudPostOperation(
                HttpsConnectionUtil.getServerURI(context) + "/deleteFiles",
                jsonObject.toString());
        if (postOperation.getResponseCode() == 200 ||
                postOperation.getResponseCode() == 202) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The JSON carries the request type, app version, key and token, followed by the items to
     * delete.
     */
    private static JSONStringer createJSONForDelete(final Context context,
            final List<ContentChunkInformation> items, final String apiKey, final String accessToken,
            final boolean isImport)
            throws IOException {

        final JSONStringer jsonObject = new JSONStringer();
        try {
            jsonObject.object().key(REQUEST_TYPE)
                    .value(RequestType.REQUEST_DELETE_CONTENT.getId())
                    .key(APP_VERSION).value(DeviceManager.getApkVersionCode(context))
                    .key(API_KEY).value(apiKey)
                    .key(ACCESS_TOKEN).value(accessToken);

            JSONUtil.addFilesToDeleteToJSON(jsonObject, items, isImport);

            jsonObject.endObject();

            return jsonObject;
        } catch (JSONException e) {
            TransferLog.e("Error creating JSON object", e);
            // JSON build errors are rethrown as IOException so callers handle a single failure
            // type.
            throw new IOException();
        }
    }

    /**
     * Unlike the URL requests, this one includes the signature, IV and checksum of the chunk.
     */
    public static JSONObject getJSONResponseForPostContent(final Context context,
            final String contentType, final String apiKey, final String chunkIndex,
            final String signature, final String iv,
            final String accessToken, final String checksum)
            throws InvalidAccessTokenException, IOException {
        final JSONStringer jsonRequestString = createJSONFromParams(contentType,
                RequestType.REQUEST_POST_CONTENT, context, apiKey, chunkIndex, signature, iv,
                accessToken, checksum);
        return getJSONResponse(jsonRequestString, context);

    }

    public static JSONObject getJSONResponseForPostXMLFile(final Context context,
            final String apiKey, final String accessToken) throws InvalidAccessTokenException,
            IOException {
        // Unused fields are sent as empty strings, so the request always has the same set of keys.
        final JSONStringer jsonRequestString = createJSONFromParams("", RequestType.REQUEST_POST_FILE,
                context, apiKey, "", "", "", accessToken, "");
        return getJSONResponse(jsonRequestString, context);
    }

    /**
     * A method to create a JSON request from separate variables based on the
     * parameters
     *
     * @param contentType
     * @param requestType
     * @param context
     * @param apiKey
     * @param chunkIndex
     * @param signature
     * @return JSONStringer
     * @throws IOException
     */
    private static JSONStringer createJSONFromParams(final String contentType,
            final RequestType requestType,
            final Context context, final String apiKey, final String chunkIndex,
            final String signature, final String iv, final String accessToken, final String checksum)
            throws IOException {
        // Key order in the output follows the chain below, and endObject closes it, so the string
        // is complete when returned.
        final JSONStringer jsonObject = new JSONStringer();
        try {
            jsonObject.object().key(CONTENT_TYPE)
                    .value(contentType)
                    .key(REQUEST_TYPE).value(requestType.getId())
                    .key(APP_VERSION).value(DeviceManager.getApkVersionCode(context))
                    .key(API_KEY).value(apiKey)
                    .key(CHUNK_INDEX).value(chunkIndex).key(SIGNATURE).value(signature)
                    .key(IV).value(iv)
                    .key(ACCESS_TOKEN).value(accessToken)
                    .key(CHECKSUM).value(checksum).endObject();
        } catch (JSONException e) {
            TransferLog.e("Error creating JSON object", e);
            throw new IOException();
        }
        return jsonObject;
    }

    /**
     * A method to forward a JSON post request to the server and acquire a JSON
     * object from the response.
     *
     * @param jsonObject
     * @param context
     * @return JSONObject
     * @throws InvalidAccessTokenException
     */
    private static JSONObject getJSONResponse(final JSONStringer jsonObject, final Context context)
            throws
            InvalidAccessTokenException,
            UnsupportedEncodingException {
        final CloudPostOperation postOperation = new CloudPostOperation(
                HttpsConnectionUtil.getServerURI(context) + "/requestPostObject",
                jsonObject.toString());
        // The response body is URL-decoded as UTF-8 before JSON parsing.
        if (postOperation.getResponseCode() == 200) {
            try {
                return new JSONObject(URLDecoder.decode(
                        postOperation.getServerResponse(), "UTF-8"));
            } catch (JSONException e) {
                // A body that is not JSON falls through to the same exception as a non-200 status.
                TransferLog.e("Failed to convert into JSONObject", e);
            }
        }
        TransferLog.d("Error retrieving URL: " + postOperation.getResponseMessage() + " | "
                + postOperation.getServerResponse());
        // Every failure, whether the status code or the parse, is reported as
        // InvalidAccessTokenException with the HTTP message.
        throw new InvalidAccessTokenException(postOperation.getResponseMessage());
    }

    /**
     * This method retrieves a pregenerated signed URL from the server used to
     * retrieve a specific chunk from the server.
     *
     * @param context The context used for the app version and the server address
     * @param contentType The content type of the selected content
     * @param chunkIndex The chunk index of the selected content
     * @param apiKey The unique id associated with the specific transfer operation.
     * @param accessToken The token which allows us to make calls to the server
     * @return The pregenerated signed URL used to retrieve a specific chunk from the server.
     * @throws InvalidAccessTokenException
     * @throws IOException
     */
    public static URL getSignedGetContentURL(final Context context,
            final String contentType,
            final String chunkIndex, final String apiKey, final String accessToken)
            throws InvalidAccessTokenException, IOException {
        // Chunk index travels as a string in the JSON, not as a number.
        final JSONStringer jsonObject = createJSONFromParams(contentType,
                RequestType.REQUEST_GET_CONTENT,
                context, apiKey, chunkIndex, "", "", accessToken, "");
        return getURL(jsonObject, context);
    }

    /**
     * This method retrieves a pregenerated signed URL from the server used to
     * retrieve content list XML file from server
     *
     * @param context The context used for the app version and the server address
     * @param apiKey The unique id associated with the specific transfer operation.
     * @param accessToken The token which allows us to make calls to the server
     * @return The pregenerated signed URL used to retrieve content list XML file from server
     * @throws InvalidAccessTokenException
     * @throws IOException
     */
    public static URL getSignedGetContentListURL(final Context context,
            final String apiKey, final String accessToken)
            throws InvalidAccessTokenException,
            IOException {
        final JSONStringer jsonObject = createJSONFromParams("",
                RequestType.REQUEST_GET_CONTENT_LIST, context, apiKey, "", "", "", accessToken, "");
        return getURL(jsonObject, context);
    }

    /**
     * This method retrieves a pregenerated signed URL from the server used to
     * retrieve the XML information file.
     *
     * @param context The context used for the app version and the server address
     * @param apiKey The unique id associated with the specific transfer operation.
     * @param accessToken accessToken The token which allows us to make calls to the server
     * @return The pregenerated signed URL used to retrieve the XML information file.
     * @throws InvalidAccessTokenException
     * @throws IOException
     */
    public static URL getSignedGetInformationFileURL(final Context context,
            final String apiKey, final String accessToken)
            throws InvalidAccessTokenException, IOException {
        final JSONStringer jsonObject = createJSONFromParams("", RequestType.REQUEST_GET_FILE,
                context, apiKey, "", "", "", accessToken, "");
        return getURL(jsonObject, context);
    }

    /**
     * This method retrieves a pregenerated signed URL from the server used for
     * a head email request.
     *
     * @param context The context used for the app version and the server address
     * @param apiKey The unique id associated with the specific transfer operation.
     * @param accessToken accessToken The token which allows us to make calls to the server
     * @return The pregenerated signed URL for the head email request.
     * @throws InvalidAccessTokenException
     * @throws IOException
     */
    public static URL getSignedHeadEmailFileURL(final Context context,
            final String apiKey, final String accessToken)
            throws InvalidAccessTokenException, IOException {
        final JSONStringer jsonObject = createJSONFromParams("", RequestType.REQUEST_GET_HEAD_EMAIL,
                context, apiKey, "", "", "", accessToken, "");
        return getURL(jsonObject, context);
    }

    /**
     * This method retrieves a pregenerated signed URL from the server used to
     * verify the information file.
     *
     * @param context The context used for the app version and the server address
     * @param apiKey The unique id associated with the specific transfer operation.
     * @param accessToken accessToken The token which allows us to make calls to the server
     * @return The pregenerated signed URL used to verify the information file.
     * @throws InvalidAccessTokenException
     * @throws IOException
     */
    public static URL getSignedHeadFileURL(final Context context,
            final String apiKey, final String accessToken)
            throws InvalidAccessTokenException, IOException {
        final JSONStringer jsonObject = createJSONFromParams("", RequestType.REQUEST_HEAD_FILE,
                context, apiKey, "", "", "", accessToken, "");
        return getURL(jsonObject, context);
    }

    /**
     * A method to forward a JSON post request to the server and acquire a signed url object from
     * the response.
     *
     * @param jsonObject the JSONStringer object containing the request parameters
     * @param context the context of the application
     * @return the signed URL
     * @throws InvalidAccessTokenException
     * @throws MalformedURLException
     */
    private static URL getURL(final JSONStringer jsonObject, final Context context)
            throws
            InvalidAccessTokenException,
            MalformedURLException {
        // A 200 body is taken as the bare URL text; any other status raises
        // InvalidAccessTokenException.
        final CloudPostOperation postOperation = new CloudPostOperation(
                HttpsConnectionUtil.getServerURI(context) + "/requestSignedURI",
                jsonObject.toString());
        if (postOperation.getResponseCode() == 200) {
            // A 200 body that is not a valid URL throws MalformedURLException.
            return new URL(postOperation.getServerResponse());
        }
        TransferLog.d("Error retrieving URL: " + postOperation.getResponseMessage() + " | "
                + postOperation.getServerResponse());
        throw new InvalidAccessTokenException(postOperation.getResponseMessage());
    }

}
