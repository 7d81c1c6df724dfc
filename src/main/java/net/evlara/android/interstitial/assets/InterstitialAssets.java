package net.evlara.android.interstitial.assets;

public class InterstitialAssets {

    /**
     * @return the name of the preferences file that holds the cached ad
     */
    public static String getPrefsName() {
        // Renaming this file loses what was cached under the old name.
        return "interstitial_cache";
    }
}
