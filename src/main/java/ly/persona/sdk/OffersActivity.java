/*
 * Shows a full-screen web view that loads an offers page built from the values held by the
 * PersonaSdk singleton, with a centered spinner on top until loading passes halfway. PersonaSdk
 * starts it through startActivity once its advertising ID lookup has finished. onCreate builds the
 * layout in code, sets a client that hands market links to another app and a chrome client that
 * hides the spinner, then loads the URL. The isActivityRunning flag, cleared in onDestroy, keeps a
 * late progress callback from touching the spinner. Back presses walk the web view history before
 * closing the activity.
 */
package ly.persona.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

import ly.persona.sdk.connectivity.requests.BaseRequest;
import ly.persona.sdk.connectivity.requests.RequestType;
import ly.persona.sdk.util.PersonaLog;

/**
 * This activity shows the offers wall in an application.
 * It contains a web view which loads the offers widget url and
 * shows the available offers.
 */

public class OffersActivity extends Activity {

    WebView offersWebView;
    ProgressBar progress;
    /**
     * Cleared only in onDestroy; the chrome client checks it so a progress report arriving after
     * teardown leaves the view alone.
     */
    private boolean isActivityRunning = true;

    /**
     * Records whether the activity was created in landscape orientation, read once in onCreate.
     */
    boolean isLandscape;

    /**
     * This method starts offers activity.
     *
     * @param context context used to start the activity
     */
    static void startActivity(Context context) {
        Intent intent = new Intent(context, OffersActivity.class);
        // NEW_TASK is required because the caller passes an application context rather than an
        // activity, and starting an activity from a non-activity context fails without it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //creating layout, web view and progress bar.
        RelativeLayout container = new RelativeLayout(this);
        this.setContentView(container);

        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        offersWebView = new WebView(this);
        offersWebView.setLayoutParams(webViewParams);

        container.addView(offersWebView);

        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Added after the web view, so the spinner draws on top of it, centered.
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        progress = new ProgressBar(this);
        progress.setLayoutParams(progressParams);
        container.addView(progress);

        // JavaScript is off by default in a WebView, so the offers page's scripts run only with
        // this enabled.
        offersWebView.getSettings().setJavaScriptEnabled(true);

        //open market links in an external app.
        offersWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled;
                // A URL whose text begins with market goes to an external app through ACTION_VIEW,
                // and returning true stops the web view from loading it itself; if no app can
                // handle it, the error is only logged and the link is still consumed.
                if (url.startsWith("market")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        PersonaLog.e(e.getMessage());
                    }
                    handled = true;
                } else {
                    // Other URLs use the default, which returns false so the web view loads them
                    // in place.
                    handled = super.shouldOverrideUrlLoading(view, url);
                }
                return handled;
            }
        });

        offersWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs from 0 to 100; the spinner is hidden at the first report above 50,
                // for example 60, rather than at 100.
                if (newProgress > 50 && isActivityRunning) {
                    hideProgress();
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        isActivityRunning = true;
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        //showing default progress bar.
        showProgress();

        PersonaLog.i("loading offers.");
        // Loading starts only after both clients are set, so the first page load already goes
        // through them.
        offersWebView.loadUrl(getOffersWidgetUrl());
    }

    /**
     * The final address is whatever BaseRequest.getUrl returns once the query map has been
     * attached to the GET request.
     */
    private String getOffersWidgetUrl() {
        BaseRequest baseRequest = new BaseRequest("https://offers.example/androidwidget/", null, RequestType.GET);
        Map<String, String> queryMap = generateOffersWidgetQueryMap();
        baseRequest.setUrlParamsMap(queryMap);
        return baseRequest.getUrl();
    }

    /**
     * Reads the PersonaSdk singleton, so the SDK must be initialized before this activity starts;
     * otherwise getInstance returns null and the first getter throws NullPointerException. Fields
     * never set, such as gender or date of birth, go into the map as null, and the advertising ID
     * keeps its default when the lookup failed.
     */
    private Map<String, String> generateOffersWidgetQueryMap() {
        Map<String, String> queryMap = new HashMap<String, String>();
        PersonaSdk sdk = PersonaSdk.getInstance();
        queryMap.put("appid", sdk.getAppId());
        queryMap.put("userid", sdk.getUserId());
        queryMap.put("date_of_birth", sdk.getDateOfBirth());
        queryMap.put("gender", sdk.getGender());
        queryMap.put("google_aid", sdk.getAdvertisingID());
        queryMap.put("locale", sdk.getLocale());
        return queryMap;
    }

    @Override
    protected void onDestroy() {
        isActivityRunning = false;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first and closes the activity only when there is no
        // earlier page.
        if (!offersWebView.canGoBack()) {
            super.onBackPressed();
        } else {
            offersWebView.goBack();
        }
    }

    public boolean isActivityRunning() {
        return isActivityRunning;
    }

    /**
     * Shows the default progress bar.
     */
    public void showProgress() {
        progress.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the default progress bar.
     */
    public void hideProgress() {
        progress.setVisibility(View.GONE);
    }
}
