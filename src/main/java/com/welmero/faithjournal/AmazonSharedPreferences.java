package com.welmero.faithjournal;

import android.content.SharedPreferences;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;

/**
 * Persists the device registration and the AWS session credentials in
 * SharedPreferences. All the state is held statically within this class.
 */
public class AmazonSharedPreferences {

    // Shared Preferences key to refer to aws credentials
    public static final String AWS_SECRET_KEY = "AWS_SECRET_KEY";
    private static final String AWS_ACCESS_KEY = "AWS_ACCESS_KEY";
    private static final String AWS_SECURITY_TOKEN = "AWS_SECURITY_TOKEN";
    private static final String AWS_EXPIRATION_DATE = "AWS_EXPIRATION_DATE";

    private static final String AWS_DEVICE_UID = "AWS_DEVICE_UID";
    private static final String AWS_DEVICE_KEY = "AWS_DEVICE_KEY";
    
    /**
     * Static, so it is shared by the whole process rather than tied to one SharedPreferences.
     * storeCredentialsInSharedPreferences sets it, AmazonClientManager too when it finds fresh
     * stored credentials, and wipe clears it.
     */
    static boolean credentialsReady = false;

    /**
     * Wipe out all values in the SharedPreferences that are related to our Amazon credentials.
     */
    public static void wipe(SharedPreferences sharedPreferences) {
        // Passing null to putString removes the key. Each call commits on its own, so a wipe makes
        // six separate writes.
        storeValueInSharedPreferences(sharedPreferences, AWS_DEVICE_UID, null);
        storeValueInSharedPreferences(sharedPreferences, AWS_DEVICE_KEY, null);
        storeValueInSharedPreferences(sharedPreferences, AWS_ACCESS_KEY, null);
        storeValueInSharedPreferences(sharedPreferences, AWS_SECRET_KEY, null);
        storeValueInSharedPreferences(sharedPreferences, AWS_SECURITY_TOKEN, null);
        storeValueInSharedPreferences(sharedPreferences, AWS_EXPIRATION_DATE, null);
        credentialsReady = false;
    }

    public static void registerDeviceId(SharedPreferences sharedPreferences, String uid, String key) {
        storeValueInSharedPreferences(sharedPreferences, AWS_DEVICE_UID, uid);
        storeValueInSharedPreferences(sharedPreferences, AWS_DEVICE_KEY, key);
    }

    public static String getUidForDevice(SharedPreferences sharedPreferences) {
        return getValueFromSharedPreferences(sharedPreferences, AWS_DEVICE_UID);
    }

    public static String getKeyForDevice(SharedPreferences sharedPreferences) {
        return getValueFromSharedPreferences(sharedPreferences, AWS_DEVICE_KEY);
    }

    /**
     * Gets the AWS session credentials which were persisted in the
     * SharedPreferences
     */
    public static AWSCredentials getCredentialsFromSharedPreferences(
            SharedPreferences sharedPreferences) {
        String accessKey = getValueFromSharedPreferences(sharedPreferences,
                AWS_ACCESS_KEY);
        String secretKey = getValueFromSharedPreferences(sharedPreferences,
                AWS_SECRET_KEY);
        String securityToken = getValueFromSharedPreferences(sharedPreferences,
                AWS_SECURITY_TOKEN);
        // A key that was never stored comes back as null, and those nulls are passed into the
        // credentials unchanged.
        return new BasicSessionCredentials(accessKey, secretKey, securityToken);
    }

    /**
     * Returns true if the stored expiration time is less than 15 minutes
     * away from the current time, otherwise false.
     */
    public static boolean areCredentialsExpired(
            SharedPreferences sharedPreferences) {
        // Get expiration date from shared preferences and parse it
        String expirationDate = getValueFromSharedPreferences(sharedPreferences,
                AWS_EXPIRATION_DATE);
        // None stored yet, or wiped: count as expired. The buffer is 60 * 1000 * 15 = 900,000,
        // added to the current time in milliseconds.
        if (expirationDate == null)
            return true;
        long timeInSeconds = Long.parseLong(expirationDate);

        // Check if the current time is passed the expiration time (with buffer)
        return timeInSeconds < System.currentTimeMillis()
                + (60 * 1000 * 15);
    }

    /**
     * After a successful GetToken response is received, this method is called
     * to persist the credentials in SharedPreferences for future uses.
     */
    public static void storeCredentialsInSharedPreferences(
            SharedPreferences sharedPreferences, String accessKey,
            String secretKey, String securityToken, String expirationDate) {

        storeValueInSharedPreferences(sharedPreferences, AWS_ACCESS_KEY,
                accessKey);
        storeValueInSharedPreferences(sharedPreferences, AWS_SECRET_KEY,
                secretKey);
        storeValueInSharedPreferences(sharedPreferences, AWS_SECURITY_TOKEN,
                securityToken);
        
        storeValueInSharedPreferences(sharedPreferences, AWS_EXPIRATION_DATE,
                expirationDate);

        // Publishes the raw expiration string through a static field on MainActivity.
        MainActivity.rMessage = "" + expirationDate;
        // Set only after all four values have been committed.
        AmazonSharedPreferences.credentialsReady = true;
    }

    /**
     * This is a general purpose method for storing a string in
     * SharedPreferences given a key and a value.
     */
    protected static void storeValueInSharedPreferences(
            SharedPreferences sharedPreferences, String key, String value) {
        // Each call opens its own editor. commit() writes synchronously, and its boolean result is
        // ignored.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * This is a general purpose method for getting a string from
     * SharedPreferences given a key.
     */
    protected static String getValueFromSharedPreferences(
            SharedPreferences sharedPreferences, String key) {
        // Null is the default for a missing key, so every caller receives null for unset values.
        return sharedPreferences.getString(key, null);
    }
    
    public static boolean getCredentialsReady() {
    	return credentialsReady;    	
    }

}
