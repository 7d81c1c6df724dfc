/*
 * Follows a redirect chain for a TrackTask and records its progress in a shared TrackTaskResult.
 * The HTTP client calls isRedirectRequested after each response. That method updates the hop
 * count, status, path and host. It then takes the next target from the Location header, or from
 * the page body through findRedirectTarget, and stores it in result.lastUrl. getLocationURI hands
 * that lastUrl back to the client, so it relies on isRedirectRequested having run first. Following
 * stops at a market URL, at a page with no redirect, or after 20 responses.
 */
package net.evlara.android.interstitial.track;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

class RedirectTracker extends DefaultRedirectHandler {

    final TrackTask task;
    final TrackTaskResult result;

    RedirectTracker(TrackTask task, TrackTaskResult result) {
        super();
        this.task = task;
        this.result = result;
    }

    @Override
    public URI getLocationURI(HttpResponse response, HttpContext context) {
        try {
            // Uses the URL that isRedirectRequested already made absolute instead of re-reading
            // the Location header. On a syntax error the encoded message is stored and null is
            // returned.
            return new URI(result.lastUrl);
        } catch (URISyntaxException e) {
            result.message = task.urlEncode(e.getMessage());
        }
        return null;
    }

    @Override
    public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
        HttpUriRequest request = (HttpUriRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);

        URI uri = request.getURI();
        // Built from raw getPath and getQuery, so a URL without a query gives e.g. "/a?null".
        result.path = uri.getPath() + "?" + uri.getQuery();
        result.statusCode = response.getStatusLine().getStatusCode();
        result.hops++;
        // The default handler decides whether this response is an HTTP redirect. Its answer picks
        // between the header branch and the page-body branch below.
        boolean httpRedirect = super.isRedirectRequested(response, context);

        try {
            // The host is first taken from the previous lastUrl. Any parse failure is ignored and
            // the earlier host is kept.
            URL base = new URL(result.lastUrl);
            if (null != base) {
                URI newUri = base.toURI();
                String origin = task.buildOrigin(newUri);
                if (origin != null) {
                    result.host = origin;
                }
            }
        } catch (Throwable e) {
            // ignore
        }

        if (httpRedirect) {
            // The request that was just executed overrides the host taken from lastUrl.
            String origin = task.buildOrigin(uri);
            if (origin != null) {
                result.host = origin;
            }
            Header[] locations = response.getHeaders("Location");
            if (locations.length > 0) {
                // Only the first Location header is used.
                result.lastUrl = locations[0].getValue();
                result.googlePlay = TrackTask.isMarketUrl(result.lastUrl);
                if (result.googlePlay) {
                    // Returning false stops following. The market URL stays in lastUrl for the
                    // task to open.
                    return false;
                }

                if (!result.lastUrl.startsWith("http")) {
                    if (result.lastUrl.charAt(0) != '/') {
                        // add / in front
                        result.lastUrl = "/" + result.lastUrl;
                    }
                    result.lastUrl = result.host + result.lastUrl;
                }
            }
        } else {
            String origin = task.buildOrigin(uri);
            if (origin != null) {
                result.host = origin;
            }
            // A non-redirect body is read fully into memory and decoded with the platform default
            // charset.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            String html = "";
            try {
                response.getEntity().writeTo(out);
                html = out.toString();
                Log.d(TrackTask.TAG, html);
                out.close();
            } catch (IOException e) {
                result.message = task.urlEncode(e.getMessage());
            }

            String target = task.findRedirectTarget(html);

            // With no target, up to the first 200 characters of the page are stored encoded as the
            // message. A 50-character page is stored whole.
            if (null == target) {
                int length = html.length();
                int maxLen = 200;
                if (length <= maxLen) {
                    maxLen = length;
                }

                result.message = task.urlEncode(html.substring(0, maxLen));
                return false;
            }

            result.lastUrl = target;
            result.googlePlay = TrackTask.isMarketUrl(result.lastUrl);
            if (result.googlePlay) {
                return false;
            }

            if (!result.lastUrl.startsWith("http")) {
                if (result.lastUrl.charAt(0) != '/') {
                    result.lastUrl = "/" + result.lastUrl;
                }
                result.lastUrl = result.host + result.lastUrl;
            }

        }

        // hops rises once per response, so this returns true until the 20th response. A true
        // result after a page-level redirect makes the client fetch lastUrl through
        // getLocationURI.
        return 20 > result.hops;
    }
}
