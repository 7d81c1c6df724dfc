package net.evlara.android.interstitial.request;

import android.content.Context;

import net.evlara.android.base.common.util.StringUtil;
import net.evlara.android.base.core.log.SdkLog;
import net.evlara.android.interstitial.assets.Strings;
import net.evlara.android.sdk.core.network.HttpClientFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class AdRequester {

	/**
	 * The ad server's address (the URL that answers the ad JSON); the app sets it before loading.
	 */
	public static String serverUrl = "";

	/**
	 * Fetches the ad JSON from the ad server.
	 *
	 * @return the response body, or "" on failure
	 */
	public static String request(Context context) {
		if (StringUtil.isEmpty(serverUrl))
			return "";
		DefaultHttpClient client = HttpClientFactory.createHttpClient(context);
		try {
			HttpResponse res = client.execute(new HttpGet(serverUrl));
			// Only status 200 counts; the body is read here, before the finally shuts the
			// connections down.
			if (res.getStatusLine().getStatusCode() == 200)
				return EntityUtils.toString(res.getEntity(), "UTF-8");
		} catch (Exception e) {
			// Failures are logged and end in the empty result below.
			SdkLog.error(Strings.msgLoadDataFailed(), e);
		} finally {
			client.getConnectionManager().shutdown();
		}
		return "";
	}
}
