// Stand-in for Google Play services' com.google.android.gms.analytics.GoogleAnalytics, which no
// registry serves: it only hands out trackers, whose hits are written to the log.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private GoogleAnalytics() {
	}

	/**
	 * One instance per process, whatever the context.
	 */
	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			// The context is ignored here, while the library keeps the application context.
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/**
	 * A new tracker for the given tracking id on every call.
	 */
	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
