// Stand-in for Google Play services' com.google.android.gms.analytics.HitBuilders, which no
// registry serves: only the screen-view builder the app uses.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class AppViewBuilder {

		public AppViewBuilder() {
		}

		/**
		 * The hit's parameters: its type under "&t".
		 */
		public Map<String, String> build() {
			Map<String, String> params = new HashMap<String, String>();
			params.put("&t", "appview");
			return params;
		}
	}
}
