/*
 * Looks up the ad SDK's classes and methods by name once, in a static initializer, and keeps them
 * in package-private static fields for AdColonyManager. A missing class or method makes resolve()
 * return false. Fields assigned before that lookup stay set, and the rest stay null.
 * AdColonyManager checks isAdColonySdkInstalled() before configuring the SDK.
 */
package com.obrorio.android.adcolony;

import android.app.Activity;

import com.obrorio.android.logger.Logger;

import java.lang.reflect.Method;

/**
 * Handles of the ad SDK, resolved by reflection once, when this class loads, so the code runs
 * without the SDK. The SDK counts as installed only when every class and method was found.
 */
class AdColonyStaticWrapper {
    static Method configureMethod;
    static Method addV4VCListenerMethod;
    static Class<?> adColonyV4VCAdClass;
    static Method adShowMethod;
    static Class<?> adColonyAdListenerClass;
    static Method adWithListener;
    static Method adWithConfirmationDialogMethod;
    static Method adWithResultsDialogMethod;
    static Class<?> adColonyV4VCListenerClass;
    static Method rewardSuccessMethod;
    static Method rewardNameMethod;
    static Method rewardAmountMethod;
    /**
     * Computed through resolve() when the class is initialized and never recomputed.
     */
    private static final boolean isInstalled = resolve();

    private static boolean resolve() {
        Logger logger = Logger.getRootLogger().createChildLogger(AdColonyStaticWrapper.class);
        try {
            Class<?> adColonyClass = Class.forName("com.jirbo.adcolony.AdColony");
            adColonyV4VCAdClass = Class.forName("com.jirbo.adcolony.AdColonyV4VCAd");
            adColonyAdListenerClass = Class.forName("com.jirbo.adcolony.AdColonyAdListener");
            adColonyV4VCListenerClass = Class.forName("com.jirbo.adcolony.AdColonyV4VCListener");
            Class<?> rewardClass = Class.forName("com.jirbo.adcolony.AdColonyV4VCReward");

            configureMethod = adColonyClass.getMethod("configure", Activity.class, String.class, String.class, String[].class);
            addV4VCListenerMethod = adColonyClass.getMethod("addV4VCListener", adColonyV4VCListenerClass);
            // The result is discarded; this lookup only makes resolve() fail when there is no
            // constructor taking a String.
            adColonyV4VCAdClass.getConstructor(String.class);
            adShowMethod = adColonyV4VCAdClass.getMethod("show");
            adWithListener = adColonyV4VCAdClass.getMethod("withListener", adColonyAdListenerClass);
            adWithConfirmationDialogMethod = adColonyV4VCAdClass.getMethod("withConfirmationDialog");
            adWithResultsDialogMethod = adColonyV4VCAdClass.getMethod("withResultsDialog");
            rewardSuccessMethod = rewardClass.getMethod("success");
            rewardNameMethod = rewardClass.getMethod("name");
            rewardAmountMethod = rewardClass.getMethod("amount");
            return true;
        } catch (ClassNotFoundException e) {
            logger.d("ad SDK class not found: " + e.getMessage());
        } catch (NoSuchMethodException e) {
            logger.d("ad SDK method not found: " + e.getMessage());
        }
        return false;
    }

    boolean isAdColonySdkInstalled() {
        return isInstalled;
    }
}
