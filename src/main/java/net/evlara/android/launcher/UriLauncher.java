package net.evlara.android.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

public class UriLauncher {
	public static boolean launchUri(Context context, String uri) {
		boolean flag = true;
		try {
			Intent localIntent = new Intent("android.intent.action.VIEW", Uri.parse(uri));
			ResolveInfo localResolveInfo = context.getPackageManager().resolveActivity(localIntent, 0);
			if ((localResolveInfo.activityInfo.packageName.equals("android"))
					|| localResolveInfo.activityInfo.name.equals("com.android.internal.app.ResolverActivity")) {
				Intent localIntent2 = new Intent("android.intent.action.VIEW", Uri.parse(uri));
				localIntent2.addFlags(268435456);
				context.startActivity(localIntent2);
			} else {
				Intent localIntent1 = new Intent("android.intent.action.VIEW", Uri.parse(uri));
				localIntent1.addFlags(268435456);
				localIntent1.setComponent(new ComponentName(localResolveInfo.activityInfo.packageName, localResolveInfo.activityInfo.name));
				context.startActivity(localIntent1);
			}
			return flag;
		} catch (Throwable localThrowable) {
			flag = false;
		}
		return flag;
	}
}
