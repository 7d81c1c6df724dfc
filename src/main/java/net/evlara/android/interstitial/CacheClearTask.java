/*
 * Run from Interstitial.onDestroy on the TaskExecutor; when CacheManager.trimCache returns true,
 * it clears the instance's in-memory ad data.
 */
package net.evlara.android.interstitial;

import net.evlara.android.interstitial.assets.CacheManager;

class CacheClearTask
implements Runnable
{
	CacheClearTask(Interstitial ad)
	{
		interstitial = ad;
	}
	
	final Interstitial interstitial;
	@Override
	public void run()
	{
		if (CacheManager.trimCache())
			interstitial.adData = null;
	}
}
