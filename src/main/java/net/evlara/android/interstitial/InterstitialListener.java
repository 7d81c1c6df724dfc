/*
 * Callbacks that report an interstitial's show result, clicks and closing to the host app.
 */
package net.evlara.android.interstitial;

public abstract interface InterstitialListener {
	public abstract void showFailed();

	public abstract void showSuccess();

	public abstract void onAdClick();

	public abstract void onAdClosed();
}
