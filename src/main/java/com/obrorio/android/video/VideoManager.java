/*
 * Holds the current set of offer video configs, turns them into a URL-to-expiry map for
 * VideoAssetsManager, and reports which offers have an available, downloaded video. open looks up
 * a video by URL, checks that its file exists and starts VideoContainerActivity with a bundle
 * holding the file paths, the config and the vic. Pixels are requested on SafeThreads: plain and
 * completion pixels only log the response code, the completion pixel fires once per opened video,
 * and the endcap pixel's JSON response is handed back on the Obrorio thread.
 */
package com.obrorio.android.video;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obrorio.android.internal.SafeThread;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.services.UrlManager;
import com.obrorio.android.views.videocontainer.VideoContainerActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Matches offer video configs to downloaded files and launches playback. Public methods check that
 * they run on the Obrorio thread, and network requests run on separate SafeThreads.
 */
public class VideoManager implements UrlManager.VideoDataProvider {

    private final Context context;
    private final VideoAssetsManager videoAssetsManager;
    /**
     * Holds the clones made in setConfig; setIsAvailable(false) is applied to these, so open and
     * getLoadedVideoOfferIds skip invalid entries.
     */
    private Set<OfferVideoDataConfig> config = new HashSet<OfferVideoDataConfig>();
    private Logger logger = Logger.getRootLogger().createChildLogger(this);
    public static final String VIDEO_URL_PREFIX = "tpvideo";
    /**
     * Cleared by open and set by the first completion pixel, so later completion pixels for the
     * same playback are dropped.
     */
    private boolean isCompletionFired;

    public VideoManager(Context context, VideoAssetsManager videoAssetsManager) {
        getObrorioThread().check();
        this.context = context;
        this.videoAssetsManager = videoAssetsManager;
        // Requests the icon font as soon as the manager exists, so open can pass its path; while
        // it is missing, open passes an empty string.
        videoAssetsManager.downloadFontAwesome();
    }

    public void setConfig(Set<OfferVideoDataConfig> newConfig) {
        getObrorioThread().check();
        logger.d("setConfig");
        // A null set counts as empty, so it clears the current configs unless they are already
        // empty.
        if (newConfig == null) {
            newConfig = new HashSet<OfferVideoDataConfig>();
        }
        if (areConfigsEqual(config, newConfig)) {
            logger.d("nothing to do");
        } else {
            this.config = cloneConfig(newConfig);
            Map<String, Integer> videosToDownload = new HashMap<String, Integer>();
            // Iterates the new clones now held in config; invalid ones are flagged unavailable and
            // not downloaded, and when two valid configs share a URL, the expiry of whichever
            // comes later in the set's order is kept.
            for (OfferVideoDataConfig videoCfg : config) {
                if (!videoCfg.validate()) {
                    videoCfg.setIsAvailable(false);
                    continue;
                }
                videosToDownload.put(videoCfg.getVideoUrl(), videoCfg.getExpSecs());
            }
            // Passes an empty map too when nothing is valid; URLs dropped from the config are not
            // removed here and only age out through VideoAssetsManager.freeRoom.
            videoAssetsManager.requestVideoDownloads(videosToDownload);
        }
    }

    /**
     * Sets count as equal when their sizes match, they group into the same oids, and each config
     * in a group has an equals match in the other set's group for that oid. Example: {A(oid 1),
     * B(oid 1)} against {A, C(oid 1)} groups alike but fails, because B is not in the other group.
     */
    private static boolean areConfigsEqual(Set<OfferVideoDataConfig> config, Set<OfferVideoDataConfig> newConfig) {
        boolean ret = false;
        if (config.size() == newConfig.size()) {
            Map<String, List<OfferVideoDataConfig>> configGroupedByOffer = groupVideosByOid(config);
            Map<String, List<OfferVideoDataConfig>> newConfigGroupedByOffer = groupVideosByOid(newConfig);
            if (configGroupedByOffer.size() == newConfigGroupedByOffer.size()) {
                ret = true;
                for (Map.Entry<String, List<OfferVideoDataConfig>> e : configGroupedByOffer.entrySet()) {
                    List<OfferVideoDataConfig> list2 = newConfigGroupedByOffer.get(e.getKey());
                    if (list2 == null) {
                        ret = false;
                        break;
                    }
                    List<OfferVideoDataConfig> list1 = e.getValue();
                    if (list1.size() != list2.size()) {
                        ret = false;
                        break;
                    }
                    for (OfferVideoDataConfig videoDataConfig : list1) {
                        if (!list2.contains(videoDataConfig)) {
                            ret = false;
                            break;
                        }
                    }
                    if (!ret) {
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * LinkedList groups keep every config for an oid, so areConfigsEqual can compare group sizes.
     */
    private static Map<String, List<OfferVideoDataConfig>> groupVideosByOid(Set<OfferVideoDataConfig> config) {
        Map<String, List<OfferVideoDataConfig>> ret = new HashMap<String, List<OfferVideoDataConfig>>();
        for (OfferVideoDataConfig e : config) {
            String key = e.getOid();
            List<OfferVideoDataConfig> value = ret.get(key);
            if (value == null) {
                value = new LinkedList<OfferVideoDataConfig>();
                ret.put(key, value);
            }
            value.add(e);
        }
        return ret;
    }

    private static Set<OfferVideoDataConfig> cloneConfig(Set<OfferVideoDataConfig> newConfig) {
        Set<OfferVideoDataConfig> ret = new HashSet<OfferVideoDataConfig>();
        for (OfferVideoDataConfig e : newConfig) {
            ret.add(e.cloneConfig());
        }
        return ret;
    }

    /**
     * An offer id is reported when any of its configs is available, with an unset flag counting as
     * available, and its video file resolves to a path.
     */
    public Set<String> getLoadedVideoOfferIds() {
        getObrorioThread().check();
        Set<String> ret = new HashSet<String>();
        // Iterate over the config
        for (OfferVideoDataConfig videoDataConfig : config) {
            if (videoDataConfig.getIsAvailable(true)) {
                // check if the offer is actually downloaded
                if (videoAssetsManager.getVideoFilePath(videoDataConfig.getVideoUrl()) != null) {
                    ret.add(videoDataConfig.getOid());
                }
            }
        }
        return ret;
    }

    public boolean open(String videoUrl, String vic, boolean fireImpressionOnStart) {
        getObrorioThread().check();
        logger.d("open");
        logger.v("videoUrl", videoUrl);
        boolean ret;
        OfferVideoDataConfig videoDataConfig = null;
        // Takes the first available config with this URL in the set's iteration order.
        for (OfferVideoDataConfig item : this.config) {
            if (item.getVideoUrl().equals(videoUrl)
                && item.getIsAvailable(true)) {
                // the configuration for the video is found
                videoDataConfig = item;
                break;
            }
        }
        if (videoDataConfig == null) {
            logger.e("video not found");
            ret = false;
        } else {
            // A known URL whose file is not downloaded or was marked invalid also yields false,
            // without an error log.
            if (videoAssetsManager.getVideoFilePath(videoUrl) == null) {
                ret = false;
            } else {
                VideoContainerActivity.Config videoConfig = new VideoContainerActivity.Config();
                videoConfig.setVic(vic);
                videoConfig.setShouldFireImpressionOnStart(fireImpressionOnStart);
                videoConfig.setFontAwesomeFilePath(
                        videoAssetsManager.getFontAwesomeFile() == null ? ""
                        : videoAssetsManager.getFontAwesomeFile().getAbsolutePath()
                );
                videoConfig.setVideoFilePath(videoAssetsManager.getVideoFilePath(videoUrl).getAbsolutePath());
                videoConfig.setVideoMetaInfo(videoDataConfig);
                // Reset before launching so the new playback can fire its completion pixel once.
                isCompletionFired = false;
                Bundle bundle = new Bundle();
                try {
                    videoConfig.saveToBundle(bundle);
                } catch (JSONException e) {
                    logger.e(e);
                    // A config that cannot be written to the bundle stops the launch, with
                    // isCompletionFired already reset.
                    return false;
                }
                Intent i = new Intent(this.context, VideoContainerActivity.class);
                i.putExtras(bundle);
                // Needed because context may not be an Activity, and Android rejects startActivity
                // from a non-activity context without this flag.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.context.startActivity(i);
                ret = true;
            }
        }
        return ret;
    }

    public void markVideoAsInvalid(String videoDownloadUrl) {
        getObrorioThread().check();
        videoAssetsManager.markVideoAsInvalid(videoDownloadUrl);
    }

    public void fireVideoPixel(String pixelUrl) {
        firePixel(pixelUrl, false);
    }

    public void fireCompletionPixel(String pixelUrl) {
        firePixel(pixelUrl, true);
    }

    /**
     * isCompletionFired is checked and set on the Obrorio thread before the worker starts, so two
     * completion calls cannot both pass the check even if their requests overlap.
     */
    private void firePixel(final String url, boolean isCompletionPixel) {
        getObrorioThread().check();
        logger.d("fireVideoPixel");
        logger.v("url", url);
        logger.v("isCompletion", isCompletionPixel);
        if (isCompletionPixel) {
            if (this.isCompletionFired) {
                logger.w("ignore completion pixel, fired before");
                return;
            }
            this.isCompletionFired = true;
        }
        new SafeThread(new Runnable() {

            @Override
            public void run() {
                try {
                    URL request = new URL(url);
                    URLConnection connection = request.openConnection();

                    // The cast works only for http or https URLs; any other scheme throws
                    // ClassCastException, which the catch below logs.
                    HttpURLConnection httpConnection = (HttpURLConnection) connection;
                    int responseCode = httpConnection.getResponseCode();
                    // Only the status is read; a 4xx or 5xx response logs nothing, and the body is
                    // never read.
                    if ((responseCode >= 200) && (responseCode < 400)) {
                        logger.d("Successfully fired pixel to " + url);
                    }
                } catch (Exception e) {
                    // Firing failed, only log the error
                    logger.d("Pixel firing failed (url: " + url + ")");
                    logger.e(e);
                }
            }
        }).start();
    }

    private ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }

    /**
     * Fires the endcap pixel in a background thread and passes the parsed JSON response
     * to the callback on the Obrorio thread.
     *
     * @param endcapPixelUrl url of the pixel to fire
     * @param callback {@link VideoManager.FirePixelCallback} receiving data from a successful pixel response
     */
    public void fireEndcapPixel(String endcapPixelUrl, final FirePixelCallback callback) {
        getObrorioThread().check();
        logger.d("fireEndcapPixel");
        logger.v("endcapPixelUrl", endcapPixelUrl);
        // The wrapper re-posts the result to the Obrorio thread, because FirePixelTask calls back
        // on its own thread. On any failure the callback is never called.
        Runnable firePixelTask = new FirePixelTask(endcapPixelUrl, new FirePixelCallback() {
            @Override
            public void onPixelFired(final JSONObject data) {
                getObrorioThread().post(new Runnable() {

                    @Override
                    public void run() {
                        callback.onPixelFired(data);
                    }
                });

            }
        });
        SafeThread st = new SafeThread(firePixelTask);
        st.start();
    }

    /**
     * Fires the pixel and parses the result (JSONObject)
     */
    private static class FirePixelTask implements Runnable {

        private Logger logger = Logger.getRootLogger().createChildLogger(VideoManager.class);
        private String endcapPixelUrl;
        private FirePixelCallback callback;

        public FirePixelTask(String endcapPixelUrl, FirePixelCallback callback) {
            this.endcapPixelUrl = endcapPixelUrl;
            this.callback = callback;
        }

        /**
         * Reads the whole body as UTF-8 one char at a time and calls back, on this worker thread,
         * only after the body parses as a JSON object.
         */
        @Override
        public void run() {
            BufferedReader rd = null;
            try {
                URL url = new URL(endcapPixelUrl);
                InputStream is = url.openStream();
                rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
                // read result
                StringBuilder sb = new StringBuilder();
                int cp;
                while ((cp = rd.read()) != -1) {
                    sb.append((char) cp);
                }
                String responseText = sb.toString();
                // create JSON from result and invoke callback with it
                JSONObject json = new JSONObject(responseText);
                callback.onPixelFired(json);
            } catch (Exception e) {
                logger.e("Endcap click pixel firing failed");
                logger.e(e);
            } finally {
                // rd stays null if opening the stream fails, so only a reader that was created
                // gets closed; closing it also closes the underlying stream.
                if (rd != null) {
                    try {
                        rd.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Implemented by fireEndcapPixel's wrapper, which FirePixelTask calls on its worker thread,
     * and by the caller's callback, which the wrapper calls on the Obrorio thread.
     */
    public interface FirePixelCallback {
        void onPixelFired(JSONObject data);
    }
}
