/*
 * Builds a new Apache DefaultHttpClient on each call, with a 15-second connect timeout and a
 * 30-second socket read timeout.
 */
package net.evlara.android.sdk.core.network;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientFactory {
    /**
     * Milliseconds: up to 15 s to open the connection.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    /**
     * Milliseconds: at most 30 s of silence between reads (SO_TIMEOUT), not a limit on the whole
     * request.
     */
    private static final int READ_TIMEOUT = 30000;

    public static DefaultHttpClient createHttpClient(Context context) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);
        return new DefaultHttpClient(params);
    }
}
