/*
 * Issues the HTTP requests of the SignalR long-polling protocol: negotiate, connect, start, poll,
 * send and abort, each on its own path under the base URL. Each one URL-encodes the token,
 * connection data and cursor into the query string, then parses the answer body as a JSON object,
 * except abort, whose body is discarded. All of them go through request, which opens a new
 * HttpURLConnection per call with fixed timeouts and caching off. The class keeps no state; the
 * caller carries the token and the cursor from one call to the next.
 */
package com.bralabex.signala.transport.longpolling;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HTTP requests of the SignalR long polling transport. Every method blocks, so none may be
 * called on the main thread. A non-200 answer is reported as an IOException.
 */
public class LongPollingTransport {
    /**
     * Sent as clientProtocol in every URL.
     */
    private static final String PROTOCOL_VERSION = "1.5";
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    /**
     * Applies to every request except poll. A read that waits longer fails with a
     * SocketTimeoutException, which is an IOException.
     */
    private static final int READ_TIMEOUT = 30 * 1000;
    // The server holds a poll open for a while before answering.
    private static final int POLL_READ_TIMEOUT = 120 * 1000;

    public LongPollingTransport() {
    }

    public JSONObject negotiate(String baseUrl, String connectionData) throws IOException, JSONException {
        String url = baseUrl + "/negotiate?clientProtocol=" + PROTOCOL_VERSION
                + "&connectionData=" + encode(connectionData);
        return new JSONObject(request("GET", url, null, READ_TIMEOUT));
    }

    public JSONObject connect(String baseUrl, String token, String connectionData) throws IOException, JSONException {
        return new JSONObject(request("GET", transportUrl(baseUrl, "connect", token, connectionData), null, READ_TIMEOUT));
    }

    public JSONObject start(String baseUrl, String token, String connectionData) throws IOException, JSONException {
        return new JSONObject(request("GET", transportUrl(baseUrl, "start", token, connectionData), null, READ_TIMEOUT));
    }

    public JSONObject poll(String baseUrl, String token, String connectionData, String messageId)
            throws IOException, JSONException {
        String url = transportUrl(baseUrl, "poll", token, connectionData);
        // messageId is left out when no cursor is known yet.
        if (messageId != null) {
            url += "&messageId=" + encode(messageId);
        }
        // The empty body makes this a form POST with Content-Length 0, rather than a POST with no
        // body.
        return new JSONObject(request("POST", url, "", POLL_READ_TIMEOUT));
    }

    /** Sends one hub invocation (JSON text) and returns the server's answer to it. */
    public JSONObject send(String baseUrl, String token, String connectionData, String data)
            throws IOException, JSONException {
        // The invocation JSON is form-encoded as the single field data, for example
        // data=%7B%22H%22...
        String body = "data=" + encode(data);
        return new JSONObject(request("POST", transportUrl(baseUrl, "send", token, connectionData), body, READ_TIMEOUT));
    }

    public void abort(String baseUrl, String token, String connectionData) throws IOException {
        request("POST", transportUrl(baseUrl, "abort", token, connectionData), "", READ_TIMEOUT);
    }

    private static String transportUrl(String baseUrl, String action, String token, String connectionData)
            throws IOException {
        return baseUrl + "/" + action + "?transport=longPolling&clientProtocol=" + PROTOCOL_VERSION
                + "&connectionToken=" + encode(token)
                + "&connectionData=" + encode(connectionData);
    }

    private static String encode(String value) throws IOException {
        // Form encoding, so a space becomes "+". UTF-8 is always supported.
        return URLEncoder.encode(value, "UTF-8");
    }

    /** body null: no request body; otherwise it is sent as a form (possibly empty). */
    private static String request(String method, String url, String body, int readTimeout) throws IOException {
        // Each call opens a new connection, and the finally block always disconnects it.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(readTimeout);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            if (body != null) {
                byte[] bytes = body.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Fixed-length mode sends a Content-Length header and streams the body without
                // buffering it.
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
            int code = connection.getResponseCode();
            // Only 200 counts as success; any other code, even another 2xx, throws. The error body
            // is not read.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(method + " " + connection.getURL().getPath() + " answered HTTP " + code);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    content.write(buffer, 0, count);
                }
                // The whole body is collected before decoding, so a UTF-8 character split across
                // two reads is still decoded correctly.
                return content.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
