/*
 * Resolves a tracking URL to its final destination off the main thread and then opens it.
 * doInBackground passes the URL to fetchRedirects. fetchRedirects runs one GET with a
 * RedirectTracker, which fills a TrackTaskResult while it follows HTTP and page-level redirects.
 * onPostExecute then opens lastUrl: market URLs go through openUrl, and all others go to
 * UriLauncher. findRedirectTarget, buildOrigin and urlEncode are helpers that RedirectTracker
 * calls during the request.
 */
package net.evlara.android.interstitial.track;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.List;

import net.evlara.android.launcher.UriLauncher;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Async task to track url
 * 
 * 
 */
public class TrackTask extends AsyncTask<String, Void, TrackTaskResult> {

    static final String TAG = TrackTask.class.getSimpleName();

    /**
     * Strips quotes and spaces from both ends of extracted targets.
     */
    private static CharTrimmer quoteTrimmer = new CharTrimmer("\"' ");

    /**
     * The url to track
     */
    private String url;

    private Context context;

    private boolean openInMarket;

    private String campaign;

    private String source;

    private int mode = 0;

    public TrackTask(Context context, String url, boolean openInMarket, String source, String campaign, int mode) {

        this.url = url;
        this.context = context;
        this.openInMarket = openInMarket;
        this.campaign = campaign;
        this.source = source;
        this.mode = mode;

    }

    String origin = "";

    String baseUrl = "";

    private String extractUrl(String html, String needle) {
        int idx = -1;
        idx = html.indexOf(needle);
        if (-1 == idx) {
            // Only the exact and all-upper-case forms are found, so mixed case such as
            // "Location.replace" is missed.
            idx = html.indexOf(needle.toUpperCase());
        }

        if (-1 != idx) {
            idx += needle.length();

            int singleQuote = html.indexOf('\'', idx);
            int doubleQuote = html.indexOf('\"', idx);
            int stop = -1;
            char endQuote;

            if (-1 != singleQuote && -1 != doubleQuote) {
                stop = singleQuote < doubleQuote ? singleQuote : doubleQuote;
                endQuote = singleQuote < doubleQuote ? '\'' : '\"';
            } else {
                if (-1 == singleQuote) {
                    stop = doubleQuote;
                    endQuote = '\"';
                } else {
                    stop = singleQuote;
                    endQuote = '\'';
                }
            }

            if (-1 != stop) {
                int idy = html.indexOf(endQuote, stop + 1);
                if (-1 != idy) {
                    // The substring starts at the opening quote, which the trimmer removes along
                    // with any spaces.
                    return quoteTrimmer.trim(html.substring(stop, idy));
                }
            }

        }
        return null;
    }

    /**
     * Constructs the origin for the given url
     * 
     * @param uri Url to explode
     * @return constructed origin or null
     */
    String buildOrigin(URI uri) {
        String origin = null;
        if (null != uri && null != uri.getScheme() && null != uri.getHost()) {
            origin = uri.getScheme();
            origin += "://" + uri.getHost();
            if (-1 != uri.getPort()) {
                origin += ":" + uri.getPort();
            }
        }
        return origin;
    }

    /**
     * Sends a market URL straight to the store package's activity when one resolves. Any other
     * URL, a device without that package, or a failure falls back to UriLauncher. NEW_TASK lets
     * the intent start from a non-activity context, and the other flags keep the store screen out
     * of recents and history.
     */
    public static void openUrl(String url, Context context) {
        boolean isOpenInMarket = false;
        if (isMarketUrl(url)) {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            try {
                List<ResolveInfo> packages = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                for (ResolveInfo resolveInfo : packages) {

                    if (resolveInfo.activityInfo.packageName.equals("com.android.vending")) {
                        intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                        context.startActivity(intent);
                        // The flag is set before the cast. If the context is not an Activity, the
                        // caught exception therefore does not cause a second launch.
                        isOpenInMarket = true;
                        ((Activity) context).overridePendingTransition(0, 0);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!isOpenInMarket) {
            UriLauncher.launchUri(context, url);
        }
    }

    /**
     * Encodes a string in url way
     * 
     * @param s String to enocde
     * @return encoded string or empty string
     */
    final String urlEncode(String s) {
        // Null or empty input yields "".
        if (null != s && 0 != s.length()) {
            try {
                return URLEncoder.encode(s, "utf-8");
            } catch (UnsupportedEncodingException e) {
                // ignore
            }
        }
        return "";
    }

    /**
     * Finds the redirect target
     * 
     * @param html HTML source of a page
     * @return redirect target or null
     */
    final String findRedirectTarget(String html) {
        // Meta refresh is tried first, then the script patterns in the listed order. The first hit
        // wins.
        String target = null;
        if (null != html && 0 != html.length()) {
            target = parseMetaRefresh(html);
            if (null == target) {
                target = extractUrl(html, "location.replace");
            }
            if (null == target) {
                target = extractUrl(html, "window.location");
            }
            if (null == target) {
                target = extractUrl(html, "window.location.replace");
            }
        }
        return target;
    }

    /**
     * Parses meta refresh redirects
     * 
     * @param html HTML source of the page
     * @return target of the redirect or null
     */
    private String parseMetaRefresh(String html) {
        String target = null;
        int idx = html.indexOf("<meta");
        if (-1 == idx) {
            idx = html.indexOf("<META");
        }
        if (-1 != idx) {
            idx += 5;
            // Both searches start after the meta tag.
            int idy = html.indexOf("URL=", idx);
            if (-1 == idy) {
                idy = html.indexOf("url=", idx);
            }
            if (-1 != idy) {
                // "URL=" and "url=" have the same length, so this offset suits whichever one
                // matched.
                int idz = html.indexOf('\"', idy + "URL=".length());
                if (-1 == idz) {
                    idz = html.indexOf('\'', idy + "URL=".length());
                }
                if (-1 != idz) {
                    target = html.substring(idy + "URL=".length(), idz);
                    target = quoteTrimmer.trim(target);
                    target = unescapeAmp(target);
                }
            }
        }

        return target;
    }

    /**
     * Replaces &amp; with &
     * 
     * @param target String to apply replace
     * @return replace result or null
     */
    private String unescapeAmp(String target) {
        if (null != target && 0 != target.length()) {
            return target.replaceAll("&amp;", "&");
        }
        // An empty target becomes null, so a refresh with an empty URL counts as no redirect.
        return null;
    }

    /**
     * Checks if given url is market url
     * 
     * @param url Url to check
     * @return true if is market url
     */
    static boolean isMarketUrl(String url) {

        // A URL is a market URL when it has either store host or the "market" scheme. Null is
        // never one.
        if (null != url) {
            Uri uri = Uri.parse(url);
            final String scheme = uri.getScheme();
            final String host = uri.getHost();
            return "play.google.com".equals(host) || "market.android.com".equals(host) || "market".equals(scheme);
        }
        return false;
    }

    /**
     * Follows the redirects of the first url
     */
    protected TrackTaskResult fetchRedirects(String... url) {
        // Null or empty input returns a default result whose lastUrl is "". The redirect chain is
        // followed inside client.execute through the handler, so the response itself is not used.
        // On an exception the encoded message is stored and lastUrl keeps the last target reached.
        DefaultHttpClient client = new DefaultHttpClient();
        TrackTaskResult result;
        if (null == url || 0 == url.length || null == url[0] || 0 == url[0].length()) {
            return new TrackTaskResult();
        }

        String startUrl = url[0];
        result = new TrackTaskResult();
        result.lastUrl = startUrl;
        result.googlePlay = false;
        try {
            client.setRedirectHandler(new RedirectTracker(this, result));
            HttpGet httpGet = new HttpGet(startUrl);
            buildOrigin(httpGet.getURI());
            httpGet.addHeader("User-Agent", UserAgent.buildUserAgent(this.context));
            client.execute(httpGet);

        } catch (Exception e) {
            result.message = urlEncode(e.getMessage());
        }

        return result;
    }

    protected void onTrackFinished(final TrackTaskResult result) {
        // A market URL goes through openUrl, which tries the store app before UriLauncher.
        if (!result.googlePlay) {
            UriLauncher.launchUri(context, result.lastUrl);
        } else {
            openUrl(result.lastUrl,context);
        }
    }

    @Override
    protected TrackTaskResult doInBackground(String... urls) {
        return fetchRedirects(urls);
    }

    @Override
    protected void onPostExecute(TrackTaskResult result) {
        onTrackFinished(result);
    }
}
