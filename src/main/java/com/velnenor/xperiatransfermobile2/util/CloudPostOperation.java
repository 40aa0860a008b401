/*
 * Sends one HTTPS POST synchronously inside the constructor and keeps the outcome for the getters.
 * A JSON string is sent with JSON headers and its response body is read back; a multipart
 * HttpEntity is streamed at a fixed length and no body is read. While the request runs, the
 * connection is registered with HttpsConnectionUtil, and it is unregistered in finally. Failures
 * do not throw but set mResponseCode to one of two private codes, so callers inspect only the
 * getters.
 */
package com.velnenor.xperiatransfermobile2.util;

import com.velnenor.xperiatransfermobile2.communication.cloudaccess.HttpsConnectionUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;

public class CloudPostOperation {

    /**
     * This timeout covers connecting only; no read timeout is set here.
     */
    private static final int CONNECTION_TIMEOUT = 5000;

    private static final String KEEP_ALIVE = "Keep-Alive";
    private static final String CONNECTION = "connection";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String ACCEPT = "Accept";
    private static final String APPLICATION_JSON_CHARSET = "application/json; charset=UTF-8";
    private static final String APPLICATION_JSON = "application/json";
    private static final String MULTIPART_WITH_BOUNDARY = "multipart/form-data; " +
            "boundary=-----------OSTRICH";

    /**
     * Codes this class uses to mark local failures: 666 when the socket times out, 667 for any
     * other exception.
     */
    private static final int HTTP_XT_CLOUD_TIMEOUT = 666;
    private static final int HTTP_XT_CLOUD_EXCEPTION = 667;

    /**
     * Filled by the constructor. Headers, message and body stay null when the request fails before
     * a response arrives.
     */
    private Map<String, List<String>> mResponseHeaders;
    private String mResponseMessage;
    private int mResponseCode;
    private String mServerResponse;


    public CloudPostOperation(String url, String json) {
        this(url, json, null);
    }

    public CloudPostOperation(String url, HttpEntity serverData) {
        this(url, null, serverData);
    }

    /**
     * Does network I/O directly, so Android requires it to be constructed off the main thread.
     */
    private CloudPostOperation(String url, String json, HttpEntity serverData) {
        HttpsURLConnection urlConnection = null;
        InputStream in = null;
        BufferedReader reader = null;
        try {
            URL urlToRequest = new URL(url);
            // The cast expects an https URL; any other scheme throws here and ends in the generic
            // catch as code 667.
            urlConnection = (HttpsURLConnection) urlToRequest.openConnection();

            HttpsConnectionUtil.setCurrentTransferConnection(urlConnection);
            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
            urlConnection.setDoOutput(true);

            if (serverData != null) {
                // Fixed-length mode streams the entity without buffering the whole body and sends
                // its length as the Content-Length header.
                urlConnection.setFixedLengthStreamingMode((int) serverData.getContentLength());
                urlConnection.addRequestProperty(CONNECTION, KEEP_ALIVE);
                urlConnection.addRequestProperty(CONTENT_TYPE, MULTIPART_WITH_BOUNDARY);

                serverData.writeTo(urlConnection.getOutputStream());
            } else {
                urlConnection.setDoInput(true);

                urlConnection.addRequestProperty(ACCEPT, APPLICATION_JSON);
                urlConnection.addRequestProperty(CONTENT_TYPE, APPLICATION_JSON_CHARSET);
                OutputStream os = urlConnection.getOutputStream();
                // The JSON is encoded as UTF-8 to match the charset declared in the Content-Type
                // header.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(json);
                writer.flush();
                writer.close();
                os.close();
            }

            // Blocks until the server's status line arrives.
            mResponseCode = urlConnection.getResponseCode();
            mResponseMessage = urlConnection.getResponseMessage();
            mResponseHeaders = urlConnection.getHeaderFields();

            // Only the JSON variant reads a body, so mServerResponse stays null for multipart
            // uploads.
            if (serverData == null) {
                // Statuses 200 and 202 read the normal stream. Any other status, for example 400,
                // reads the error stream, because getInputStream throws for error codes.
                final boolean httpOkay =
                        mResponseCode == HttpURLConnection.HTTP_OK ||
                                mResponseCode == HttpURLConnection.HTTP_ACCEPTED;

                if (httpOkay) {
                    in = urlConnection.getInputStream();
                } else {
                    in = urlConnection.getErrorStream();
                }

                // getErrorStream returns null when there is no body; the response then stays null
                // and the server's code is kept.
                if (in != null) {
                    reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder builder = new StringBuilder();
                    String data;
                    // readLine strips line endings, so each line is re-joined with '\r'; a body of
                    // "a\nb" becomes "a\rb\r".
                    while ((data = reader.readLine()) != null) {
                        builder.append(data);
                        builder.append('\r');
                    }
                    mServerResponse = builder.toString();
                }
            }
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is caught before the generic handler so it keeps its own
            // code; the order matters because it is also an Exception.
            TransferLog.e("Connection to " + url + " timed out", e);
            mResponseCode = HTTP_XT_CLOUD_TIMEOUT;
        } catch (SSLException e) {
            TransferLog.e("SSLException | Error connecting to " + url, e);
            mResponseCode = HTTP_XT_CLOUD_EXCEPTION;
        } catch (Exception e) {
            TransferLog.e("Error connecting to " + url, e);
            mResponseCode = HTTP_XT_CLOUD_EXCEPTION;
        } finally {
            // Cleared before anything is closed, so the util never holds a connection that is
            // being disconnected.
            HttpsConnectionUtil.setCurrentTransferConnection(null);
            try {
                if (in != null) {
                    in.close();
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                TransferLog.e("Failed to close connection or stream", e);
            }
        }
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public Map<String, List<String>> getResponseHeaders() {
        return mResponseHeaders;
    }

    public String getResponseMessage() {
        return mResponseMessage;
    }

    public String getServerResponse() {
        return mServerResponse;
    }
}
