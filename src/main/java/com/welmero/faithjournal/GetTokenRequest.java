/*
 * Builds the gettoken URL for the TVM from the device uid, a fresh timestamp and a signature made
 * with the device key.
 */
package com.welmero.faithjournal;

/**
 * Asks the Token Vending Machine for session credentials for a registered device. The request is
 * signed with the device key: an HMAC-SHA256 of the timestamp.
 */
public class GetTokenRequest extends Request {

    private final String uid;
    private final String key;

    public GetTokenRequest(String endpoint, boolean useSSL, String uid, String key) {
        super(endpoint, useSSL);
        this.uid = uid;
        this.key = key;
    }

    /**
     * The timestamp and signature are made when the URL is built.
     */
    public String buildRequestUrl() {
        // A new timestamp is taken on each call, so every URL built from one request object
        // carries its own time and signature.
        String timestamp = Utilities.getTimestamp();
        String signature = Utilities.getSignature(timestamp, key);
        // The key itself never goes into the URL, only the signature over the timestamp.
        return actionUrl("gettoken") + "uid=" + encode(uid) + "&timestamp=" + encode(timestamp)
                + "&signature=" + encode(signature);
    }
}
