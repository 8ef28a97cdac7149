/*
 * Builds the registerdevice URL, sending the uid and the key in the query string.
 */
package com.welmero.faithjournal;

/**
 * Registers a device uid and its secret key with the Token Vending Machine.
 */
public class RegisterDeviceRequest extends Request {

    private final String uid;
    private final String key;

    public RegisterDeviceRequest(String endpoint, boolean useSSL, String uid, String key) {
        super(endpoint, useSSL);
        this.uid = uid;
        this.key = key;
    }

    public String buildRequestUrl() {
        // Unlike gettoken, this URL carries the key itself, URL-encoded; a null uid or key becomes
        // an empty value.
        return actionUrl("registerdevice") + "uid=" + encode(uid) + "&key=" + encode(key);
    }
}
