package net.evlara.android.base.common.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	/**
	 * @return the type of the active network (ConnectivityManager.TYPE_*), or -1 when none is connected
	 */
	public static int getNetworkType(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			// A network still connecting counts as none; any thrown failure also ends in -1.
			if (info != null && info.isConnected())
				return info.getType();
		} catch (Throwable e) {
		}
		return -1;
	}
}
