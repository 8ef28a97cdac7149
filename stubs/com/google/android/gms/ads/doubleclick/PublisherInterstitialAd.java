// Stand-in for Google Play services' com.google.android.gms.ads.doubleclick.PublisherInterstitialAd,
// which no registry serves. There is no ad server, so every load ends with the listener told, on
// the main thread, that no ad filled the request (AdRequest.ERROR_CODE_NO_FILL).
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

public final class PublisherInterstitialAd {

	private static final String TAG = "Ads";

	private String adUnitId;
	private AdListener adListener;

	public PublisherInterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * Posts onAdFailedToLoad(ERROR_CODE_NO_FILL) to the listener set at the time of the call, on
	 * the main looper.
	 */
	public void loadAd(PublisherAdRequest request) {
		Log.i(TAG, "Interstitial load for " + adUnitId + ": no ad server, no fill");
		final AdListener listener = adListener;
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
			}
		});
	}

	/**
	 * Nothing is ever loaded, so there is nothing to show.
	 */
	public void show() {
		Log.i(TAG, "Interstitial show: no ad loaded");
	}
}
