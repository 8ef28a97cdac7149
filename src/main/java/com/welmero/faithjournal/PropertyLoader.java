/*
 * Reads the AwsCredentials.properties resource into one shared instance, exposing the token
 * vending machine URL, SSL flag and test table name; hasCredentials reports whether the values
 * passed the placeholder checks.
 */
package com.welmero.faithjournal;

import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

public class PropertyLoader {

    private static PropertyLoader instance = null;

    private boolean hasCredentials = false;
    private String tokenVendingMachineURL = null;
    private boolean useSSL = false;
    private String testTableName = null;

    public PropertyLoader() {
        try {
            Properties properties = new Properties();
            try (InputStream in = getClass().getResourceAsStream("AwsCredentials.properties")) {
                properties.load(in);
            }
            tokenVendingMachineURL = properties.getProperty("tokenVendingMachineURL");
            // parseBoolean gives true only for "true" in any case; a missing key gives false.
            useSSL = Boolean.parseBoolean(properties.getProperty("useSSL"));
            testTableName = properties.getProperty("testTableName");

            // A missing or empty URL, the "CHANGEME" placeholder or an empty table name clears
            // every field, so callers should check hasCredentials first.
            if(tokenVendingMachineURL == null || tokenVendingMachineURL.equals("") || tokenVendingMachineURL.equals("CHANGEME") || testTableName.equals("")) {
                tokenVendingMachineURL = null;
                useSSL = false;
                hasCredentials = false;
                testTableName = null;
            } else {
                hasCredentials = true;
            }
        } catch(Exception e) {
            // hasCredentials becomes true only at the end of the try block, so a failed read
            // leaves it false.
            Log.e("PropertyLoader", "Unable to read property file.");
        }
    }

    public static PropertyLoader getInstance() {
        // Built on the first call; later calls reuse it without rereading the file.
        if(instance == null) {
            instance = new PropertyLoader();
        }

        return instance;
    }

    public boolean hasCredentials() {
        return hasCredentials;
    }

    public String getTokenVendingMachineURL() {
        return tokenVendingMachineURL;
    }

    public boolean useSSL() {
        return useSSL;
    }

    public String getTestTableName() {
        return testTableName;
    }

}
