/*
 * Flips the interstitial's enabled flag from screen broadcasts: off on screen-off, on on
 * screen-on; any other action leaves it unchanged.
 */
package net.evlara.android.interstitial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns showing ads off while the screen is off.
 */
class ScreenStateReceiver extends BroadcastReceiver {
	/**
	 * Held so onReceive can write the flag on this instance directly.
	 */
	private final Interstitial interstitial;

	ScreenStateReceiver(Interstitial interstitial) {
		this.interstitial = interstitial;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			interstitial.enabled = false;
		} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			interstitial.enabled = true;
		}
	}
}
