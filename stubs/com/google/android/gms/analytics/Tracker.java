// Stand-in for Google Play services' com.google.android.gms.analytics.Tracker, which no registry
// serves. There is no analytics server here: each hit is written to the log with its tracking id,
// the current screen name and its parameters.
package com.google.android.gms.analytics;

import java.util.Map;
import java.util.TreeMap;

import android.util.Log;

public class Tracker {

	private static final String TAG = "Analytics";

	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	/**
	 * The screen every later hit is sent for, until the next call.
	 */
	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	/**
	 * Logs one line: the tracking id, then the hit's parameters with the screen name added under
	 * "&cd", in key order.
	 */
	public void send(Map<String, String> params) {
		Map<String, String> hit = new TreeMap<String, String>(params);
		if (screenName != null) {
			hit.put("&cd", screenName);
		}
		// Hits only reach the log, unlike the library, which queues them for dispatch to the
		// analytics servers.
		Log.i(TAG, "hit for " + trackingId + ": " + hit);
	}
}
