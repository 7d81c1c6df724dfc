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

	
	protected static final String prefsName = InterstitialAssets.getCachedValue();

	
	protected static String prefsNameLock = prefsName;
	protected static final String lastLoadTimeKey = Strings.getLastRequestTimeKey();

	public static int ANIM_NONE = 0;
	public static int ANIM_SIMPLE = 1;
	public static int ANIM_ADVANCE = 2;

	
	protected static boolean inProgress = false;
	protected static boolean ready = false;

	
	protected static boolean allowRetry = true;
	private static Interstitial instance;
	private static long lastShowTime = 0L;
	private static long lastRequestTime = 0L;

	
	protected String adData; 
	private InterstitialAdView fallbackAd; 
	private AdDialog dialogAd; 
	private boolean loading = false; 
	boolean enabled = true;
	private int expireSeconds = 3600; 
	private int intervalSeconds = 10; 
	private final int retryLimit = 10; 
	/**
	 * Minimum time in milliseconds after a show attempt before a dismiss request is honoured.
	 */
	private final long debounceMillis = 3000;
	private final String expireKey = Strings.keyExp();
	private final String countKey = Strings.keySg();
	
	private final String typeKey = Strings.keyPic();
	private final String fallbackKey = Strings.keyIcon();
	private int animationType = -1;
	protected SharedPreferences prefs;
	Context context;
	private final BroadcastReceiver screenReceiver = new ScreenStateReceiver(this);

	private Interstitial(Context arg) {
		try {
			context = arg;
			IntentFilter arg0 = new IntentFilter();
			arg0.addAction("android.intent.action.SCREEN_OFF");
			arg0.addAction("android.intent.action.SCREEN_ON");
			arg.getApplicationContext().registerReceiver(screenReceiver, arg0);
			prefs = arg.getSharedPreferences(prefsNameLock, Context.MODE_PRIVATE);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void showInternal(Context context, InterstitialListener listener) {
		lastShowTime = prefs.getLong(Strings.getLastShowTimeKey(), 0L);
		long currentTime = System.currentTimeMillis();
		long timeInterval = currentTime - lastShowTime;
		if ((timeInterval > 0L) && (timeInterval <= intervalSeconds * 1000)) {
			SdkLog.debugFormat(Strings.msgSpotRateLimit(), Integer.valueOf(intervalSeconds));
			if (listener != null) {
				listener.showFailed();
			}
			inProgress = false;
			return;
		}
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

	
	private void loadAd(boolean arg, InterstitialListener listener) {
		try {
			if (loading) 
				return;
		} catch (Exception localException) {
			SdkLog.error(Strings.msgLoadDataFailed(), localException);
			return;
		}
		try {
			if (Looper.getMainLooper() == Looper.myLooper()) {
				new AdLoadTask(this, context, arg, listener).execute(new Void[0]);
			} else {
				Handler handler = new Handler(Looper.getMainLooper());
				LoadRunnable arg0 = new LoadRunnable(this, arg, listener);
				handler.post(arg0);
			}
		} catch (Exception localException) {
		}
	}


	/**
	 * refresh ad
	 */
	private void refresh(boolean arg0, boolean arg1) {
		if (!arg1) {
			if (!allowRetry)
				return;
		}
		if (arg0) {
			intervalSeconds = prefs.getInt(Strings.getShowIntervalKey(), 10);
		}
		loadAd(arg1, null);
	}
	
	
	private boolean checkAvailable(boolean isDoDismisss){
		boolean dismiss = true;
		if (fallbackAd != null && fallbackAd.isShowing()){
			long millis = System.currentTimeMillis();
			if(isDoDismisss){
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
			if(isDoDismisss){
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
	
	
	private void unregisterReceiver2(){
		try {
			if (screenReceiver != null)
				context.getApplicationContext().unregisterReceiver(screenReceiver);
		} catch (Throwable localThrowable) {
		}
	}
	
	
	public static Interstitial getInstance(Context context) {
		try {
			if (instance == null)
				instance = new Interstitial(context);
		} catch (Throwable localThrowable) {
			ErrorReporter.reportThrowable(localThrowable);
		}
		return instance;
	}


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
			intervalSeconds = JsonUtil.getInt(json, countKey, 10);
			SharedPreferences.Editor sp = prefs.edit();
			sp.putInt(Strings.getShowIntervalKey(), intervalSeconds);
			sp.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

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
	protected synchronized boolean saveResponse(Context context, String arg) {
		synchronized (prefsNameLock) {
			JSONObject json = JsonUtil.parse(arg);
			if (JsonUtil.getInt(json, "",
					-1) == 0) {
				try {
					SharedPreferences.Editor sp = prefs.edit();
					sp.putString("data", json.toString());
					sp.commit();
					String temp = JsonUtil.getString(json, typeKey,
							"");
					if (!StringUtil.isEmpty(temp)) {
						CacheManager.getCacheFile(context, temp);
					} else {
						temp = JsonUtil.getString(json, fallbackKey,
								"");
						if (!StringUtil.isEmpty(temp)) {
							CacheManager.getCacheFile(context, temp);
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

	public void cacheNextAd() {
		SharedPreferences.Editor sp = prefs.edit();
		sp.putString("data", "");
		sp.commit();
		adData = "";
		refresh(false, false);
	}

	public boolean disMiss() {
		return checkAvailable(true);
	}

	public void loadAds() {
		try {
			ready = isCacheValid();// 检查缓存
			SdkLog.debug(Strings.msgLoadingResources());
			refresh(ready, false);
		} catch (Exception localException) {
		}
	}

	public void onDestroy() {
		checkAvailable(false);
		unregisterReceiver2();
		TaskExecutor.execute(new CacheClearTask(this));
	}

	public boolean onStop() {
		return checkAvailable(false);
	}

	public void setAnimationType(int arg){
		if ((arg <= -1) || (arg >= 3)){
			arg = 2;
		}
		animationType = arg;
	}
	
	
	public void setLoading(boolean arg) {
		loading = arg;
	}

	
	public void showAd(Context arg0) {
		showInternal(arg0, null);
	}
	
	
	public void showAd(Context arg0, InterstitialListener listener) {
		showInternal(arg0, listener);
	}

	
	public void tryToShowDialog(Context context, InterstitialListener listener) {
		int i = NetworkUtil.getNetworkType(context);
		if (i == -1){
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
			if (JsonUtil.getInt(json, "",
					-1) != 0) {
				return;
			}
			try {
				String temp = JsonUtil.getString(json, typeKey,
						"");
				if (StringUtil.isEmpty(temp)) {
					fallbackAd = new InterstitialAdView(context, json, listener);
					fallbackAd.setAnimationType(animationType);
					fallbackAd.scheduleShowTask();
				} else {
					dialogAd = new AdDialog(context, json, listener);
					dialogAd.setAnimationType(animationType);
					dialogAd.scheduleInit();
				}
			} catch (Exception localException1) {
				inProgress = false;
				if (listener != null)
					listener.showFailed();
			}
			return;
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		inProgress = false;
	}

}
