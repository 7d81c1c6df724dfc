/*
 * Runs the interstitial ad end to end against a local HTTP backend (StandInBackend) serving files
 * from a temporary folder. Covered are loading the ad JSON into shared preferences, caching its
 * image on external storage, showing it as a dialog, tracking clicks and closing. Listener
 * callbacks are recorded as strings in events, which tests poll with Wait.until because requests
 * and downloads run on background threads. setUp writes the served files, points the static
 * AdRequester.serverUrl at the backend, and clears the Interstitial singleton and its static
 * inProgress flag. tearDown stops the backend and blanks the URL, since both outlive a test.
 */
package net.evlara.android.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.evlara.android.Wait;
import net.evlara.android.interstitial.assets.CacheManager;
import net.evlara.android.interstitial.assets.FileDownloader;
import net.evlara.android.interstitial.request.AdRequester;
import net.evlara.android.sdk.core.crypto.Md5Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.StandInBackend;

/** The interstitial loads its ad from the stand-in ad server, shows and dismisses it. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    /** A 1x1 PNG. */
    private static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", Base64.DEFAULT);

    /**
     * A fresh folder per test holds the image, page and ad JSON files the backend serves.
     */
    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    private StandInBackend backend;
    private Activity activity;
    /**
     * Callbacks in call order; some tests compare the whole list, so one extra callback fails
     * them.
     */
    private final List<String> events = new ArrayList<String>();
    private final InterstitialListener listener = new InterstitialListener() {
        public void showFailed() { events.add("failed"); }
        public void showSuccess() { events.add("success"); }
        public void onAdClick() { events.add("click"); }
        public void onAdClosed() { events.add("closed"); }
    };

    @Before
    public void setUp() throws Exception {
        // Storage is marked mounted because the image cache lives under the external storage
        // directory, where cached() looks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        backend = StandInBackend.start(root.getRoot());
        Files.write(new File(root.getRoot(), "pic.png").toPath(), PNG);
        Files.write(new File(root.getRoot(), "icon.png").toPath(), PNG);
        Files.write(new File(root.getRoot(), "page.html").toPath(), "<html>Demo page</html>".getBytes(StandardCharsets.UTF_8));
        AdRequester.serverUrl = backend.url("ad.json");
        // The singleton outlives a test; each test starts from a fresh one.
        Field instance = Interstitial.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Interstitial.inProgress = false;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        backend.stop();
        AdRequester.serverUrl = "";
    }

    /** The ad server answers status (under the blank key), sg 20 and the given image fields. */
    private void serveAd(int status, String images) throws Exception {
        // Builds the ad JSON: the status sits under the empty key, sg 20 is read back as
        // showInterval 20, and url points to page.html, which a click fetches. images is spliced
        // in before the closing brace, so it must start with a comma or be empty.
        String ad = "{\"\": " + status + ", \"exp\": 3600, \"sg\": 20, \"name\": \"Demo\", \"url\": \""
                + backend.url("page.html") + "\", \"delay\": 0" + images + "}";
        Files.write(new File(root.getRoot(), "ad.json").toPath(), ad.getBytes(StandardCharsets.UTF_8));
    }

    private String pic() {
        return ", \"pic\": \"" + backend.url("pic.png") + "\"";
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(Interstitial.prefsName, Context.MODE_PRIVATE);
    }

    private boolean requested(String path) {
        return backend.requests().contains(path);
    }

    /** Shows the picture ad, loading it first. */
    private Interstitial shown() throws Exception {
        // Serves a picture ad and waits for showSuccess; showAd loads the ad itself when none is
        // stored yet.
        serveAd(0, pic());
        Interstitial ad = Interstitial.getInstance(activity);
        ad.showAd(activity, listener);
        Wait.until(() -> events.contains("success"));
        return ad;
    }

    /** Whether the image at path is fully in the cache. */
    private boolean cached(String path) {
        try {
            // The cache file is named by the MD5 of the full image URL under CACHE_DIR, and
            // matching the PNG's length means a partial file counts as not cached.
            return new File(Environment.getExternalStorageDirectory() + File.separator + CacheManager.CACHE_DIR
                    + Md5Util.md5(backend.url(path))).length() == PNG.length;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static boolean loading(Interstitial ad) {
        try {
            // The private loading flag is read by reflection to tell when a load has finished.
            Field loading = Interstitial.class.getDeclaredField("loading");
            loading.setAccessible(true);
            return loading.getBoolean(ad);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void loadAdsStoresTheAdAndCachesItsPicture() throws Exception {
        serveAd(0, pic());
        Interstitial.getInstance(activity).loadAds();
        // Once the picture is cached, the stored JSON, the interval 20 from sg and a non-zero
        // request time are checked.
        Wait.until(() -> cached("pic.png"));
        assertTrue(prefs().getString("data", "").contains("Demo"));
        assertEquals(20, prefs().getInt("showInterval", 0));
        assertTrue(prefs().getLong("lastRequestTime", 0) > 0);
    }

    @Test
    public void downloadResumesAndACutOffOneIsNotCached() throws Exception {
        // The file holds the PNG's first 10 bytes; downloading from offset 10 returns 0 and leaves
        // the whole PNG, so the download resumes rather than restarts.
        File part = root.newFile("part.png");
        Files.write(part.toPath(), Arrays.copyOf(PNG, 10));
        assertEquals(0, new FileDownloader(activity, backend.url("pic.png"), part, 10).download(null));
        assertTrue(Arrays.equals(PNG, Files.readAllBytes(part.toPath())));
        // A server that closes after 3 of 100 bytes, then is gone.
        String url;
        // A one-connection loopback server on a free port answers a Content-Length of 100 but
        // sends only 3 bytes, and getCacheFile must return null for that short file.
        try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            url = "http://127.0.0.1:" + cut.getLocalPort() + "/cut.png";
            new Thread(() -> {
                try (Socket s = cut.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nabc".getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                }
            }).start();
            assertNull(CacheManager.getCacheFile(activity, url));
        }
        // After the socket closes nothing listens on the port, and a second call must still not
        // return the cut-off file.
        assertNull(CacheManager.getCacheFile(activity, url));
    }

    @Test
    public void showAdLoadsShowsTracksTheClickAndCloses() throws Exception {
        shown();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog content's first child is a panel whose child 0 is the clickable image, child
        // 1 the ad name and last child the Close button.
        ViewGroup panel = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Demo", ((TextView) panel.getChildAt(1)).getText().toString());
        // The click follows the ad url, so the backend must see /page.html within 5 s.
        panel.getChildAt(0).performClick();
        assertNotNull(backend.awaitRequest("/page.html", 5000));
        Button close = (Button) panel.getChildAt(panel.getChildCount() - 1);
        assertEquals("Close", close.getText().toString());
        close.performClick();
        Wait.until(() -> events.contains("closed"));
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("success", "click", "closed"), events);
    }

    @Test
    public void dismissWaitsThreeSecondsAndDestroyTearsDown() throws Exception {
        Interstitial ad = shown();
        // Screen off clears enabled and screen on sets it again, through a broadcast receiver that
        // onDestroy must unregister, as checked at the end.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Wait.until(() -> !ad.enabled);
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Wait.until(() -> ad.enabled);
        // Within 3 s of the show, disMiss returns true but the dialog stays open.
        assertTrue(ad.disMiss());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // As if the show had been 4 s ago.
        Field shownAt = Interstitial.class.getDeclaredField("lastRequestTime");
        shownAt.setAccessible(true);
        // Moving the static lastRequestTime 4 s back passes that 3 s wait, so this disMiss closes
        // the dialog; after that disMiss returns false.
        shownAt.set(null, System.currentTimeMillis() - 4000);
        assertTrue(ad.disMiss());
        Wait.until(() -> events.contains("closed"));
        assertFalse(ad.disMiss());
        ad.onDestroy();
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void rateLimitRefusesASecondShowWithinSg() throws Exception {
        Interstitial ad = shown();
        // After onStop, a second show within the 20 s interval from sg reports failed.
        ad.onStop();
        Thread.sleep(20);
        ad.showAd(activity, listener);
        assertEquals("failed", events.get(events.size() - 1));
        // A lastShowTime 21 s back is past the 20 s interval; lastIndexOf("success") > 0 waits for
        // a second success after the first at index 0.
        prefs().edit().putLong("lastShowTime", System.currentTimeMillis() - 21000).commit();
        ad.showAd(activity, listener);
        Wait.until(() -> events.lastIndexOf("success") > 0);
    }

    @Test
    public void picturePreferredOverIconAndIconShownWithoutPicture() throws Exception {
        serveAd(0, pic() + ", \"icon\": \"" + backend.url("icon.png") + "\"");
        Interstitial ad = Interstitial.getInstance(activity);
        ad.loadAds();
        // The next load is ignored while this one is still running.
        Wait.until(() -> cached("pic.png") && !loading(ad));
        // With both pic and icon in the ad, only the picture is fetched.
        assertFalse(requested("/icon.png"));
        serveAd(0, ", \"icon\": \"" + backend.url("icon.png") + "\"");
        ad.cacheNextAd();
        // Waits for the icon and the new ad JSON; the show then uses the icon ad, and pic.png
        // stays fetched once over the whole test.
        Wait.until(() -> cached("icon.png") && prefs().getString("data", "").contains("icon"));
        ad.showAd(activity, listener);
        Wait.until(() -> events.contains("success"));
        assertEquals(1, backend.requests().stream().filter(r -> r.equals("/pic.png")).count());
    }

    @Test
    public void failedRequestStoresNothingAndShowFails() throws Exception {
        // A non-zero status such as 2401 is logged with its message, stores no ad and fetches no
        // image.
        serveAd(2401, pic());
        Interstitial ad = Interstitial.getInstance(activity);
        ad.showAd(activity, listener);
        Wait.until(() -> events.contains("failed"));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("request result code:2401, the device has request enough ad")));
        assertEquals("", prefs().getString("data", ""));
        assertFalse(requested("/pic.png"));
        // An https server that can't be reached fails as one over http does.
        int closedPort;
        // Opening and closing a server socket leaves a port with nothing listening, and the https
        // request to it must log code -1.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        AdRequester.serverUrl = "https://127.0.0.1:" + closedPort + "/ad.json";
        ad.loadAds();
        Wait.until(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals(
                "request result code:-1, Please check your networks first.If you have any questions, please contact us.")));
        AdRequester.serverUrl = backend.url("ad.json");
        // With a cached ad but no network the show fails too.
        serveAd(0, pic());
        ad.loadAds();
        Wait.until(() -> !prefs().getString("data", "").isEmpty());
        // With no active network, showAd fails at once: the assert right after runs without
        // waiting.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        events.clear();
        ad.showAd(activity, listener);
        assertEquals(Arrays.asList("failed"), events);
    }
}
