/*
 * Starts tracking tasks and routes their start-up failures to an optional callback held by a
 * lazily created singleton. track runs a TrackTask in the background. From Honeycomb on it uses
 * the thread pool executor, so several tasks can run in parallel. If starting the task throws, the
 * error is passed to dispatch with the campaign, source and URL. dispatch does nothing while no
 * callback is set.
 */
package net.evlara.android.interstitial.track;

import android.content.Context;
import android.os.AsyncTask;

public class TrackManager {

    public static String defaultTag = "track_default";
    private static TrackManager instance = null;

    public static TrackManager getInstance() {

        // Checks once without the lock and again inside it, so only the first callers pay for
        // synchronization.
        if (instance == null) {
            synchronized (TrackManager.class) {
                if (instance == null) {
                    instance = new TrackManager();
                }
            }
        }
        return instance;
    }

    public static void track(Context context, String url, boolean openInMarket, String sourceId, String campaignId, int mode) {

        try {

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                new TrackTask(context, url, openInMarket, sourceId, campaignId, mode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        url);
            } else {
                new TrackTask(context, url, openInMarket, sourceId, campaignId, mode).execute(url);
            }
        } catch (Exception e) {
            // campaignId fills the campaign slot, sourceId the appID slot and url the eventID
            // slot. Origin, final URL and package are left empty.
            getInstance().dispatch(campaignId, sourceId, url, "", "", e.getLocalizedMessage(), "");
        }
    }

    private TrackCallback callback;

    void dispatch(String campaign, String appID, String eventID, String origin, String finalUrl, String message, String pkg) {

        if (null != callback) {
            callback.onResult(campaign, appID, eventID, origin, finalUrl, message, pkg);
        }
    }
}
