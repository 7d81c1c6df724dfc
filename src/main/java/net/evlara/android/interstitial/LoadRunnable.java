package net.evlara.android.interstitial;

class LoadRunnable
implements Runnable
{
	final Interstitial interstitial;
	final InterstitialListener listener;
	final boolean reload;

	LoadRunnable(Interstitial arg0, boolean arg1, InterstitialListener listener)
	{
		interstitial = arg0;
		reload = arg1;
		this.listener = listener;
	}
	
	@Override
	public void run()
	{
		new AdLoadTask(interstitial, interstitial.context, reload, listener).execute(new Void[0]);
	}
}
