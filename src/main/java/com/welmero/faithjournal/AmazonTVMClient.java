/*
 * Registers this device with the token vending machine and fetches session credentials, saving
 * both through AmazonSharedPreferences. anonymousRegister must succeed before getToken, because
 * getToken reads the uid and key that registration stored. The constructor writes static fields,
 * so the last instance built sets the endpoint, the SSL flag and the preferences for every
 * instance.
 */
package com.welmero.faithjournal;

import android.content.SharedPreferences;
import android.util.Log;

import java.security.SecureRandom;

import org.apache.commons.codec.binary.Hex;

/**
 * Client for the Token Vending Machine (TVM): registers the device with a
 * random uid and key, and fetches session credentials which are then stored
 * in SharedPreferences.
 */
public class AmazonTVMClient {
    private static final String LOG_TAG = "AmazonTVMClient";

    // Token Vending Machine config
    public static String endpoint;
    public static boolean useSSL;

    public static SharedPreferences sharedPreferences;
    public AmazonTVMClient(SharedPreferences sharedPreferences, String endpoint, boolean useSSL) {
        AmazonTVMClient.endpoint = getEndpointDomainName(endpoint.toLowerCase());
        AmazonTVMClient.useSSL = useSSL;
        AmazonTVMClient.sharedPreferences = sharedPreferences;
    }

    /**
     * Draws a fresh uid and key on each call and stores them only when the request succeeds; on
     * failure the stored pair is left as it was.
     */
    public Response anonymousRegister(){
        Response tvmResponse = Response.SUCCESSFUL;

        String uid = generateRandomString();
        String key = generateRandomString();
        Request registerDeviceRequest = new RegisterDeviceRequest("www.tokenvendor.example/", true, uid, key);
        ResponseHandler registerDeviceResponseHandler = new ResponseHandler();
        tvmResponse = processRequest(registerDeviceRequest, registerDeviceResponseHandler);

        if (tvmResponse.requestWasSuccessful()) {
            /* store information in shared preferences */
            AmazonSharedPreferences.registerDeviceId(AmazonClientManager.sharedPreferences, uid, key);
        }
        return tvmResponse;
    }

    public Response getToken() {
        // The MainActivity status messages are overwritten step by step, and
        // storeCredentialsInSharedPreferences then replaces rMessage once more with the expiration
        // date.
        MainActivity.rMessage = "GetToken has been called";

        MainActivity.rMessage = AmazonSharedPreferences.getValueFromSharedPreferences(AmazonClientManager.sharedPreferences, "AWS_SECURITY_TOKEN");
        String uid = AmazonSharedPreferences.getUidForDevice(AmazonClientManager.sharedPreferences);
        String key = AmazonSharedPreferences.getKeyForDevice(AmazonClientManager.sharedPreferences);
        MainActivity.expirationDateMessage = "UID: " + uid + "Key: " + key;
        Request getTokenRequest = new GetTokenRequest("www.tokenvendor.example/", true, uid, key);

        ResponseHandler getTokenResponseHandler = new GetTokenResponseHandler(key);
        MainActivity.expirationDateMessage = "Preparing to process response --  God willing";
        Response tvmResponse = processRequest(getTokenRequest, getTokenResponseHandler);
        MainActivity.expirationDateMessage = "Request processed.";
        // The cast requires sendRequest to return a GetTokenResponse when given this handler; any
        // other Response type throws ClassCastException here.
        GetTokenResponse response = (GetTokenResponse)tvmResponse;
        AmazonSharedPreferences.storeCredentialsInSharedPreferences(AmazonClientManager.sharedPreferences,
                response.getAccessKey(),
                response.getSecretKey(),
                response.getSecurityToken(),
                response.getExpirationDate());

        return tvmResponse;
    }

    /**
     * Returns whatever the service returns, and adds only a warning log with the code and message
     * when the request failed.
     */
    public Response processRequest(Request tvmRequest, ResponseHandler tvmResponseHandler) {
        Response tvmResponse = TokenVendingMachineService.sendRequest(tvmRequest, tvmResponseHandler);
        if (tvmResponse.requestWasSuccessful() == false)
            Log.w(LOG_TAG, "Request to Token Vending Machine failed with Code: [" + tvmResponse.getResponseCode() + "] " + "Message: [" + tvmResponse.getResponseMessage() + "]");
        return tvmResponse;
    }

    public String generateRandomString() {
        SecureRandom random = new SecureRandom();
        // generateSeed(16) yields 16 bytes, which hex-encode to a 32-character lowercase string.
        byte[] randomBytes = random.generateSeed(16);
        return new String(Hex.encodeHex(randomBytes));
    }

    private String getEndpointDomainName(String endpoint) {
        int start = 0;
        if (endpoint.startsWith("http://") || endpoint.startsWith("https://")) {
            start = endpoint.indexOf("://") + 3;
        }
        int end = endpoint.length();
        if(endpoint.charAt(end - 1) == '/') {
            end = endpoint.length() - 1;
        }
        return endpoint.substring(start, end);
    }
}
