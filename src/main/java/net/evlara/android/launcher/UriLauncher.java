/*
 * Opens a URI with a VIEW intent, adding FLAG_ACTIVITY_NEW_TASK so that any context can start it.
 * When resolution returns the system chooser (package "android" or ResolverActivity), the plain
 * intent is started so the user can pick; otherwise the intent is pinned to the resolved default
 * activity. Returns true once started and false on any Throwable, such as when nothing resolves.
 */
package net.evlara.android.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

public class UriLauncher {
	public static boolean launchUri(Context context, String uri) {
		try {
			Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(uri));
			ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
			if ((resolveInfo.activityInfo.packageName.equals("android"))
					|| resolveInfo.activityInfo.name.equals("com.android.internal.app.ResolverActivity")) {
				Intent launchIntent = new Intent("android.intent.action.VIEW", Uri.parse(uri));
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(launchIntent);
			} else {
				Intent launchIntent = new Intent("android.intent.action.VIEW", Uri.parse(uri));
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				launchIntent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
				context.startActivity(launchIntent);
			}
			return true;
		} catch (Throwable e) {
		}
		return false;
	}
}
