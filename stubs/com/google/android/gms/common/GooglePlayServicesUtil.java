// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil, which
// no registry serves. The host stands in for the services itself, so they are always available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

	/**
	 * Always ConnectionResult.SUCCESS: the services this app uses are all stood in for.
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		// This result is fixed, while the library checks the installed services app and can return
		// other codes.
		return ConnectionResult.SUCCESS;
	}

	/**
	 * No error can be resolved by the user here, since there is no services app to install or
	 * update.
	 */
	public static boolean isUserRecoverableError(int errorCode) {
		// The library returns true for codes such as a missing or outdated services app.
		return false;
	}

	/**
	 * A plain dialog naming the error code; the request code is not used, as the dialog starts
	 * nothing.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services are not available (error " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
