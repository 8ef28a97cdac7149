// Stand-in for Crashlytics' com.crashlytics.android.Crashlytics, which no registry serves. There
// is no crash-report service here: starting it only logs that it was started.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

	public static void start(Context context) {
		Log.i("Crashlytics", "Crash reporting stand-in started for " + context.getPackageName());
	}
}
