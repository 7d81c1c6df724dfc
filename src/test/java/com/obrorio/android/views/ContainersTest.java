/*
 * Drives the web, popup and video containers through their activities. Each test adjusts the
 * fixture's app config, starts the engine, fires an event and builds the activity from the started
 * intent. Pages are driven through the JavaScript bridge registered as "Android" on the
 * container's last WebView, and videos through the VideoView's shadow. fireUntilStarted repeats
 * fire while the runner may still be busy, and views walks the window's view tree; results are
 * read from the listener recorder and from the requests the backend saw.
 */
package com.obrorio.android.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.obrorio.android.EngineFixture;
import com.obrorio.android.Obrorio;
import com.obrorio.android.events.Event;
import com.obrorio.android.video.VideoAssetsManager;
import com.obrorio.android.views.videocontainer.VideoContainerActivity;
import com.obrorio.android.views.webcontainer.WebContainerActivity;
import com.obrorio.android.views.webcontainer.WebContainerPopupActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The web and video containers, through Obrorio and the activities it starts. */
@RunWith(RobolectricTestRunner.class)
public class ContainersTest {
    private final EngineFixture f;

    public ContainersTest() throws Exception {
        f = new EngineFixture();
    }

    @After
    public void tearDown() throws Exception {
        f.stop();
    }

    /**
     * Returns the live flows object of the event in f.appConfig, so puts on it edit the config the
     * fixture later starts with.
     */
    private JSONObject flows(String event) throws Exception {
        return f.appConfig.getJSONObject("events").getJSONObject(event).getJSONObject("flows");
    }

    /** Fires until the event starts an activity; the runner may still be busy with the last flow. */
    private Intent fireUntilStarted(Event event) throws Exception {
        // The loop gives up after 20 s of wall time; each fire gets 1.5 s of pumping, and started
        // intents are checked after every pump so the first one returns at once.
        Instant end = Instant.now().plusSeconds(20);
        while (Instant.now().isBefore(end)) {
            event.fire();
            Instant retry = Instant.now().plusMillis(1500);
            while (Instant.now().isBefore(retry)) {
                f.pump();
                // getNextStartedActivity takes the intent off the application's queue, so each
                // start is returned only once.
                Intent intent = shadowOf(f.activity.getApplication()).getNextStartedActivity();
                if (intent != null) {
                    return intent;
                }
            }
        }
        throw new AssertionError("the event started nothing");
    }

    /**
     * Walks the tree depth first, root before children, adding every view of the type to found; a
     * view that is no ViewGroup ends its branch because the loop's instanceof check fails first.
     */
    private static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            views(((ViewGroup) root).getChildAt(i), type, found);
        }
        return found;
    }

    private static <T extends View> List<T> views(Activity activity, Class<T> type) {
        // Starts at the decor view so views anywhere in the window are found.
        return views(activity.getWindow().getDecorView(), type, new ArrayList<T>());
    }

    /** The page's bridge, from the container's main (last) WebView. */
    private static WebContainerActivity.Bridge bridge(Activity page) {
        List<WebView> webViews = views(page, WebView.class);
        // The earlier WebViews belong to other parts of the container, such as the navbar in the
        // first test; the bridge is the object registered under the name "Android".
        return (WebContainerActivity.Bridge) shadowOf(webViews.get(webViews.size() - 1)).getJavascriptInterface("Android");
    }

    private void close(ActivityController<? extends WebContainerActivity> page) throws Exception {
        // Closing goes through the page's bridge, then the test waits for the activity to finish
        // and only then runs its lifecycle down to destroy.
        bridge(page.get()).close();
        f.until(() -> page.get().isFinishing());
        page.pause().stop().destroy();
    }

    @Test
    public void theWebFlowShowsItsPagesAndGoesOnAsThePageChose() throws Exception {
        // webFlow returns single-quoted JSON, hence the quote swap before parsing.
        JSONObject flow = new JSONObject(f.webFlow("level_up.html").replace('\'', '"'));
        // allowed_orientations landscape must reach the intent as allowed_orientation, and the
        // selector flow "more" is a full web flow of its own.
        JSONObject containerConfig = flow.getJSONObject("container_config").put("allowed_orientations", "landscape")
                .put("selector_flows", new JSONObject().put("more", new JSONObject(f.webFlow("more.html").replace('\'', '"'))));
        // A navbar URL adds a second WebView ahead of the page.
        containerConfig.getJSONObject("urls").put("navbar", new JSONObject().put("url", f.backend.url("navbar.html")));
        flows("level_up").put("__default_flow__", flow);
        // promo's flow is a plain web flow whose container is popup.
        f.appConfig.getJSONObject("events").put("promo", new JSONObject().put("flows", new JSONObject()
                .put("__default_flow__", new JSONObject(f.webFlow("promo.html").replace('\'', '"')).put("container", "popup"))));
        f.start();

        Intent intent = fireUntilStarted(Obrorio.createEvent("level_up", null, f.recorder));
        assertEquals(WebContainerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("landscape", intent.getStringExtra("allowed_orientation"));
        ActivityController<WebContainerActivity> page = Robolectric.buildActivity(WebContainerActivity.class, intent).setup();
        List<WebView> webViews = views(page.get(), WebView.class);
        // Index 0 is the navbar and index 1 the page, matching the depth-first order of views.
        assertTrue(shadowOf(webViews.get(0)).getLastLoadedUrl().startsWith(f.backend.url("navbar.html")));
        assertTrue(shadowOf(webViews.get(1)).getLastLoadedUrl().startsWith(f.backend.url("level_up.html")));
        // The container config handed to the page includes its selector flows, so it mentions
        // more.html.
        assertTrue(bridge(page.get()).getContainerConfig().contains("more.html"));

        // the page picks a selector flow: its subflow runs next
        bridge(page.get()).selectFlow("more");
        // The choice takes effect when the page closes: the next started activity loads more.html.
        close(page);
        Intent subflow = f.nextStartedActivity();
        assertTrue(subflow.getStringExtra("url").startsWith(f.backend.url("more.html")));

        // a page that names a flow of the app's own hands it to the event's listener
        ActivityController<WebContainerActivity> more = Robolectric.buildActivity(WebContainerActivity.class, subflow).setup();
        bridge(more.get()).openCustomerFlow("shop");
        close(more);
        f.until(() -> f.recorder.calls.contains("openFlow:shop"));

        Intent popup = fireUntilStarted(Obrorio.createEvent("promo", null, f.recorder));
        // A popup container opens WebContainerPopupActivity instead of WebContainerActivity.
        assertEquals(WebContainerPopupActivity.class.getName(), popup.getComponent().getClassName());
        assertTrue(popup.getStringExtra("url").startsWith(f.backend.url("promo.html")));
    }

    @Test
    public void announcedRewardsAreShownAndThoseThePageIssuesReachTheAppAndAreAcked() throws Exception {
        f.start();
        // The message announces completion id 7; queueMessage returns the message's id, which the
        // ack check looks for later.
        long id = f.backend.queueMessage("{\"header\":{\"type\":\"rewards_available\"},\"body\":{\"completion_ids\":{\"7\":\"e\"}}}", true);
        // Both must hold: the listener was told, and Obrorio.hasRewards reports true.
        f.until(() -> f.recorder.calls.contains("onRewardAvailable") && Obrorio.hasRewards());
        Obrorio.showRewards();
        Intent intent = f.nextStartedActivity();
        assertTrue(intent.getStringExtra("url").startsWith(f.backend.url("rewards.html")));
        ActivityController<WebContainerActivity> page = Robolectric.buildActivity(WebContainerActivity.class, intent).setup();

        // The page issues 3 gems against completion id 7, the one announced.
        bridge(page.get()).issueRewards("{\"rewards\":[{\"reward_id\":\"gems\",\"amount\":\"3\",\"completion_ids\":\"7\"}]}");
        f.until(() -> f.recorder.calls.contains("onReward:gems:3"));
        // The ack request carries the completion ids as the URL-encoded list [7].
        f.request("/ack?completion_ids=%5B7%5D");
        // The backend must then record the message's id as acknowledged.
        f.until(() -> f.backend.acks().contains(id));
    }

    @Test
    public void aServedOfferVideoPlaysFiresItsCompletionOnceAndAFailedOneIsDropped() throws Exception {
        // These bytes are served as v1.mp4 and later compared with the file the player opens.
        byte[] video = "stand-in video bytes".getBytes("UTF-8");
        Files.write(new File(f.root, "v1.mp4").toPath(), video);
        f.write("font.ttf", "stand-in font");
        VideoAssetsManager.setFontAwesomeAssetUrl(f.backend.url("font.ttf"));
        // The cn and toi URLs hold %vic% percent-encoded as %25vic%25, to be filled with the
        // flow's vic; completion_time is 2, which the seeks below cross.
        JSONObject meta = new JSONObject().put("dl_url", f.backend.url("v1.mp4")).put("ck_url", f.backend.url("ck"))
                .put("cn_url", f.backend.url("cn?vic=%25vic%25")).put("ec_slcb", 0).put("ec_to", 5)
                .put("ec_url", f.backend.url("ec.html")).put("ec_ck_url", f.backend.url("ec_ck")).put("app_id", "a1")
                .put("toi_url", f.backend.url("toi?vic=%25vic%25")).put("completion_time", 2).put("exit_delay", 1).put("use_cd", false).put("tc", "t").put("exp", 3600).put("oid", "o1");
        JSONObject rotation = new JSONObject().put("video_trailer_data", meta);
        // The video flow's vic v7 is what the cn and toi requests must carry; the subflow o1 uses
        // the same offer rotation.
        flows("level_up").put("__default_flow__", new JSONObject().put("container", "video").put("ttl", 60).put("vic", "v7")
                .put("offer_rotation", rotation).put("subflows", new JSONObject().put("o1", new JSONObject().put("offer_rotation", rotation))));
        f.appConfig.getJSONObject("events").put("promo", new JSONObject().put("flows", new JSONObject()
                .put("__default_flow__", new JSONObject(f.webFlow("promo.html").replace('\'', '"')))));
        f.start();
        Event event = Obrorio.createEvent("level_up", null, f.recorder);

        Intent intent = fireUntilStarted(event);
        assertEquals(VideoContainerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<VideoContainerActivity> player = Robolectric.buildActivity(VideoContainerActivity.class, intent).setup();
        VideoView videoView = views(player.get(), VideoView.class).get(0);
        // The player must open the downloaded copy of v1.mp4, byte for byte equal to the served
        // file.
        assertArrayEquals(video, Files.readAllBytes(new File(shadowOf(videoView).getVideoPath()).toPath()));

        // At 1 s the completion_time of 2 s is not reached, so no /cn request may be sent yet.
        videoView.seekTo(1000);
        f.pump();
        // 300 ms of main looper time runs what the player posted there.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0, f.backend.requests().stream().filter(r -> r.startsWith("/cn")).count());
        videoView.seekTo(2000);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Seeking to 2 s reaches completion_time, so /cn is requested with the flow's vic filled
        // in.
        assertEquals("/cn?vic=v7", f.backend.awaitRequest("/cn", 5000));
        videoView.seekTo(3000);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The real sleep gives a late /cn request time to arrive, so the count below would catch a
        // second completion.
        Thread.sleep(200);
        // Passing 3 s must not repeat the completion: there is still one /cn.
        assertEquals(1, f.backend.requests().stream().filter(r -> r.startsWith("/cn")).count());
        player.pause().stop().destroy();
        f.until(() -> f.recorder.calls.contains("onClosed:level_up"));
        // The toi request follows the close with the same vic.
        assertEquals("/toi?vic=v7", f.backend.awaitRequest("/toi", 5000));

        // a page's tpvideo: link plays the downloaded video with the page's vic, firing no impression
        ActivityController<WebContainerActivity> page = Robolectric.buildActivity(WebContainerActivity.class,
                fireUntilStarted(Obrorio.createEvent("promo", null, f.recorder))).setup();
        WebView web = views(page.get(), WebView.class).get(1);
        // The client consumes the tpvideo: link by returning true and starts the player for the
        // already downloaded v1.mp4.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tpvideo:" + f.backend.url("v1.mp4")));
        player = Robolectric.buildActivity(VideoContainerActivity.class, f.nextStartedActivity()).setup();
        videoView = views(player.get(), VideoView.class).get(0);
        videoView.seekTo(2000);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // This completion carries the page's vic, promo.html, instead of v7.
        f.until(() -> f.backend.requests().contains("/cn?vic=promo.html"));
        // Still one /toi, from the first play: the link-started video adds none.
        assertEquals(1, f.backend.requests().stream().filter(r -> r.startsWith("/toi")).count());
        player.pause().stop().destroy();
        close(page);

        // the player cannot play the file (its bytes are no video): the video is marked invalid
        player = Robolectric.buildActivity(VideoContainerActivity.class, fireUntilStarted(event)).setup();
        videoView = views(player.get(), VideoView.class).get(0);
        // MEDIA_ERROR_UNKNOWN, reported through the shadow's error listener, finishes the player
        // at once.
        shadowOf(videoView).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(player.get().isFinishing());
        player.pause().stop().destroy();
        // The file stays on disk; only the video's loaded state is dropped, as the empty offer id
        // set below shows.
        assertTrue(new File(shadowOf(videoView).getVideoPath()).exists());
        assertTrue(f.onEngine(() -> Obrorio.getVideoManager().getLoadedVideoOfferIds().isEmpty()));
        // a link to a video that is not downloaded starts nothing
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tpvideo:" + f.backend.url("v2.mp4")));
        // The v2.mp4 link above is consumed all the same; the engine round trip lets any start it
        // caused happen before the check finds none.
        f.onEngine(() -> true);
        assertNull(shadowOf(f.activity.getApplication()).getNextStartedActivity());
    }
}
