/*
 * Robolectric test of UriLauncher.launchUri on a fresh activity. With nothing registered it
 * returns false and starts nothing. After TrackTest.register is called with a package and the http
 * scheme, it returns true and starts exactly one VIEW intent for the URI, aimed at that package
 * and carrying FLAG_ACTIVITY_NEW_TASK.
 */
package net.evlara.android.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import net.evlara.android.interstitial.track.TrackTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** UriLauncher opens a VIEW intent in the app that takes it, and reports false without one. */
@RunWith(RobolectricTestRunner.class)
public class UriLauncherTest {
    private static final String URI = "http://127.0.0.1:9/x";

    @Test
    public void launchUriOpensTheAppThatTakesIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(UriLauncher.launchUri(activity, URI));
        // Checked first, so the intent read later can only come from the second call.
        assertNull(shadowOf(activity).getNextStartedActivity());

        TrackTest.register("org.example.browser", "http");
        assertTrue(UriLauncher.launchUri(activity, URI));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(URI, intent.getDataString());
        assertEquals("org.example.browser", intent.getComponent().getPackageName());
        // A masked test, since other flags may be set as well.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
