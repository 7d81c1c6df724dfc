/*
 * Robolectric tests that start the interstitial activity on a fake video registered with
 * ShadowMediaPlayer and check the activity's call log, player state, volume and close button
 * through its fields. The interstitial test drives the controls and the listener objects by hand
 * and compares the recorded call order. errorsShowTheCloseButton checks that a player error and an
 * unreadable file each make the close button visible and log a message.
 */
package com.applovin.adview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import com.applovin.impl.adview.u;
import com.applovin.impl.sdk.AppLovinAdImpl;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The listener classes as the interstitial activity runs them. */
@RunWith(RobolectricTestRunner.class)
public class AppLovinInterstitialActivityTest {

    /**
     * The data source path both tests register with ShadowMediaPlayer, and the extra start passes
     * so the activity plays it.
     */
    private static final String VIDEO = "/ads/video.mp4";

    private AppLovinInterstitialActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppLovinInterstitialActivity.class)
                .putExtra(AppLovinInterstitialActivity.EXTRA_VIDEO, VIDEO);
        // setup runs create, start and resume, so the activity is built and visible before the
        // test touches it.
        return Robolectric.buildActivity(AppLovinInterstitialActivity.class, intent).setup().get();
    }

    private static void idle() {
        // Runs every task waiting on the paused main looper, such as player preparation and
        // listener callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void interstitial() {
        // MediaInfo(90500, 100) sets a 90.5 s duration and a 100 ms preparation delay, so the
        // idleFor(100) below is what finishes preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(90500, 100));
        AppLovinInterstitialActivity a = start();
        assertNotNull(a.g);
        assertTrue(a.i);

        a.z.performClick(); // mute before the video is prepared
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        MediaPlayer mp = a.E.get();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp).getState());
        assertEquals(90, a.t);
        // The click made before preparation still leaves the started player at left volume 0.
        assertEquals(0f, shadowOf(mp).getLeftVolume(), 0f);
        // The call log is compared in order, so any change to the order of calls during start-up
        // fails here.
        assertEquals(Arrays.asList("a(ad)", "l", "n", "i", "p", "g"), a.calls);

        // controls: z runs l(), any other u nothing, x runs j()
        a.z.performClick();
        assertEquals(1f, shadowOf(mp).getRightVolume(), 0f);
        new g(a, new u(a, "Other")).run();
        a.x.performClick();
        // isFinishing is the only check made right after x's click; the entries the click adds to
        // the log are checked in the final list.
        assertTrue(a.isFinishing());

        // a(int, UUID) deferred through h
        UUID id = UUID.randomUUID();
        new h(a, 7, id).run();

        // display listener: g set on every display, a(ad) only while i is false; hidden → c(ad)
        AppLovinAdImpl again = new AppLovinAdImpl();
        new i(a).adDisplayed(again);
        assertSame(again, a.g);
        new i(a).adHidden(again);
        // Four entries follow the start-up six, in the order the steps ran; adDisplayed added none
        // because i was already true from start-up, as asserted above.
        assertEquals(Arrays.asList("a(ad)", "l", "n", "i", "p", "g", "l", "j", "a(7," + id + ")", "c(ad)"), a.calls);
    }

    @Test
    public void errorsShowTheCloseButton() {
        // A preparation delay of 0, so the single idle below is enough to prepare and start the
        // player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(90500, 0));
        AppLovinInterstitialActivity a = start();
        idle();
        MediaPlayer mp = a.E.get();
        // Full left volume: nothing muted this player, unlike in the first test.
        assertEquals(1f, shadowOf(mp).getLeftVolume(), 0f);
        assertEquals(View.GONE, a.x.getVisibility());
        // Error what=100, extra=-5; both numbers reappear in the logged message checked below.
        shadowOf(mp).invokeErrorListener(100, -5);
        idle();
        assertEquals(View.VISIBLE, a.x.getVisibility());
        assertEquals("Close", a.x.getText().toString());
        // Index 0 is the first entry under the activity's tag, so any earlier logging under that
        // tag would shift it.
        assertEquals("Media player error (100,-5) - showing close button.",
                ShadowLog.getLogsForTag("AppLovinInterstitialActivity").get(0).msg);

        // a file the video view can't open
        ShadowMediaPlayer.addException(DataSource.toDataSource(VIDEO), new IOException("unreadable"));
        // A second activity is started after the exception is registered, so b meets the
        // IOException when it opens the file.
        AppLovinInterstitialActivity b = start();
        idle();
        assertEquals(View.VISIBLE, b.x.getVisibility());
        // Index 1 because the first activity's message is still in ShadowLog within this test.
        assertEquals("Video view error (1,0) - showing close button.",
                ShadowLog.getLogsForTag("AppLovinInterstitialActivity").get(1).msg);
    }
}
