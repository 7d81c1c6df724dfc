/*
 * Checks that TrackManager.track follows HTTP redirects, meta refresh and script window.location
 * targets from a click URL served by a local backend. It must start exactly one VIEW intent for
 * the address the chain ends at. setUp installs two apps through Robolectric's package manager,
 * one for market and one for http, so that intent resolves to a component. The track helper waits
 * for the started intent, then idles the main looper and asserts that no second start follows.
 */
package net.evlara.android.interstitial.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.evlara.android.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import standin.StandInBackend;

/** TrackManager.track follows the click URL's redirects and opens where they end. */
@RunWith(RobolectricTestRunner.class)
public class TrackTest {
    /**
     * A market URL that the market-scheme app registered in setUp handles.
     */
    private static final String MARKET = "market://details?id=com.example.game";

    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    private StandInBackend backend;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        backend = StandInBackend.start(root.getRoot());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        register("com.android.vending", "market");
        register("org.example.browser", "http");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Installs an app whose activity takes VIEW intents of the scheme. */
    public static void register(String pkg, String scheme) throws Exception {
        // Adds an activity with a VIEW and DEFAULT filter for the scheme; addActivityIfNotPresent
        // skips adding the activity again on a repeat call.
        ComponentName app = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(app);
        shadowOf(pm).addIntentFilterForActivity(app, filter);
    }

    private void page(String name, String html) throws Exception {
        Files.write(new File(root.getRoot(), name).toPath(), html.getBytes(StandardCharsets.UTF_8));
    }

    private Intent track(String path) throws Exception {
        return track(activity, path);
    }

    /** Tracks the path, then returns the one intent started for it. */
    private Intent track(Context context, String path) throws Exception {
        // The arguments after the URL are fixed values; only the resulting intent is checked.
        TrackManager.track(context, backend.url(path), true, "s1", "c1", 0);
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        Intent[] started = new Intent[1];
        // A one-slot array holds the first started intent, since the lambda cannot assign a local
        // variable.
        Wait.until(() -> (started[0] = shadow.getNextStartedActivity()) != null);
        // Waits and idles the looper so a late second start would surface; there must be none.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadow.getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        return started[0];
    }

    private long requestsTo(String prefix) {
        return backend.requests().stream().filter(r -> r.startsWith(prefix)).count();
    }

    @Test
    public void redirectThenMetaRefreshToMarketOpensTheStore() throws Exception {
        backend.redirect("click", backend.url("land.html"));
        page("land.html", "<html><head><meta http-equiv=\"refresh\" content=\"0;URL=" + MARKET + "\"></head></html>");
        Intent intent = track("click");
        assertEquals(MARKET, intent.getDataString());
        assertEquals("com.android.vending", intent.getComponent().getPackageName());
    }

    @Test
    public void marketLocationStopsWithoutFetchingItAndOpensTheStoreOnce() throws Exception {
        // When the redirect goes straight to market, the market URL is never fetched, so the
        // backend logs only the /click request.
        backend.redirect("click", MARKET);
        // Not an Activity: the store still opens once only.
        assertEquals("com.android.vending", track(RuntimeEnvironment.getApplication(), "click").getComponent().getPackageName());
        assertEquals(1, backend.requests().size());
    }

    @Test
    public void scriptLocationIsFollowedAndTheLastPageOpensInTheBrowser() throws Exception {
        backend.redirect("click", backend.url("js.html"));
        page("js.html", "<script>window.location = 'end.html';</script>");
        page("end.html", "<html>the end</html>");
        Intent intent = track("click");
        assertEquals(backend.url("end.html"), intent.getDataString());
        assertEquals("org.example.browser", intent.getComponent().getPackageName());
        // A meta refresh with an empty target is no redirect; the script's still is.
        page("js.html", "<meta http-equiv=\"refresh\" content=\"0;URL=''\"><script>window.location = 'end.html';</script>");
        assertEquals(backend.url("end.html"), track("click").getDataString());
    }

    @Test
    public void stopsAfterTwentyHops() throws Exception {
        // Builds the chain h0 to h1 through h24 to h25; track stops at h20 and opens that URL.
        for (int i = 0; i < 25; i++) {
            backend.redirect("h" + i, backend.url("h" + (i + 1)));
        }
        assertEquals(backend.url("h20"), track("h0").getDataString());
        // 20 requests, h0 through h19, each answered by a redirect; h20 is opened, not fetched.
        assertEquals(20, requestsTo("/h"));
    }
}
