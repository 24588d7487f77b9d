// Stand-in for Fyber's OfferWallRequester (asks the Fyber ad service for an offer wall). Plain: no
// network and no ads; every request answers that no ad is available.
package com.fyber.requesters;

import android.content.Context;

import com.fyber.ads.AdFormat;

public class OfferWallRequester {
	private final RequestCallback callback;

	private OfferWallRequester(RequestCallback callback) {
		this.callback = callback;
	}

	public static OfferWallRequester create(RequestCallback callback) {
		return new OfferWallRequester(callback);
	}

	public void request(Context context) {
		// Answers before request returns; Fyber answers after a network call.
		callback.onAdNotAvailable(AdFormat.OFFER_WALL);
	}
}
