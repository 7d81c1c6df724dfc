/*
 * Runs four SDKs one after another inside Robolectric and prints what each returns or calls back.
 * run copies the example resources into a temp folder served by the backend, putting the backend's
 * URL and its beacon and msgstore hosts into each text file. It then calls persona, evlara,
 * obrorio and applovin in that order and stops the backend in a finally block. Each step plays the
 * host app: it starts or loads the SDK, waits with until for a request, a started activity or a
 * callback, and prints the result. The calls list is shared by the evlara and obrorio listeners
 * and cleared before each step whose callbacks are printed.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.applovin.adview.AppLovinInterstitialActivity;
import com.obrorio.android.Obrorio;
import com.obrorio.android.configuration.Configuration;
import com.obrorio.android.events.Event;
import com.obrorio.android.services.InternalFileStorage;
import com.obrorio.android.video.VideoAssetsManager;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import ly.persona.sdk.PersonaSdk;
import net.evlara.android.interstitial.Interstitial;
import net.evlara.android.interstitial.InterstitialListener;
import net.evlara.android.interstitial.request.AdRequester;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.StandInBackend;

/**
 * The example (the README's start command; not a test): Robolectric hosts the app, and the
 * stand-in backend on loopback serves the files of src/test/resources/example. It does the host
 * app's part for each SDK and prints what the SDKs return or call back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Each name is read from /example/ on the classpath and written under the same name into the
     * served folder.
     */
    private static final String[] INPUT = {"default.json", "app.json", "brain.js", "level_up.html", "ad.json", "pic.png"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Listener callbacks append here; the synchronized wrapper makes each add and read a
     * synchronized call.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private StandInBackend backend;
    private Activity activity;

    @Test
    public void run() throws Exception {
        // A new temp folder each run, handed to the backend as its root.
        File root = Files.createTempDirectory("example").toFile();
        backend = StandInBackend.start(root);
        for (String name : INPUT) {
            try (InputStream in = Example.class.getResourceAsStream("/example/" + name)) {
                byte[] data = in.readAllBytes();
                // The PNG keeps its raw bytes, since decoding binary data as UTF-8 and encoding it
                // back can change it; text files get {backend}, {beacon} and {msgstore} replaced
                // with the running backend's values.
                if (!name.endsWith(".png")) {
                    data = new String(data, StandardCharsets.UTF_8).replace("{backend}", backend.url(""))
                            .replace("{beacon}", backend.beaconHost()).replace("{msgstore}", backend.msgstoreHost())
                            .getBytes(StandardCharsets.UTF_8);
                }
                Files.write(new File(root, name).toPath(), data);
            }
        }
        // External storage is reported as mounted for the SDKs that follow.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One host activity, built through setup, serves every step.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The finally stops the backend even when a step throws, and the error still ends the run.
        try {
            persona();
            evlara();
            obrorio();
            applovin();
        } finally {
            backend.stop();
        }
    }

    private void persona() throws Exception {
        // Initialized with an app id and a user id; gender and date of birth are set before the
        // offers are shown.
        PersonaSdk.init(app, "app-7", "user-42");
        PersonaSdk.getInstance().setGender("f");
        PersonaSdk.getInstance().setDateOfBirth("1990-05-17");
        PersonaSdk.showOffers();
        // showOffers starts an activity; its intent is built into that activity so the first
        // WebView in its window can report the URL it loaded.
        Intent offers = nextStartedActivity();
        Activity wall = Robolectric.buildActivity(activityClass(offers), offers).setup().get();
        WebView webView = find(wall.getWindow().getDecorView(), WebView.class);
        print("persona", "OffersActivity loads " + shadowOf(webView).getLastLoadedUrl());
    }

    private void evlara() throws Exception {
        // AdRequester.serverUrl is a static field, set before loadAds so the ad request goes to
        // ad.json on the backend.
        AdRequester.serverUrl = backend.url("ad.json");
        Interstitial interstitial = Interstitial.getInstance(activity);
        interstitial.loadAds();
        // The wait ends once /pic.png has been fetched; the print then lists every request the
        // backend saw.
        until(() -> backend.requests().contains("/pic.png"));
        print("evlara", "loadAds fetched " + backend.requests());
        interstitial.showAd(activity, new InterstitialListener() {
            public void showFailed() { calls.add("showFailed"); }
            public void showSuccess() { calls.add("showSuccess"); }
            public void onAdClick() { calls.add("onAdClick"); }
            public void onAdClosed() { calls.add("onAdClosed"); }
        });
        // showAd reports through the listener, and its first callback ends the wait.
        until(() -> !calls.isEmpty());
        // The ad is read from the latest dialog's window: its first TextView and first Button in
        // depth-first order.
        View content = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        print("evlara", "shown: " + shownView(interstitial) + " with \"" + find(content, TextView.class).getText()
                + "\" and a \"" + find(content, Button.class).getText() + "\" button; listener: " + calls);
        // Clearing first makes the next print list only what the button click caused.
        calls.clear();
        find(content, Button.class).performClick();
        until(() -> !calls.isEmpty());
        print("evlara", "after the close button, listener: " + calls);
    }

    private void obrorio() throws Exception {
        // The default config URL is set before start so the engine fetches it from the backend.
        Configuration.setDefaultConfigUrl(backend.url("default.json"));
        // The example serves no icon font (the video container then writes its words).
        VideoAssetsManager.setFontAwesomeAssetUrl(backend.url("font.ttf"));
        Event.EventListener listener = new Event.EventListener() {
            public void onClosed(Event e) { calls.add("onClosed " + e.getName()); }
            public void onUnavailable(Event e) { calls.add("onUnavailable " + e.getName()); }
            public boolean shouldOpen(Event e) { calls.add("shouldOpen " + e.getName()); return true; }
            public void openFlow(Event e, String flowId) { calls.add("openFlow " + flowId); }
        };
        // The same listener goes to start and to the event created below.
        Obrorio.start(activity, "example-key", listener);
        InternalFileStorage storage = new InternalFileStorage(app);
        // Ready means a sid exists and the app config asset has been stored.
        until(() -> Obrorio.getSid() != null && storage.hasAsset("app_config"));
        print("obrorio", "sid " + Obrorio.getSid());
        JSONObject appConfig = new JSONObject(new String(storage.getAsset("app_config"), StandardCharsets.UTF_8));
        List<String> names = new ArrayList<String>();
        // Collects the events' keys in the order the JSONObject yields them; the first one is
        // fired below.
        for (Iterator<String> it = appConfig.getJSONObject("events").keys(); it.hasNext(); ) {
            names.add(it.next());
        }
        print("obrorio", "events in the downloaded app config: " + names);
        Event event = Obrorio.createEvent(names.get(0), null, listener);
        // Calls made during start are dropped, so the print shows only fire's callbacks.
        calls.clear();
        event.fire();
        until(() -> !calls.isEmpty());
        print("obrorio", "fire() of " + event.getName() + ", listener: " + calls
                + " (Robolectric's WebView runs no script, so the event handler gives no flow)");
    }

    private void applovin() throws Exception {
        File video = new File(app.getCacheDir(), "example-video.mp4");
        // The empty file only gives the intent a real path; the second MediaInfo argument, 0, is
        // the preparation delay.
        Files.write(video.toPath(), new byte[0]);
        // Robolectric's media player plays what is registered for the file: 90.5 s of video.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(90500, 0));
        Intent intent = new Intent(app, AppLovinInterstitialActivity.class)
                .putExtra(AppLovinInterstitialActivity.EXTRA_VIDEO, video.getPath());
        AppLovinInterstitialActivity ad = Robolectric.buildActivity(AppLovinInterstitialActivity.class, intent).setup().get();
        // Waits until the activity's own calls list holds "g", then prints the whole list.
        until(() -> ad.calls.contains("g"));
        print("applovin", "after prepare: " + ad.calls);
    }

    /** The view that Interstitial chose: AdDialog for an ad with a picture, InterstitialAdView else. */
    private static String shownView(Interstitial interstitial) throws Exception {
        // dialogAd is checked before fallbackAd, and the first non-null field gives the class
        // name; "nothing" when both are null.
        for (String name : new String[] {"dialogAd", "fallbackAd"}) {
            Field field = Interstitial.class.getDeclaredField(name);
            field.setAccessible(true);
            if (field.get(interstitial) != null) {
                return field.get(interstitial).getClass().getSimpleName();
            }
        }
        return "nothing";
    }

    private Intent nextStartedActivity() throws Exception {
        Intent[] started = new Intent[1];
        // A one-element array lets the lambda keep the polled intent, since a lambda cannot assign
        // a local; each poll removes the intent it returns from the application's queue.
        until(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // The cast is unchecked; Class.forName throws ClassNotFoundException for a name that does
        // not load.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /** The first view of the type in the tree, depth first. */
    private static <T extends View> T find(View view, Class<T> type) {
        // The root itself counts, so a matching root is returned without a search; null means no
        // view in the subtree matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        Instant end = Instant.now().plusSeconds(15);
        // The condition is checked before the deadline, so one already true returns at once; each
        // round gives the main looper 20 ms of time and sleeps 10 ms of real time.
        while (!condition.getAsBoolean()) {
            if (Instant.now().isAfter(end)) {
                throw new AssertionError("no answer within 15 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    private static void print(String sdk, String line) {
        // Each line is prefixed with the SDK's name in brackets, for example "[obrorio] sid "
        // followed by the sid.
        System.out.println("[" + sdk + "] " + line);
    }
}
