/*
 * Reads device and app facts once, in the constructor, and exposes them through plain getters.
 * Each lookup that can fail has its own try block and fallback, so one failure does not stop the
 * rest. Reflection lets the code run without the advertising-id library.
 */
package com.obrorio.android.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;

import com.obrorio.android.logger.Logger;

import java.lang.reflect.Method;

/**
 * The device and app facts sent with urls and handed to the brain, read once from a Context.
 * The advertising id is read through reflection: null when Google Play services is absent.
 */
public class SystemInfo {
    private static final String OS_TYPE = "android";
    private static final String SDK_VERSION = "3.0";

    private final Logger logger = Logger.getRootLogger().createChildLogger(this);
    private final String userAgent;
    private final int width;
    private final int height;
    private String appVer = "";
    private int appVerCode;
    private String gaid;
    private boolean trackingEnabled;

    public SystemInfo(Context ctx) {
        String ua;
        try {
            // When the WebView user agent throws, the http.agent system property is used instead.
            ua = WebSettings.getDefaultUserAgent(ctx);
        } catch (RuntimeException e) {
            ua = System.getProperty("http.agent");
        }
        userAgent = ua;
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        width = dm.widthPixels;
        height = dm.heightPixels;
        // If the package lookup fails, appVer stays "" and appVerCode stays 0.
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            appVer = pi.versionName;
            appVerCode = pi.versionCode;
        } catch (Exception e) {
            logger.e(e);
        }
        try {
            // Any failure here, including a missing class or a failed call, leaves gaid null and
            // trackingEnabled false.
            Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, ctx);
            Method getId = info.getClass().getMethod("getId");
            Method isLimited = info.getClass().getMethod("isLimitAdTrackingEnabled");
            gaid = (String) getId.invoke(info);
            // trackingEnabled is the inverse of the limit-ad-tracking flag.
            trackingEnabled = !(Boolean) isLimited.invoke(info);
        } catch (Exception e) {
            logger.w("no advertising id: " + e);
        }
    }

    public String getOsType() { return OS_TYPE; }

    public String getSdkVersion() { return SDK_VERSION; }

    public String getOsVersion() { return Build.VERSION.RELEASE; }

    public String getUserAgent() { return userAgent; }

    public String getGaid() { return gaid; }

    public boolean isTrackingEnabled() { return trackingEnabled; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public String getAppVer() { return appVer; }

    public int getAppVerCode() { return appVerCode; }
}
