/*
 * Runs an ad request off the main thread through AsyncTask. doInBackground forwards to runFetch
 * and fetchAd, which request the data, check its status, store the config, load time and response
 * on the Interstitial, and return the raw text or an empty string. onPostExecute passes that
 * string to handleResult, which stores it as the ad data and, when showOnLoad is set, asks the
 * Interstitial to show its dialog. The Interstitial's loading flag is raised for the fetch and
 * cleared on failure, success or cancellation.
 */
package net.evlara.android.interstitial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import net.evlara.android.base.common.util.JsonUtil;
import net.evlara.android.base.common.util.StringUtil;
import net.evlara.android.base.core.log.SdkLog;
import net.evlara.android.interstitial.assets.Strings;
import net.evlara.android.interstitial.request.AdRequester;

import org.json.JSONObject;

/**
 * Loads ad data in the background.
 */
public class AdLoadTask extends AsyncTask {
	
	private Interstitial interstitial;
	// show the ad once loading has finished
	boolean showOnLoad = false;
	// context
	Context context;
	InterstitialListener listener;

	public AdLoadTask(Interstitial interstitial, Context context,
			boolean showOnLoad, InterstitialListener listener) {
		setInterstitial(interstitial);
		this.context = context;
		this.showOnLoad = showOnLoad;
		this.listener = listener;
	}

	/**
	 * リソースを読み込み
	 */
	private String fetchAd() {
		// An empty return doubles as the failure signal that handleResult turns into showFailed.
		String data = "";
		try {
			if (getInterstitial() != null)
				getInterstitial().setLoading(true);
			data = AdRequester.request(context);// リクエスト情報を提出する。
			JSONObject json = JsonUtil
					.parse(data);
			int code = JsonUtil.getInt(json,
					"", -1);
			// A status other than 0, or -1 when the field is absent, counts as failure; the logged
			// message comes from ErrorMessages.
			if (StringUtil.isEmpty(data) || code != 0) {//リクエスト失敗
				String msg = ErrorMessages.getErrorMessage(code);
				SdkLog.debugFormat(Strings.msgRequestResultFormat(), code, msg);
				if (getInterstitial() != null)
					getInterstitial().setLoading(false);
				return "";
			}
			getInterstitial().parseConfig(json);
			SdkLog.debug(Strings.msgRequestSucceed());
			// Records the load time that Interstitial.isCacheValid compares against expireSeconds.
			SharedPreferences.Editor sp = getInterstitial().prefs.edit();
			sp.putLong(Interstitial.lastLoadTimeKey, System.currentTimeMillis());
			sp.commit();
			getInterstitial().saveResponse(context, data);
		} catch (Exception e) {
			// Any exception, including a malformed response, yields empty data, so the listener
			// gets showFailed.
			data = "";
		}
		if (getInterstitial() != null)
			getInterstitial().setLoading(false);
		return data;
	}

	protected String runFetch(Void... params) {
		return fetchAd();
	}

	public Interstitial getInterstitial() {
		return interstitial;
	}

	protected void handleResult(String result) {
		super.onPostExecute(result);
		if (StringUtil.isEmpty(result)) {
			if (listener != null)
				listener.showFailed();
		} else {
			getInterstitial().adData = result;
			// 表示される時
			if (showOnLoad)
				try {
					getInterstitial().tryToShowDialog(context, listener);
				} catch (Exception e) {
					if (listener != null)
						listener.showFailed();
				}
			return;
		}
	}

	public void setInterstitial(Interstitial interstitial) {
		this.interstitial = interstitial;
	}

    @SuppressLint("NewApi")
	protected void handleCancel(String value) {
		if (getInterstitial() != null)
			getInterstitial().setLoading(false);
		super.onCancelled(value);
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// The raw AsyncTask overrides are untyped, so they cast to the Void and String types that
		// the helper methods take.
		return runFetch((Void[])params);
	}

	@Override
	protected void onCancelled(Object value) {
		handleCancel((String)value);
	}

	@Override
	protected void onPostExecute(Object value) {
		handleResult((String)value);
	}
	
}
