// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging, which no
// registry serves. There is no GCM server here: register gives a random registration token, the
// same for every call on this process's instance. Messages reach the app as the broadcast a run
// sends (com.google.android.c2dm.intent.RECEIVE), so nothing else is needed.
package com.google.android.gms.gcm;

import java.io.IOException;
import java.security.SecureRandom;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

public class GoogleCloudMessaging {

	private static final String TAG = "GoogleCloudMessaging";

	private static GoogleCloudMessaging instance;

	private String registrationId;

	private GoogleCloudMessaging() {
	}

	/**
	 * One instance per process, whatever the context.
	 */
	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	/**
	 * Returns this instance's registration token, made on the first call from 32 random bytes in
	 * URL-safe Base64. An empty list of sender ids is refused, as there is no one to register with.
	 */
	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("No sender id given");
		}
		// Later calls return the first token even for other sender ids, while the library
		// registers with the GCM servers for the senders given.
		if (registrationId == null) {
			byte[] random = new byte[32];
			new SecureRandom().nextBytes(random);
			registrationId = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
			Log.i(TAG, "Registered for sender " + senderIds[0] + ": " + registrationId);
		}
		return registrationId;
	}
}
