package net.evlara.android.interstitial;

import android.content.Context;

import org.json.JSONObject;

/**
 * The icon interstitial, for an ad without a picture: the ad's icon with its name and text, shown
 * the way AdDialog shows a picture.
 */
class InterstitialAdView extends AdDialog {

	InterstitialAdView(Context context, JSONObject json, InterstitialListener listener) {
		super(context, json, listener);
	}

	@Override
	protected String imageUrl() {
		// The icon url replaces the picture url when looking up the cached file.
		return spot.icon;
	}

	public void scheduleShowTask() {
		scheduleInit();
	}

	public boolean isShowing() {
		return isShown();
	}

	public boolean closeDialog() {
		return close();
	}
}
