/*
 * Supplies one DynamoDB async client whose credentials come from a Token Vending Machine exchange
 * kept in shared preferences. ddb() first runs validateCredentials, which returns at once when a
 * device uid and unexpired credentials are stored. Otherwise it runs refreshCredentials to
 * register and fetch a token, on a worker thread when called from the main thread. It then reads
 * the credentials back and rebuilds the client only when the access key differs. The preferences
 * object is a static that every instance and the static helpers share, set by the latest
 * constructor.
 */
package com.welmero.faithjournal;

import android.content.SharedPreferences;
import android.os.Looper;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBAsyncClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Hands out the DynamoDB client. Before each hand-out it makes sure the device is registered with
 * the Token Vending Machine (TVM) and that the session credentials stored in sharedPreferences
 * exist and are not about to expire.
 */
public class AmazonClientManager {
    /**
     * Static, so every instance and the static helpers read the preferences passed to the most
     * recent constructor; a constructor must run before ddb() is first called.
     */
    public static SharedPreferences sharedPreferences;

    /**
     * Runs the async calls of every client built here. Daemon threads, so they never keep the
     * process alive.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(10, new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "AmazonClientManager-ddb");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * The cached client and the access key it was built with; a different stored key means new
     * credentials, and the client is rebuilt.
     */
    private AmazonDynamoDBAsyncClient ddbClient = null;
    private String ddbClientAccessKey = null;

    public AmazonClientManager(SharedPreferences settings) {
        AmazonClientManager.sharedPreferences = settings;
    }

    /**
     * Returns at once with a client for the current credentials, after fetching them from the TVM
     * when needed. A new client is built only when the credentials have changed.
     */
    public synchronized AmazonDynamoDBAsyncClient ddb() {
        // validateCredentials may store new credentials, so they are read from the preferences
        // only after it returns.
        validateCredentials();
        AWSCredentials credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(sharedPreferences);
        String accessKey = credentials.getAWSAccessKeyId();
        // Handles a null key on either side: a null stored key with a null cached key keeps the
        // existing client, and null against a real key rebuilds it.
        if (ddbClient == null || (accessKey == null ? ddbClientAccessKey != null : !accessKey.equals(ddbClientAccessKey))) {
            // Every client gets the one static executor, so rebuilding does not start another
            // thread pool.
            ddbClient = new AmazonDynamoDBAsyncClient(credentials, executor);
            ddbClientAccessKey = accessKey;
        }
        return ddbClient;
    }

    /**
     * Talks to the TVM only when there is no device registration or no fresh credentials. Android
     * forbids network access on the main thread, so there the exchange runs on a worker thread
     * while the caller waits for it.
     */
    private void validateCredentials() {
        // The TVM is skipped only when both a registration and usable credentials are stored.
        if (AmazonSharedPreferences.getUidForDevice(sharedPreferences) != null && !credentialsMissingOrExpired()) {
            // Stored by an earlier run: ready for this process too.
            AmazonSharedPreferences.credentialsReady = true;
            return;
        }
        Runnable exchange = new Runnable() {
            public void run() {
                refreshCredentials();
            }
        };
        // Off the main thread the caller does the network work itself, synchronously.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            exchange.run();
            return;
        }
        Thread worker = new Thread(exchange, "AmazonClientManager-tvm");
        worker.start();
        boolean interrupted = false;
        // join() is retried until the worker ends, so an interrupt cannot make the caller return
        // before the exchange finishes; the interrupt is only remembered.
        while (worker.isAlive()) {
            try {
                worker.join();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            // Restores the interrupt flag swallowed above, so code further up still sees it.
            Thread.currentThread().interrupt();
        }
    }

    private static boolean credentialsMissingOrExpired() {
        // A missing access key counts as expired, so a device that is registered but was never
        // given a token fetches one.
        if (AmazonSharedPreferences.getCredentialsFromSharedPreferences(sharedPreferences).getAWSAccessKeyId() == null) {
            return true;
        }
        return AmazonSharedPreferences.areCredentialsExpired(sharedPreferences);
    }

    /**
     * Registers the device when no uid is stored, then gets a token when the credentials are
     * missing or expired.
     */
    private static void refreshCredentials() {
        PropertyLoader properties = PropertyLoader.getInstance();
        // The TVM endpoint and whether to use https come from PropertyLoader.
        AmazonTVMClient tvm = new AmazonTVMClient(sharedPreferences, properties.getTokenVendingMachineURL(), properties.useSSL());
        if (AmazonSharedPreferences.getUidForDevice(sharedPreferences) == null) {
            tvm.anonymousRegister();
        }
        // Re-read from the preferences rather than taken from validateCredentials, so it reflects
        // anything stored since, including by registration.
        if (credentialsMissingOrExpired()) {
            tvm.getToken();
        }
    }
}
