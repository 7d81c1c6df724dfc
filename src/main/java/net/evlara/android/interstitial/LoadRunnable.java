/*
 * Posted to the main looper by Interstitial.loadAd when called off the main thread, so that the
 * AdLoadTask is created and executed there using the Interstitial's current context.
 */
package net.evlara.android.interstitial;

class LoadRunnable
implements Runnable
{
	final Interstitial interstitial;
	final InterstitialListener listener;
	final boolean showOnLoad;

	LoadRunnable(Interstitial interstitial, boolean showOnLoad, InterstitialListener listener)
	{
		this.interstitial = interstitial;
		this.showOnLoad = showOnLoad;
		this.listener = listener;
	}
	
	@Override
	public void run()
	{
		new AdLoadTask(interstitial, interstitial.context, showOnLoad, listener).execute(new Void[0]);
	}
}
