// Stand-in for Google Play services' com.google.android.gms.ads.doubleclick.PublisherAdRequest,
// which no registry serves: an ad request with no options, made by its Builder.
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {

	private PublisherAdRequest() {
	}

	public static final class Builder {

		public Builder() {
		}

		public PublisherAdRequest build() {
			return new PublisherAdRequest();
		}
	}
}
