/*
 * A text span that puts one typeface on both the drawing and the measuring paint, with typefaces
 * cached by asset path in a static map.
 */
package com.welmero.faithjournal;

import java.util.HashMap;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws its text in a font from the app's assets, e.g. "fonts/karla_regular.ttf". Each font is
 * loaded once and then shared by every span that names it.
 */
public class CustomTypefaceSpan extends MetricAffectingSpan {

	/**
	 * Shared by all spans for the life of the class; entries are never removed.
	 */
	private static final HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

	private final Typeface typeface;

	public CustomTypefaceSpan(Context context, String assetPath) {
		// The lock makes lookup and insert one step, so two threads creating spans for the same
		// path load the file once.
		synchronized (typefaces) {
			Typeface loaded = typefaces.get(assetPath);
			if (loaded == null) {
				loaded = Typeface.createFromAsset(context.getAssets(), assetPath);
				typefaces.put(assetPath, loaded);
			}
			typeface = loaded;
		}
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		paint.setTypeface(typeface);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		// Measuring must use the same typeface as drawing, or the text would be laid out with
		// another font's widths.
		paint.setTypeface(typeface);
	}
}
