// Stand-in for the AdColony ad SDK's entry class (the real SDK is an outside ad service): only
// what com.obrorio.android.adcolony.AdColonyStaticWrapper resolves, plus rewardNextAd for tests.
package com.jirbo.adcolony;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdColony {
    static final Set<String> zoneIds = new HashSet<String>();
    static final List<AdColonyV4VCListener> v4vcListeners = new ArrayList<AdColonyV4VCListener>();
    static AdColonyV4VCReward nextReward;

    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
        AdColony.zoneIds.addAll(Arrays.asList(zoneIds));
    }

    public static void addV4VCListener(AdColonyV4VCListener listener) {
        v4vcListeners.add(listener);
    }

    /**
     * The next ad shown to its end rewards this; without this call ads reward nothing.
     */
    public static void rewardNextAd(String currencyName, int amount) {
        nextReward = new AdColonyV4VCReward(currencyName, amount);
    }
}
