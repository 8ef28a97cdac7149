/*
 * Loads a Google Mobile Ads publisher interstitial and shows it as soon as it finishes loading. It
 * also limits display to once per day, using a seconds timestamp kept in Preferences. Each call to
 * displayInterstitial builds a fresh ad object in a shared field, attaches the inner listener and
 * starts the load. The listener's onAdLoaded then shows whatever that field holds.
 * isAvalilableToDisplay stores the current time whenever it returns true, so a second call on the
 * same day returns false.
 */
package com.welmero.faithjournal.utils;

import android.content.Context;
import android.text.format.Time;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

public class Interstitial
{
	private static final String TAG = "FAITH_JOURNAL_APP";
	
	private static final String UNIT_ID = "YOUR_AD_UNIT_ID";
	private static final String INTERSTITIAL_DISPLAY_TIME = "FAITHJOURNAL_Interstitial_display_time";
	
	private Context mContext;
	
	/*
	 * Interstitial
	 */
	private PublisherInterstitialAd mInterstitial;
	
	public Interstitial(Context context)
	{
		mContext = context;
	}
	
	public void displayInterstitial()
	{		
		// Replaces any earlier ad object, and the listener reads this field, so only the most
		// recently created ad is shown.
		mInterstitial = new PublisherInterstitialAd(mContext);
		mInterstitial.setAdUnitId(UNIT_ID);
		mInterstitial.setAdListener(new InterstitialAdListener());
		
		PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
	      .build();
		
		// Loading is asynchronous. Showing happens later in onAdLoaded, and a failed load is only
		// logged.
		mInterstitial.loadAd(adRequest);
	}
	
	/**
	 * Returns true when no time is stored or when at least one whole day has passed. A true result
	 * also stores the current time, so calling this counts as a display.
	 */
	public boolean isAvalilableToDisplay()
	{
		boolean retValue = false;
		
		Time date = new Time();
		date.setToNow();
		// toMillis(false) gives milliseconds since the epoch, and dividing by 1000 turns it into
		// whole seconds for storing and comparing.
		long currentTime = date.toMillis(false) / 1000;
		long savedLastDisplayTime = Preferences.getLong(mContext, INTERSTITIAL_DISPLAY_TIME);
		// Preferences.getLong returns 0 for a missing key, so 0 is read as never shown.
		if(savedLastDisplayTime == 0)
		{
			// does not exist, should be added and return true.
			retValue = true;
		}
		else
		{
			// A stored time equal to or later than now leaves the result false.
			if(savedLastDisplayTime < currentTime)
			{
				long diffSecond = currentTime - savedLastDisplayTime;
				long diffMinutes = diffSecond / 60;
				long diffHours = diffMinutes / 60;
				// Integer division truncates, so 86399 seconds gives 0 days and 86400 gives 1.
				long diffDays = diffHours / 24;
				
				if(diffDays >= 1)
				{
					retValue = true;
				}
			}
		}
		
		if(retValue == true)
		{
			Preferences.saveLong(mContext, INTERSTITIAL_DISPLAY_TIME, currentTime);
		}
		
		return retValue;
	}
	
	private class InterstitialAdListener extends AdListener
	{
		@Override
		public void onAdLoaded()
		{
			mInterstitial.show();
		}

		@Override
		public void onAdFailedToLoad(int errorCode)
		{
			Log.e(TAG, getErrorReason(errorCode));
		}
		
		@Override
		public void onAdOpened()
		{
			
		}

		@Override
		public void onAdClosed()
		{
			
		}
	
		@Override
		public void onAdLeftApplication()
		{
			
		}
		
		/**
		 * Turns an AdRequest error code into a short label for the log. Any code not listed gives
		 * "Unknown error".
		 */
		private String getErrorReason(int errorCode)
		{
			String errorReason = "";
			
			switch (errorCode)
			{
				case AdRequest.ERROR_CODE_INTERNAL_ERROR:
					errorReason = "Internal error";
					break;
					
				case AdRequest.ERROR_CODE_INVALID_REQUEST:
					errorReason = "Invalid request";
					break;
	
				case AdRequest.ERROR_CODE_NETWORK_ERROR:
					errorReason = "Network Error";
					break;
					
				case AdRequest.ERROR_CODE_NO_FILL:
					errorReason = "No fill";
					break;
					
				default:
					errorReason = "Unknown error";
					break;
			}
			
			return errorReason;
		}
	}
}
