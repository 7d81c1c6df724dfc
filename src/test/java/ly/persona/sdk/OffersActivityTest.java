/*
 * Checks, under Robolectric, that showOffers() starts OffersActivity. It also checks that the
 * activity builds the offer-wall URL from the SDK profile, shows its progress bar from the
 * WebView's load progress, hands market links to another app and walks WebView history on Back.
 * The showOffers helper polls for the started intent, since the start may come after showOffers()
 * returns. It then builds the activity from that same intent. PersonaSdk is a static singleton, so
 * each init call replaces the profile that the next URL is built from.
 */
package ly.persona.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** showOffers() starts OffersActivity, which shows the offer wall. */
@RunWith(RobolectricTestRunner.class)
public class OffersActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs showOffers() and the activity it starts; returns the activity's WebView. */
    private OffersActivity showOffers() throws Exception {
        PersonaSdk.showOffers();
        Intent intent = null;
        // Polls up to 100 times at 20 ms, about 2 s in all, and stops as soon as an intent is
        // found.
        for (int i = 0; i < 100 && intent == null; i++) {
            Thread.sleep(20);
            intent = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(intent);
        assertEquals(OffersActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the WebView has already loaded its URL when
        // the test reads it.
        return Robolectric.buildActivity(OffersActivity.class, intent).setup().get();
    }

    @Test
    public void offerWall() throws Exception {
        PersonaSdk.init(app, "app-7", "user 42");
        PersonaSdk.getInstance().setGender("f");
        PersonaSdk.getInstance().setDateOfBirth("1990-05-17");
        OffersActivity activity = showOffers();
        WebView web = activity.offersWebView;
        ShadowWebView shadow = shadowOf(web);
        Uri url = Uri.parse(shadow.getLastLoadedUrl());
        assertTrue(url.toString(), url.toString().startsWith("https://offers.example/androidwidget/?"));
        assertEquals("app-7", url.getQueryParameter("appid"));
        assertEquals("user 42", url.getQueryParameter("userid"));
        assertEquals("1990-05-17", url.getQueryParameter("date_of_birth"));
        assertEquals("f", url.getQueryParameter("gender"));
        // google_aid is expected present with an empty value, unlike the unset values at the end,
        // which are left out of the query.
        assertEquals("", url.getQueryParameter("google_aid"));
        assertEquals("US", url.getQueryParameter("locale"));

        // progress bar hides past 50 %
        assertEquals(View.VISIBLE, activity.progress.getVisibility());
        // Exactly 50 keeps the bar visible while 51 hides it, so the threshold is strictly greater
        // than 50.
        shadow.getWebChromeClient().onProgressChanged(web, 50);
        assertEquals(View.VISIBLE, activity.progress.getVisibility());
        shadow.getWebChromeClient().onProgressChanged(web, 51);
        assertEquals(View.GONE, activity.progress.getVisibility());

        // market links go to ACTION_VIEW, others stay in the WebView
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=a.b"));
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=a.b", market.getDataString());
        // A false return lets the WebView load an ordinary https offer page in place.
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://offers.example/o/1"));

        // Back walks the history, then closes
        shadow.pushEntryToHistory(url.toString());
        shadow.pushEntryToHistory("https://offers.example/o/1");
        activity.onBackPressed();
        assertEquals(url.toString(), web.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // unset values are left out
        PersonaSdk.initNoId(app, "app-7");
        url = Uri.parse(shadowOf(showOffers().offersWebView).getLastLoadedUrl());
        assertEquals("app-7", url.getQueryParameter("appid"));
        assertNull(url.getQueryParameter("userid"));
        assertNull(url.getQueryParameter("gender"));
    }
}
