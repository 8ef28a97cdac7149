/*
 * Keeps one analytics tracker per TrackerName for the life of the application, created lazily from
 * the GoogleAnalytics singleton.
 */
package com.welmero.faithjournal;

import java.util.HashMap;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application object. Screens get their analytics tracker here in onStart.
 */
public class App extends Application {

	private static final String PROPERTY_ID = "YOUR_ANALYTICS_TRACKING_ID";

	public enum TrackerName {
		APP_TRACKER
	}

	/**
	 * A plain HashMap, guarded only by the synchronized getTracker.
	 */
	private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * The first call for a name creates its tracker; later calls return the same one.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			// newTracker runs only on the first request for a name, so every screen asking for
			// that name shares one tracker and its settings.
			Tracker t = GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID);
			mTrackers.put(trackerId, t);
		}
		return mTrackers.get(trackerId);
	}
}
