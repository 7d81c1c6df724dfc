/*
 * Mutable record of one redirect-following run, shared by TrackTask and RedirectTracker and
 * written while the request runs. Fields start empty or zero, and toString renders them all as one
 * string.
 */
package net.evlara.android.interstitial.track;

/**
 * Result container to communicate between tracks
 * 
 *
 */
class TrackTaskResult {

    boolean googlePlay = false;
    String host = "";
    String path = "";
    String lastUrl = "";
    int hops = 0;
    int statusCode = 0;
    String message = "";

    @Override
    public String toString() {
        return "TrackTaskResult{" +
                "isGooglePlay=" + googlePlay +
                ", lastUrl='" + lastUrl + '\'' +
                ", host='" + host + '\'' +
                ", path='" + path + '\'' +
                ", hops=" + hops +
                ", statusCode=" + statusCode +
                ", msg='" + message + '\'' +
                '}';
    }
}
