// Stand-in for Google Play services' com.google.android.gms.ads.doubleclick.PublisherAdView, which
// no registry serves: a plain view usable in layouts. There is no ad server, so a load finds no ad
// and the view stays empty.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class PublisherAdView extends View {

	private static final String TAG = "Ads";

	public PublisherAdView(Context context) {
		super(context);
	}

	public PublisherAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Without an ad the view is empty: wrap_content gives it no height (a plain View would take
	 * all the height it is offered and squeeze out the views laid out above it).
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
	}

	/**
	 * Logs that no ad was found; the view draws nothing.
	 */
	public void loadAd(PublisherAdRequest request) {
		Log.i(TAG, "Banner load: no ad server, no fill");
	}
}
