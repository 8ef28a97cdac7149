/*
 * Holds the TVM endpoint and scheme and gives subclasses actionUrl and encode for assembling a
 * query URL; TokenVendingMachineService sends whatever buildRequestUrl returns.
 */
package com.welmero.faithjournal;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A request to the Token Vending Machine. Subclasses name the action and add its parameters.
 */
public abstract class Request {

    private final String endpoint;
    private final boolean useSSL;

    /**
     * endpoint is the TVM host with an optional path, e.g. "www.tokenvendor.example/", without a
     * scheme; useSSL chooses https over http.
     */
    public Request(String endpoint, boolean useSSL) {
        // Adds a trailing slash when it is missing, so the endpoint and the action never run
        // together: "host/path" becomes "host/path/".
        this.endpoint = endpoint.endsWith("/") ? endpoint : endpoint + "/";
        this.useSSL = useSSL;
    }

    /**
     * The full URL of this request, parameters included and URL-encoded.
     */
    public abstract String buildRequestUrl();

    /**
     * The start of the URL for action, up to and including the "?" before the parameters.
     */
    protected String actionUrl(String action) {
        return (useSSL ? "https://" : "http://") + endpoint + action + "?";
    }

    /**
     * URL-encodes a parameter value; null becomes the empty string.
     */
    protected static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            // URLEncoder uses form encoding: a space becomes "+" and "=" becomes "%3D".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
