/*
 * Singleton that loads, caches and shows an interstitial ad. loadAds checks the response cached in
 * SharedPreferences and starts a background AdLoadTask on the main thread, posting a LoadRunnable
 * when called from another thread. showAd rate-limits by the stored last-show time, then either
 * shows the cached JSON through tryToShowDialog or loads with show-on-load. The static flags
 * inProgress and ready, together with the instance's loading flag, coordinate these paths.
 * disMiss, onStop and onDestroy close whatever is showing; onDestroy also unregisters the screen
 * receiver and trims the cache.
 */
package net.evlara.android.interstitial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import net.evlara.android.base.ad.track.cache.store.ResponseStore;
import net.evlara.android.base.common.debug.ErrorReporter;
import net.evlara.android.base.common.net.NetworkUtil;
import net.evlara.android.base.common.util.JsonUtil;
import net.evlara.android.base.common.util.StringUtil;
import net.evlara.android.base.core.TaskExecutor;
import net.evlara.android.base.core.log.SdkLog;
import net.evlara.android.interstitial.assets.CacheManager;
import net.evlara.android.interstitial.assets.InterstitialAssets;
import net.evlara.android.interstitial.assets.Strings;

import org.json.JSONObject;

public class Interstitial {

	
	protected static final String prefsName = InterstitialAssets.getPrefsName();

	
	/**
	 * Used as the monitor in saveResponse; it refers to the same String object as prefsName.
	 */
	protected static String prefsNameLock = prefsName;
	protected static final String lastLoadTimeKey = Strings.getLastRequestTimeKey();

	public static int ANIM_NONE = 0;
	public static int ANIM_SIMPLE = 1;
	public static int ANIM_ADVANCE = 2;

	
	/**
	 * Set while a show is being attempted, so that overlapping showAd calls return early; cleared
	 * on the failure paths below and by showInternal.
	 */
	protected static boolean inProgress = false;
	protected static boolean ready = false;

	
	/**
	 * When false, refresh skips background loads that are not meant to show.
	 */
	protected static boolean allowRetry = true;
	private static Interstitial instance;
	private static long lastShowTime = 0L;
	/**
	 * Set each time tryToShowDialog starts a show; closeShownAd measures its debounce window from
	 * it.
	 */
	private static long lastRequestTime = 0L;

	
	protected String adData; 
	private InterstitialAdView fallbackAd; 
	private AdDialog dialogAd; 
	private boolean loading = false; 
	boolean enabled = true;
	/**
	 * Cache lifetime taken from the server config, defaulting to one hour; isCacheValid compares
	 * the stored load time against it.
	 */
	private int expireSeconds = 3600; 
	/**
	 * Minimum gap between shows, in seconds; when it is 0, showInternal rereads it from prefs and
	 * raises values below 10 to 10.
	 */
	private int intervalSeconds = 10; 
	private final int retryLimit = 10; 
	/**
	 * Minimum time in milliseconds after a show attempt before a dismiss request is honoured.
	 */
	private final long debounceMillis = 3000;
	private final String expireKey = Strings.keyExp();
	private final String intervalKey = Strings.keySg();
	
	private final String picKey = Strings.keyPic();
	private final String iconKey = Strings.keyIcon();
	/**
	 * Stays -1 until setAnimationType is called, and is passed as is to whichever ad view is
	 * created.
	 */
	private int animationType = -1;
	protected SharedPreferences prefs;
	Context context;
	private final BroadcastReceiver screenReceiver = new ScreenStateReceiver(this);

	/**
	 * Listens for screen on/off broadcasts on the application context and opens the private prefs
	 * that hold the cached response and timestamps.
	 */
	private Interstitial(Context context) {
		try {
			this.context = context;
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.intent.action.SCREEN_OFF");
			filter.addAction("android.intent.action.SCREEN_ON");
			context.getApplicationContext().registerReceiver(screenReceiver, filter);
			prefs = context.getSharedPreferences(prefsNameLock, Context.MODE_PRIVATE);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Example: with intervalSeconds at 10 and the last show 4 s ago, timeInterval is 4000 ms,
	 * which falls inside 1..10000, so the call fails at once with showFailed.
	 */
	private void showInternal(Context context, InterstitialListener listener) {
		lastShowTime = prefs.getLong(Strings.getLastShowTimeKey(), 0L);
		long currentTime = System.currentTimeMillis();
		long timeInterval = currentTime - lastShowTime;
		if ((timeInterval > 0L) && (timeInterval <= intervalSeconds * 1000)) {
			SdkLog.debugFormat(Strings.msgSpotRateLimit(), intervalSeconds);
			if (listener != null) {
				listener.showFailed();
			}
			inProgress = false;
			return;
		}
		// Any gap over 10 ms since the stored show time clears inProgress, so the check below
		// blocks only when that gap is 10 ms or less, including a show time in the future.
		if (timeInterval > 10L) {
			inProgress = false;
		}
		if (inProgress)
			return;
		inProgress = true;
		this.context = context;
		SdkLog.debug(Strings.msgShowingDialog());
		if (intervalSeconds == 0) {
			intervalSeconds = prefs.getInt(Strings.getShowIntervalKey(), 10);
			if (intervalSeconds < 10) {
				intervalSeconds = 10;
			}
		}
		// With no valid cache, it loads with showOnLoad true so that AdLoadTask shows the ad once
		// the data arrives, and it releases inProgress now because the load runs asynchronously.
		ready = isCacheValid();
		if (!ready) {
			SdkLog.debug(Strings.msgNoAdDataLoading());
			loadAd(true, listener);
			inProgress = false;
		}
		else {
			tryToShowDialog(context, listener);
		}
	}

	
	/**
	 * loading is set by AdLoadTask, so a second call while a fetch runs is ignored.
	 * AsyncTask.execute is called on the main thread; from any other thread, a LoadRunnable is
	 * posted to the main looper to do the same.
	 */
	private void loadAd(boolean showOnLoad, InterstitialListener listener) {
		try {
			if (loading) 
				return;
		} catch (Exception e) {
			SdkLog.error(Strings.msgLoadDataFailed(), e);
			return;
		}
		try {
			if (Looper.getMainLooper() == Looper.myLooper()) {
				new AdLoadTask(this, context, showOnLoad, listener).execute(new Void[0]);
			} else {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new LoadRunnable(this, showOnLoad, listener));
			}
		} catch (Exception e) {
		}
	}


	/**
	 * refresh ad
	 */
	private void refresh(boolean reloadInterval, boolean showOnLoad) {
		// Background-only refreshes honour allowRetry; loads meant to show always proceed.
		if (!showOnLoad) {
			if (!allowRetry)
				return;
		}
		if (reloadInterval) {
			intervalSeconds = prefs.getInt(Strings.getShowIntervalKey(), 10);
		}
		loadAd(showOnLoad, null);
	}
	
	
	/**
	 * Closes the fallback view if it is showing, otherwise the image dialog. With debounced set, a
	 * close within debounceMillis (3 s) of the last show attempt is ignored and true is still
	 * returned. Returns false when nothing is showing, and otherwise the result of the close call.
	 */
	private boolean closeShownAd(boolean debounced){
		boolean dismiss = true;
		if (fallbackAd != null && fallbackAd.isShowing()){
			long millis = System.currentTimeMillis();
			if(debounced){
				if((millis - lastRequestTime) > debounceMillis){
					dismiss = fallbackAd.closeDialog();
				}
			}
			else{
				dismiss = fallbackAd.closeDialog();
			}
		}
		else if (dialogAd != null && dialogAd.isShown()) {
			long millis = System.currentTimeMillis();
			if(debounced){
				if((millis - lastRequestTime) > debounceMillis){
					dismiss = dialogAd.close();
				}
			}
			else{
				dismiss = dialogAd.close();
			}
		}
		else{
			dismiss = false;
		}
		return dismiss;
	}
	
	
	private void unregisterScreenReceiver(){
		try {
			if (screenReceiver != null)
				context.getApplicationContext().unregisterReceiver(screenReceiver);
		} catch (Throwable e) {
		}
	}
	
	
	/**
	 * Creates the instance on the first call using that call's context; later calls return the
	 * same instance whatever context they pass.
	 */
	public static Interstitial getInstance(Context context) {
		try {
			if (instance == null)
				instance = new Interstitial(context);
		} catch (Throwable e) {
			ErrorReporter.reportThrowable(e);
		}
		return instance;
	}


	/**
	 * A null json falls back to the stored "data" response. expireSeconds keeps 3600 for missing
	 * or non-positive values, and the interval is persisted so that showInternal and refresh can
	 * reread it.
	 */
	protected void parseConfig(JSONObject json) {

		try {
			if (json == null) {
				adData = prefs.getString("data", "");
				if (!StringUtil.isEmpty(adData))
					json = JsonUtil.parse(adData);
			}
			expireSeconds = JsonUtil.getInt(json, expireKey,
					3600);
			if (expireSeconds <= 0)
				expireSeconds = 3600;
			intervalSeconds = JsonUtil.getInt(json, intervalKey, 10);
			SharedPreferences.Editor sp = prefs.edit();
			sp.putInt(Strings.getShowIntervalKey(), intervalSeconds);
			sp.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Valid when the stored response is non-empty and was saved no more than expireSeconds ago; as
	 * a side effect, it also loads that response into adData. Example: with 3600 s and a load 59
	 * minutes ago, 3540000 ms is at most 3600000 ms, so it returns true.
	 */
	protected boolean isCacheValid() {
		try {
			long time = prefs.getLong(lastLoadTimeKey, 0L);
			adData = prefs.getString("data", "");
			if ((System.currentTimeMillis() - time <= expireSeconds * 1000)
					&& (!StringUtil.isEmpty(adData)))
				return true;
		} catch (Exception e) {
			ErrorReporter.reportError("", this, e);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * キャシュ情報の保存
	 */
	protected synchronized boolean saveResponse(Context context, String response) {
		// Stores only responses whose status is 0. After writing the JSON under "data", it passes
		// the picture URL, or the icon URL when there is no picture, to CacheManager.getCacheFile,
		// then hands values to ResponseStore. It returns false for any other status or on an
		// exception.
		synchronized (prefsNameLock) {
			JSONObject json = JsonUtil.parse(response);
			if (JsonUtil.getInt(json, "",
					-1) == 0) {
				try {
					SharedPreferences.Editor sp = prefs.edit();
					sp.putString("data", json.toString());
					sp.commit();
					String imageUrl = JsonUtil.getString(json, picKey,
							"");
					if (!StringUtil.isEmpty(imageUrl)) {
						CacheManager.getCacheFile(context, imageUrl);
					} else {
						imageUrl = JsonUtil.getString(json, iconKey,
								"");
						if (!StringUtil.isEmpty(imageUrl)) {
							CacheManager.getCacheFile(context, imageUrl);
						}
					}
					
					String pkgName = JsonUtil.getString(json, "", "");
					ResponseStore.saveExtra(context, JsonUtil.getString(json, "", ""));
					ResponseStore.saveValue(context, pkgName);
					return true;
				} catch (Exception e) {
					ErrorReporter.reportError("", this, e);
				}
			}
			return false;
		}
	}

	/**
	 * Wipes the stored and in-memory response so that isCacheValid fails, then starts a load that
	 * does not show; that load is skipped when allowRetry is false.
	 */
	public void cacheNextAd() {
		SharedPreferences.Editor sp = prefs.edit();
		sp.putString("data", "");
		sp.commit();
		adData = "";
		refresh(false, false);
	}

	/**
	 * Debounced close: it is ignored within 3 s of the last show attempt.
	 */
	public boolean disMiss() {
		return closeShownAd(true);
	}

	public void loadAds() {
		try {
			// A valid cache also rereads the show interval from prefs; in either case, a
			// non-showing load is started.
			ready = isCacheValid();// 检查缓存
			SdkLog.debug(Strings.msgLoadingResources());
			refresh(ready, false);
		} catch (Exception e) {
		}
	}

	/**
	 * Closes without the debounce, stops the screen broadcasts, then trims the cache in the
	 * background.
	 */
	public void onDestroy() {
		closeShownAd(false);
		unregisterScreenReceiver();
		TaskExecutor.execute(new CacheClearTask(this));
	}

	public boolean onStop() {
		return closeShownAd(false);
	}

	public void setAnimationType(int type){
		// Values outside 0..2 fall back to ANIM_ADVANCE.
		if ((type <= -1) || (type >= 3)){
			type = ANIM_ADVANCE;
		}
		animationType = type;
	}
	
	
	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	
	public void showAd(Context context) {
		showInternal(context, null);
	}
	
	
	public void showAd(Context context, InterstitialListener listener) {
		showInternal(context, listener);
	}

	
	public void tryToShowDialog(Context context, InterstitialListener listener) {
		// A network type of -1 is treated as no network.
		if (NetworkUtil.getNetworkType(context) == -1){
			SdkLog.debug(Strings.msgNetworkUnavailable());
			if (listener != null) {
				listener.showFailed();
			}
			inProgress = false;
			return;
		}
		if (!enabled) {
			inProgress = false;
			return;
		}
		try {
			lastRequestTime = System.currentTimeMillis();
			JSONObject json = JsonUtil.parse(adData);
			// Unparseable data is wiped from prefs, so the next showAd finds no valid cache and
			// loads fresh data.
			if (json == null) {
				SdkLog.debug(Strings.msgSpotDataNull());
				inProgress = false;
				if (listener != null)
					listener.showFailed();
				SharedPreferences.Editor sp = prefs.edit();
				sp.putString("data", "");
				sp.commit();
				return;
			}
			// For a non-zero status, it returns here with inProgress left as it is and no listener
			// callback.
			if (JsonUtil.getInt(json, "",
					-1) != 0) {
				return;
			}
			try {
				String picUrl = JsonUtil.getString(json, picKey,
						"");
				// An empty picture URL selects the InterstitialAdView, and otherwise the image
				// AdDialog is used; the created view is kept so that closeShownAd can close it.
				if (StringUtil.isEmpty(picUrl)) {
					fallbackAd = new InterstitialAdView(context, json, listener);
					fallbackAd.setAnimationType(animationType);
					fallbackAd.scheduleShowTask();
				} else {
					dialogAd = new AdDialog(context, json, listener);
					dialogAd.setAnimationType(animationType);
					dialogAd.scheduleInit();
				}
			} catch (Exception e) {
				inProgress = false;
				if (listener != null)
					listener.showFailed();
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
		inProgress = false;
	}

}
