package ly.persona.sdk.connectivity.requests;

import android.net.Uri;

import java.util.Map;

/**
 * A request to the persona server: a base url, an optional body and the request method.
 * The url parameters are appended to the base url as an encoded query string.
 */
public class BaseRequest {

    private final String url;
    private final String body;
    private final RequestType type;
    private Map<String, String> urlParamsMap;

    /**
     * @param url  - base url
     * @param body - request body, null for none
     * @param type - request method
     */
    public BaseRequest(String url, String body, RequestType type) {
        this.url = url;
        this.body = body;
        this.type = type;
    }

    public void setUrlParamsMap(Map<String, String> urlParamsMap) {
        this.urlParamsMap = urlParamsMap;
    }

    /**
     * @return the base url with the url parameters as its query; parameters with a null value are left out.
     */
    public String getUrl() {
        // No parameters set: the base url comes back unchanged.
        if (urlParamsMap == null) {
            return url;
        }
        // A query already in the base url is kept and the parameters follow it in the map's order,
        // percent-encoded, e.g. {q: "a b"} adds ?q=a%20b.
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> param : urlParamsMap.entrySet()) {
            if (param.getValue() != null) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        return builder.build().toString();
    }
}
