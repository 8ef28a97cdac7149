// Stand-in for Google Play services' com.google.android.gms.ads.AdListener, which no registry
// serves: the ad callbacks, each doing nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	/**
	 * errorCode is one of the AdRequest.ERROR_CODE_ values.
	 */
	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}

	public void onAdLeftApplication() {
	}
}
