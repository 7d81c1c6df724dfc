/*
 * Returns fixed text used by the interstitial code: the cache directory suffix, log and status
 * messages, two format patterns, and short key names.
 */
package net.evlara.android.interstitial.assets;

/**
 * Each method returns a string literal, so repeated calls give the same interned instance.
 */
public class Strings {

    /**
     * The leading and trailing separators let CacheManager prefix the storage root and append a
     * file name directly.
     */
    public static String getCachePathSuffix(){
        return "/Android/data/.toolscache/.ACDOPD7F34B26T67256D1994F75EEBDV/";
    }

    public static String msgLoadingResources() {
        return "try to load resources.";
    }

    public static String getLastRequestTimeKey() {
        return "lastRequestTime";
    }

    public static String getLastShowTimeKey() {
        return "lastShowTime";
    }

    public static String getShowIntervalKey() {
        return "showInterval";
    }

    public static String msgLoadDataFailed() {
        return "load data failed,please send the error message to us";
    }

    public static String msgRequestSucceed() {
        return "Ad request succeed";
    }

    /**
     * String.format expects an integer code first, then a string.
     */
    public static String msgRequestResultFormat() {
        return "request result code:%d, %s";
    }

    public static String msgNetworkUnavailable() {
        return "network is unavailable ";
    }

    /**
     * The %d takes the number of seconds.
     */
    public static String msgSpotRateLimit() {
        return "Spot can only be called once in the %d seconds.";
    }

    public static String msgShowingDialog() {
        return "Begin to show ad dialog";
    }

    public static String msgNoAdDataLoading() {
        return "no ad data and try to load data";
    }

    public static String msgSpotDataNull() {
        return "Spot data is null";
    }

    public static String msgShowInterstitial() {
        return "Show Interstitial";
    }

    public static String msgSpotNotReady() {
        return "spot's resource are not ready to show";
    }

    /**
     * Matches the JSON name that SpotInfo reads into icon.
     */
    public static String keyIcon() {
        return "icon";
    }

    /**
     * Matches the JSON name that SpotInfo reads into pic.
     */
    public static String keyPic() {
        return "pic";
    }

    public static String keyAnimType(){
        return "animType";
    }

    public static String keySg(){
        return "sg";
    }

    public static String keyExp(){
        return "exp";
    }

    public static String keyStatRequest(){
        return "a_st_req";
    }

    public static String keyStatShowClick(){
        return "a_st_shw_clk";
    }
}
