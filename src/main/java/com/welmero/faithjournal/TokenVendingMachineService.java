/*
 * Makes one GET per request through HttpURLConnection, reads the body as UTF-8, and passes the
 * code and body to the given handler, which decides what Response comes back.
 */
package com.welmero.faithjournal;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends requests to the Token Vending Machine over HTTP(S).
 */
public class TokenVendingMachineService {

    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Sends the request as a GET and hands the code and body to the handler. Never throws: a
     * failure to reach the TVM is handed over as code 500 with the exception's message.
     */
    public static Response sendRequest(Request request, ResponseHandler handler) {
        int responseCode;
        String responseBody;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.buildRequestUrl()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Caching is off, so every token or registration call reaches the server.
            connection.setUseCaches(false);
            responseCode = connection.getResponseCode();
            // For codes of 400 and above the body is in the error stream, and getInputStream would
            // throw.
            InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            // getErrorStream can be null, for instance when there is no error body; the body is
            // then empty text.
            responseBody = in == null ? "" : read(in);
        } catch (Exception e) {
            responseCode = 500;
            // String.valueOf turns a null message into the text "null".
            responseBody = String.valueOf(e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return handler.handleResponse(responseCode, responseBody);
    }

    /**
     * Reads to the end of the stream and always closes it, even when a read fails.
     */
    private static String read(InputStream in) throws java.io.IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }
}
