/*
 * Receives the outcome of one tracking run, with its identifiers and final URL.
 */
package net.evlara.android.interstitial.track;

public interface TrackCallback {
    public void onResult(String campaign, String appID, String eventID, String origin, String finalUrl, String message, String pkg);
}
